/*
 * Parses the configured trigger text into a kind and target, and makes one attempt to start CI on
 * a branch through the GitHub proxy handler. parse returns null when nothing is configured, and
 * spec renders a trigger back in the same form. start reads the branch HEAD, asks whether CI
 * already ran for that SHA, and only then creates a deployment or dispatches a workflow. No state
 * is kept between calls, so each outcome depends only on what GitHub reports at that moment.
 */
package io.flowtree.github;

import org.galbenia.io.ConsoleFeatures;

/**
 * How the proxy starts settled CI for a tracked branch.
 *
 * <p>Each form is a single attempt:
 * <ul>
 *   <li>{@code deployment:<environment>} creates a GitHub deployment on the branch
 *       HEAD. This is the default, against the {@code test} environment.</li>
 *   <li>{@code workflow:<workflow-file>} dispatches that workflow file on the
 *       branch.</li>
 * </ul>
 *
 * <p>The kind is part of the form rather than a separate setting.
 *
 * <p>Triggers check whether the CI already started on this HEAD before creating
 * anything, so an enforcement pass running twice cannot double-fire.
 */
public record CiTrigger(CiTrigger.Kind kind, String target) implements ConsoleFeatures {

	/**
	 * How a trigger starts its CI.
	 */
	public enum Kind {
		/** Creates a GitHub deployment on the branch HEAD. */
		DEPLOYMENT("deployment"),
		/** Dispatches a workflow file on the branch. */
		WORKFLOW("workflow");

		/** The token used in the trigger form naming. */
		private final String prefix;

		Kind(String prefix) {
			this.prefix = prefix;
		}
	}

	/**
	 * The result of a start attempt, for logging and event reporting.
	 */
	public enum Outcome { STARTED, ALREADY_STARTED, FAILED }

	/**
	 * Creates a trigger.
	 *
	 * @param kind   the trigger kind
	 * @param target the deployment environment name or the workflow file name
	 */
	public CiTrigger {
		// Every trigger, including those from parse and defaultSettled, passes this check, so spec
		// and start can rely on a kind and a nonblank target.
		if (kind == null || target == null || target.isBlank()) {
			throw new IllegalArgumentException("A CI trigger needs a kind and a target");
		}
	}

	/**
	 * Parses the trigger form of the proxy configuration. {@code null} or a blank
	 * value means no trigger is configured. A form with an unknown prefix or an
	 * empty target is a configuration error rather than a silent no-op, so a typo
	 * surfaces at startup instead of as CI that never starts.
	 *
	 * @param spec the encoded trigger, e.g. {@code deployment:test}
	 * @return the parsed trigger, or {@code null} when none is configured
	 * @throws IllegalArgumentException if the form is present but invalid
	 */
	public static CiTrigger parse(String spec) {
		if (spec == null || spec.isBlank()) return null;

		// Only the outer whitespace is trimmed; the prefix is compared untrimmed, so "deployment
		// :test" is rejected while " deployment: test " parses to a deployment with target test.
		String value = spec.trim();
		int sep = value.indexOf(':');
		// sep > 0 requires a nonempty prefix, so ":test" and a form without a colon both reach the
		// exception. Only the first colon splits the form, so "workflow:a:b" keeps "a:b" as its
		// target.
		if (sep > 0) {
			String prefix = value.substring(0, sep);
			String target = value.substring(sep + 1).trim();
			for (Kind kind : Kind.values()) {
				// A target that trims to empty, such as "workflow:", matches no kind and ends in
				// the exception below rather than in the constructor's.
				if (kind.prefix.equals(prefix) && !target.isEmpty()) {
					return new CiTrigger(kind, target);
				}
			}
		}

		throw new IllegalArgumentException("Unknown CI trigger '" + spec
				+ "'. Expected deployment:<environment> or workflow:< file>.");
	}

	/** The default trigger: a {@code test} deployment. */
	public static CiTrigger defaultSettled() {
		return new CiTrigger(Kind.DEPLOYMENT, "test");
	}

	/**
	 * {@return the canonical form, e.g. {@code deployment:test}}
	 */
	public String spec() {
		return kind.prefix + ":" + target;
	}

	/**
	 * Attempts to start CI on the branch. A failed attempt is logged as a
	 * warning and reported as {@link Outcome#FAILED}.
	 *
	 * @param github     the GitHub API client
	 * @param ownerRepo  the canonical {@code owner/repo} slug
	 * @param branch     the review branch
	 * @param token      the GitHub access token
	 * @return how the attempt ended
	 */
	public Outcome start(GitHubProxyHandler github, String ownerRepo, String branch, String token) {
		String subject = spec() + " for " + ownerRepo + " " + branch;

		// The HEAD SHA anchors the lookup of an already started CI run.
		String sha = github.fetchHeadSha(ownerRepo, branch, token);
		// Without a SHA there is nothing to check existing runs against, so the attempt stops
		// before anything is created.
		if (sha == null) {
			warn("Settled CI " + subject + " failed: the branch head could not be read");
			return Outcome.FAILED;
		}

		// Skip when CI for this HEAD was already started.
		boolean started = kind == Kind.DEPLOYMENT
				? github.hasDeployment(ownerRepo, sha, target, token)
				: github.hasWorkflowRun(ownerRepo, target, sha, token);
		// The check is keyed on the HEAD SHA just read, so a new push gets its own CI, while a
		// repeated pass on the same HEAD stops here.
		if (started) {
			log("Settled CI " + subject + " already started for " + sha);
			return Outcome.ALREADY_STARTED;
		}

		// A deployment uses the target as its environment and a dispatch uses it as the workflow
		// file; both report acceptance as a boolean.
		boolean ok = kind == Kind.DEPLOYMENT
				? github.createDeployment(ownerRepo, branch, target,
				"Review loop settled; starting CI", token)
				: github.dispatchWorkflow(ownerRepo, target, branch, token);

		if (ok) {
			log("Settled CI " + subject + " started for " + sha);
			return Outcome.STARTED;
		}

		// The hint names the token permission that matches the kind: Deployments for a deployment
		// and Actions for a workflow dispatch.
		warn("Settled CI " + subject + " failed: GitHub did not accept the request"
				+ " (verify GitHub is reachable and the organisation token has "
				+ (kind == Kind.DEPLOYMENT ? "Deployments" : "Actions" ) + " write)");
		return Outcome.FAILED;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return the canonical form
	 */
	@Override
	public String toString() {
		return spec();
	}
}
