/*
 * Rules of webhook signature checking: the published example vector, and malformed headers.
 */
package io.flowtree.github;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Verification of webhook signatures is checked against a known secret, body and digest.
 */
public class GitHubWebhookSignatureTest {
	/**
	 * The secret and body belong to the example vector used below.
	 */
	private final GitHubWebhookSignature signature = new GitHubWebhookSignature("It's a Secret to Everybody");
	private final byte[] body = "Hello, World!".getBytes(StandardCharsets.UTF_8);

	@Test
	public void theDocumentedExampleVerifies() {
		// The header is "sha256=" followed by the hex HMAC of the body.
		assertTrue(signature.verifies(body, "sha256=757107ea0eb2509fc211221cce984b8a37570b6d7586c22c46f4379c8b043e17"));
		// Both the prefix and the hex digits are compared without regard to case.
		assertTrue(signature.verifies(body, "SHA256=757107EA0EB2509FC211221CCE984B8A37570B6D7586C22C46F4379C8B043E17"));
	}

	@Test
	public void missingMalformedOrOtherSignaturesFail() {
		// A missing header fails instead of throwing.
		assertFalse(signature.verifies(body, null));
		// A bare digest without the sha256= prefix fails.
		assertFalse(signature.verifies(body, "757107ea0eb2509fc211221cce984b8a37570b6d7586c22c46f4379c8b043e17"));
		// A truncated digest fails.
		assertFalse(signature.verifies(body, "sha256=757"));
		// A digest differing in its first digit fails.
		assertFalse(signature.verifies(body, "sha256=657107ea0eb2509fc211221cce984b8a37570b6d7586c22c46f4379c8b043e17"));
		// A header produced by sign verifies only under the same secret.
		assertFalse(new GitHubWebhookSignature("other").verifies(body, signature.sign(body)));
	}
}
