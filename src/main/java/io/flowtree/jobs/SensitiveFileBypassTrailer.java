/*
 * The controller-signed Sensitive-File-Bypass commit trailer. A job whose sensitive-file protection
 * was switched off by an operator carries a signature (HMAC-SHA256 of the job id, keyed by the
 * controller's AR_AGENT_BYPASS_SECRET); the job writes it into its commit message as
 * "Sensitive-File-Bypass: <jobId>=<signature>", and a checker holding the secret verifies it.
 */
package io.flowtree.jobs;

import io.flowtree.git.CommitTrailer;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs, writes, strips and verifies the Sensitive-File-Bypass trailer.
 */
public final class SensitiveFileBypassTrailer {
	/** The trailer key. */
	public static final String KEY = "Sensitive-File-Bypass";

	private static final CommitTrailer TRAILER = new CommitTrailer(KEY);
	private static final Pattern VALUE = Pattern.compile(
			"(?im)^[ \t]*" + Pattern.quote(KEY) + "[ \t]*:[ \t]*(\\S+)=([0-9a-f]+)[ \t]*$");

	private SensitiveFileBypassTrailer() { }

	/**
	 * Signs data with the secret.
	 *
	 * @param secret the controller's bypass secret
	 * @param data the signed text (a job id, or a merge-resolution statement)
	 * @return the lower-case hex HMAC-SHA256
	 */
	public static String sign(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new IllegalStateException("HmacSHA256 is not available", e);
		}
	}

	/**
	 * Writes the trailer into a commit message, replacing any earlier one.
	 *
	 * @param message the commit message
	 * @param jobId the job the signature was made for
	 * @param signature the signature, or null/empty to remove the trailer
	 * @return the message with the trailer set or removed
	 */
	public static String applyToMessage(String message, String jobId, String signature) {
		return TRAILER.apply(message, signature == null || signature.isEmpty() ? null
				: jobId + "=" + signature);
	}

	/**
	 * @param message a commit message
	 * @return the message without the trailer
	 */
	public static String stripTrailer(String message) {
		return TRAILER.strip(message);
	}

	/**
	 * Checks the trailer of a commit message against the secret.
	 *
	 * @param message the commit message
	 * @param secret the controller's bypass secret
	 * @return true when the message holds a trailer whose signature matches its job id
	 */
	public static boolean verify(String message, String secret) {
		if (message == null || secret == null || secret.isEmpty()) return false;
		Matcher m = VALUE.matcher(message);
		if (!m.find()) return false;
		byte[] expected = sign(secret, m.group(1)).getBytes(StandardCharsets.US_ASCII);
		return MessageDigest.isEqual(expected, m.group(2).getBytes(StandardCharsets.US_ASCII));
	}
}
