/*
 * Operator grants: a controller-signed Sensitive-File-Bypass trailer and Merge-Resolution-Accepted
 * trailer are accepted, a forged or tampered one is refused, and grants need the secret.
 */
package io.flowtree.jobs;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Exercises OperatorGrants together with SensitiveFileBypassTrailer. A submission with a secret
 * and a job id yields signed trailers that applyToMessage appends to a commit message. The tests
 * then show that verification fails once the secret or the job id differs, and that an empty
 * secret signs nothing. They also show that the grants pass through a job's wire encoding and
 * decoding intact.
 */
public class OperatorGrantsTest {
	private static final String SECRET = "controller-secret";

	@Test
	public void signedTrailersAreAcceptedAndForgedOnesRefused() {
		OperatorGrants grants = new OperatorGrants();
		grants.setSensitiveFileProtectionEnabled(false);
		// The paths are submitted out of order; the expected trailer below is signed over the
		// sorted list a.txt, b.txt.
		grants.applySubmission(List.of("b.txt", "a.txt"), SECRET, "job-7");

		// Only a.txt is named in the message's paths, yet the signature covers every submitted
		// path.
		String message = grants.applyToMessage("Fix CI\n", "job-7", List.of("a.txt"));

		assertTrue(message.startsWith("Fix CI\n"));
		assertTrue(SensitiveFileBypassTrailer.verify(message, SECRET));
		assertTrue(message.contains("Merge-Resolution-Accepted: job-7="
				+ OperatorGrants.signMergeResolutions(SECRET, "job-7", List.of("a.txt", "b.txt")) + "; paths=a.txt"));
		// b.txt is accepted because it was submitted, even though it is absent from the trailer's
		// paths list.
		assertTrue(grants.acceptsMergeResolution("b.txt"));
		assertFalse(grants.acceptsMergeResolution("c.txt"));

		// Signed with a different secret, so verification against SECRET must fail.
		String forged = SensitiveFileBypassTrailer.applyToMessage("Fix CI\n", "job-7",
				SensitiveFileBypassTrailer.sign("guessed-secret", "job-7"));
		assertFalse(SensitiveFileBypassTrailer.verify(forged, SECRET));
		// Changing only the job id makes verification fail, so the signature is bound to the job
		// id.
		String replayed = message.replace("Sensitive-File-Bypass: job-7=", "Sensitive-File-Bypass: job-8=");
		assertFalse(SensitiveFileBypassTrailer.verify(replayed, SECRET));
		assertEquals("Fix CI", OperatorGrants.stripGrantTrailers(message).strip());
		// Applying the grants again replaces the trailers in place.
		assertEquals(message, grants.applyToMessage(message, "job-7", List.of("a.txt")));
	}

	@Test
	public void withoutTheSecretNothingIsSigned() {
		OperatorGrants grants = new OperatorGrants();
		grants.setSensitiveFileProtectionEnabled(false);
		// An empty secret produces no bypass signature and no accepted merge resolutions.
		grants.applySubmission(List.of("a.txt"), "", "job-7");

		assertNull(grants.getSensitiveFileBypassSignature());
		assertFalse(grants.acceptsMergeResolution("a.txt"));
		String message = grants.applyToMessage("Fix CI\n", "job-7", List.of());
		assertFalse(SensitiveFileBypassTrailer.verify(message, SECRET));
	}

	@Test
	public void grantsSurviveTheJobWire() {
		CodingAgentJobFactory factory = new CodingAgentJobFactory("p");
		factory.setSensitiveFileProtectionEnabled(false);
		factory.applyOperatorGrants(List.of("a.txt"), SECRET);
		// Round-trips the job through toWire and Job.decode before checking that the grants still
		// verify and accept a.txt.
		CodingAgentJob job = (CodingAgentJob) io.flowtree.job.Job.decode(factory.nextJob().toWire());

		String message = job.operatorGrants().applyToMessage("m\n", factory.getTaskId(), List.of());
		assertTrue(SensitiveFileBypassTrailer.verify(message, SECRET));
		assertTrue(job.operatorGrants().acceptsMergeResolution("a.txt"));
	}
}
