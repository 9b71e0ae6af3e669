package io.flowtree.jobs;

import io.flowtree.git.CommitTrailer;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.galbenia.io.ConsoleFeatures;

/**
 * Holds the operator-signed grants of a job: sensitive-file protection with its bypass signature,
 * and accepted merge resolutions with their signature. Setters publish changes to the property
 * sink.
 */
public final class OperatorGrants extends WireConfig implements ConsoleFeatures {

	static final String PROTECTION_KEY = "sensitiveFileProtectionEnabled";
	static final String BYPASS_SIGNATURE_KEY = "sensitiveFileBypassSignature";
	static final String ACCEPTED_RESOLUTIONS_KEY = "acceptedMergeResolutions";
	static final String RESOLUTION_SIGNATURE_KEY = "mergeResolutionSignature";
	static final String RESOLUTION_TRAILER_KEY = "Merge-Resolution-Accepted";

	private static final CommitTrailer RESOLUTION_TRAILER = new CommitTrailer(RESOLUTION_TRAILER_KEY);

	private boolean sensitiveFileProtectionEnabled = true;

	private String sensitiveFileBypassSignature;

	private List<String> acceptedMergeResolutions = Collections.emptyList();

	private String mergeResolutionSignature;

	OperatorGrants() { this(null); }

	OperatorGrants(BiConsumer<String, String> propertySink) { super(propertySink); }

	/** Returns {@code true} if the sensitive-file modification policy is enabled. */
	public boolean isSensitiveFileProtectionEnabled() {
		return sensitiveFileProtectionEnabled;
	}

	/** Controls the sensitive-file modification policy. */
	public void setSensitiveFileProtectionEnabled(boolean enabled) {
		this.sensitiveFileProtectionEnabled = enabled;
		// Published as plain text, while writeWireProperties omits the key when protection is on.
		publish(PROTECTION_KEY, String.valueOf(enabled));
	}

	/**
	 * The {@code Sensitive-File-Bypass} signature emitted when this job
	 * requested {@link #setSensitiveFileProtectionEnabled disabled protection},
	 * or {@code null} when protection is enforced or no bypass was signed.
	 */
	public String getSensitiveFileBypassSignature() {
		return sensitiveFileBypassSignature;
	}

	/**
	 * Records the bypass signature signed for protection being off and
	 * publishes it with the job's wire properties.
	 */
	public void setSensitiveFileBypassSignature(String signature) {
		this.sensitiveFileBypassSignature = signature;
		// A null or empty signature publishes null.
		publish(BYPASS_SIGNATURE_KEY, encoded(signature));
	}

	/**
	 * The repository-relative paths whose resolution this job's operator
	 * signed for, read from the {@value #ACCEPTED_RESOLUTIONS_KEY} field;
	 * empty when none were signed.
	 */
	public List<String> getAcceptedMergeResolutions() {
		return acceptedMergeResolutions;
	}

	/** The signature for {@link #getAcceptedMergeResolutions}, or {@code null}. */
	public String getMergeResolutionSignature() {
		return mergeResolutionSignature;
	}

	void setAcceptedMergeResolutions(List<String> paths, String signature) {
		this.acceptedMergeResolutions = paths == null || paths.isEmpty()
				? Collections.emptyList() : List.copyOf(paths);
		this.mergeResolutionSignature = signature;
		publish(ACCEPTED_RESOLUTIONS_KEY, encodedPaths());
		publish(RESOLUTION_SIGNATURE_KEY, encoded(signature));
	}

	/**
	 * Returns {@code true} if a signature is present and {@code path} is
	 * among the accepted merge resolutions.
	 */
	boolean acceptsMergeResolution(String path) {
		// Acceptance needs both a non-empty signature and the exact path; a path list without its
		// signature grants nothing.
		return mergeResolutionSignature != null && !mergeResolutionSignature.isEmpty()
				&& acceptedMergeResolutions.contains(path);
	}

	/**
	 * Appends the grants to a commit message: the {@code Sensitive-File-Bypass}
	 * trailer ({@link SensitiveFileBypassTrailer#applyToMessage}) and, when
	 * {@code accepted} is not empty, a {@code Merge-Resolution-Accepted}
	 * trailer carrying the job id, the resolution signature and the paths.
	 */
	String applyToMessage(String message, String jobId, List<String> accepted) {
		String bypassSignature = null;
		// A bypass trailer is only attached when protection is off; with protection on, null is
		// passed, even if a signature is stored.
		if (!sensitiveFileProtectionEnabled) {
			bypassSignature = sensitiveFileBypassSignature;
			if (bypassSignature == null || bypassSignature.isEmpty()) {
				log("Sensitive-file protection disabled but no bypass signature present on the job; "
					+ "commit will be blocked by CI");
			} else {
				log("Appending controller-signed Sensitive-File-Bypass trailer (jobId=" + jobId + ")");
			}
		}
		String signed = SensitiveFileBypassTrailer.applyToMessage(message, jobId, bypassSignature);
		// A null value means no resolution trailer is added when nothing was accepted.
		return RESOLUTION_TRAILER.apply(signed, accepted.isEmpty() ? null
				: jobId + "=" + mergeResolutionSignature + "; paths=" + String.join(",", accepted));
	}

