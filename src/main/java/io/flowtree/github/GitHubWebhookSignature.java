/*
 * Checks the X-Hub-Signature-256 header GitHub sends with each webhook delivery: an HMAC-SHA256
 * of the exact body bytes keyed by the webhook secret, written "sha256=<hex>".
 */
package io.flowtree.github;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Verifier (and signer) of webhook signatures for one secret.
 */
public final class GitHubWebhookSignature {
	private static final String PREFIX = "sha256=";

	private final byte[] secret;

	/**
	 * @param secret the webhook secret shared with GitHub
	 */
	public GitHubWebhookSignature(String secret) {
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The header value GitHub would send for the body.
	 *
	 * @param body the exact body bytes
	 * @return {@code sha256=} followed by the lower-case hex HMAC
	 */
	public String sign(byte[] body) {
		return PREFIX + HexFormat.of().formatHex(hmac(body));
	}

	/**
	 * Whether the header is the correct signature of the body. The comparison takes the same
	 * time wherever the first difference lies.
	 *
	 * @param body   the exact body bytes received
	 * @param header the {@code X-Hub-Signature-256} header, or null
	 * @return false for a missing, malformed or wrong signature
	 */
	public boolean verifies(byte[] body, String header) {
		if (body == null || header == null) return false;
		String value = header.trim();
		if (!value.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) return false;
		byte[] given;
		try {
			given = HexFormat.of().parseHex(value.substring(PREFIX.length()).toLowerCase());
		} catch (IllegalArgumentException e) {
			return false;
		}
		return MessageDigest.isEqual(hmac(body), given);
	}

	private byte[] hmac(byte[] body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return mac.doFinal(body);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HMAC-SHA256 is not available", e);
		}
	}
}