	/** Strips every grant trailer from a message. */
	static String stripGrantTrailers(String message) {
		return RESOLUTION_TRAILER.strip(SensitiveFileBypassTrailer.stripTrailer(message));
	}

	/**
	 * Applies the job's operator grants at submission: signs a
	 * {@code Sensitive-File-Bypass} trailer when sensitive-file protection is
	 * disabled, and signs an acceptance of every merge resolution listed in
	 * {@code acceptedPaths}.
	 */
	void applySubmission(List<String> acceptedPaths, String secret, String jobId) {
		// Signing needs both a secret and a job id, since the signature is bound to the job id.
		boolean canSign = secret != null && !secret.isEmpty() && jobId != null && !jobId.isEmpty();

		if (!sensitiveFileProtectionEnabled) {
			if (canSign) {
				setSensitiveFileBypassSignature(SensitiveFileBypassTrailer.sign(secret, jobId));
			} else {
				warn("sensitiveFileProtectionEnabled=false but "
					+ "AR_AGENT_BYPASS_SECRET is unset or jobId is empty; commit will be blocked by CI");
			}
		}

		// The bypass branch above still runs when no paths are requested.
		if (acceptedPaths == null || acceptedPaths.isEmpty()) return;

		if (canSign) {
			setAcceptedMergeResolutions(acceptedPaths, signMergeResolutions(secret, jobId, acceptedPaths));
		} else {
			warn(ACCEPTED_RESOLUTIONS_KEY + " requested but AR_AGENT_BYPASS_SECRET is unset"
				+ " or jobId is empty; no merge resolution will be accepted");
		}
	}

	/**
	 * Signs an acceptance of resolving the listed paths, bound to the job id
	 * like {@link SensitiveFileBypassTrailer#sign}. Paths are sorted so the
	 * signed payload does not depend on list order.
	 */
	static String signMergeResolutions(String secret, String jobId, List<String> paths) {
		return SensitiveFileBypassTrailer.sign(secret,
				"merge-resolution:" + jobId + "\n" + String.join("\n", new TreeSet<>(paths)));
	}

	void applyTo(OperatorGrants target) {
		target.setSensitiveFileProtectionEnabled(sensitiveFileProtectionEnabled);
		target.setSensitiveFileBypassSignature(sensitiveFileBypassSignature);
		target.setAcceptedMergeResolutions(acceptedMergeResolutions, mergeResolutionSignature);
	}

	@Override
	protected void writeWireProperties(BiConsumer<String, String> sink) {
		// Protection on is the default, so only "false" is written.
		sink.accept(PROTECTION_KEY, sensitiveFileProtectionEnabled ? null : "false");
		sink.accept(BYPASS_SIGNATURE_KEY, encoded(sensitiveFileBypassSignature));
		sink.accept(ACCEPTED_RESOLUTIONS_KEY, encodedPaths());
		sink.accept(RESOLUTION_SIGNATURE_KEY, encoded(mergeResolutionSignature));
	}

	boolean applySetting(String key, String value) {
		switch (key) {
			case PROTECTION_KEY -> { sensitiveFileProtectionEnabled = Boolean.parseBoolean(value); return true; }
			case BYPASS_SIGNATURE_KEY -> { sensitiveFileBypassSignature = GitManagedJob.base64Decode(value); return true; }
			case ACCEPTED_RESOLUTIONS_KEY -> {
				String joined = GitManagedJob.base64Decode(value);
				acceptedMergeResolutions = joined == null ? Collections.emptyList()
						: List.of(joined.split("\n"));
				return true;
			}
			case RESOLUTION_SIGNATURE_KEY -> { mergeResolutionSignature = GitManagedJob.base64Decode(value); return true; }
			default -> { return false; }
		}
	}

	private String encodedPaths() {
		return acceptedMergeResolutions.isEmpty() ? null : GitManagedJob.base64Encode(
				String.join("\n", acceptedMergeResolutions));
	}

	private static String encoded(String value) {
		return value == null || value.isEmpty() ? null : GitManagedJob.base64Encode(value);
	}
}
