/*
 * Rules of the shipped private-link patterns, through the detector: each rule name is found in
 * its shape, message-only shapes are not file findings, and escaped or split links are caught.
 */
package io.flowtree;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PrivateLinkPatternsTest {
	@Test
	public void eachRuleFindsItsShape() {
		// Only used to build the path shape for the session-path rule.
		String id = "0a1b2c3d-0000-4000-8000-0123456789ab";
		// scan returns the names of the rules that match; each input here matches exactly one.
		assertEquals(List.of("claude_session_trailer"), PrivateLinkDetector.scan("Fix\n\nClaude-Session: s1\n"));
		assertEquals(List.of("claude_attribution_credit"), PrivateLinkDetector.scan("Generated with [Claude Code]"));
		assertEquals(List.of("claude_code_session_path"), PrivateLinkDetector.scan("~/.claude/projects/-work/" + id + ".jsonl"));
		assertEquals(List.of("bare_session_id"), PrivateLinkDetector.scan("see session_01ABCDEFGHIJKLMNOPQRSTUV"));
		// scanFileContent does not report the trailer shape, which counts only in messages.
		assertTrue(PrivateLinkDetector.scanFileContent("Claude-Session: s1").isEmpty());
		// The site address with no path after it is not reported.
		assertFalse(PrivateLinkDetector.containsPrivateLink("https://claude.ai/ is a site"));
	}

	@Test
	public void escapedAndSplitLinksAreCaught() {
		// Percent-encoded, split by a space, and with escaped slashes, each link is still
		// detected.
		assertTrue(PrivateLinkDetector.containsPrivateLink("https%3A%2F%2Fclaude.ai%2Fchat%2Fabc123"));
		assertTrue(PrivateLinkDetector.containsPrivateLink("https://claude.ai/chat/ab c123"));
		assertTrue(PrivateLinkDetector.containsPrivateLink("https:\\/\\/claude.ai\\/share\\/x1"));
	}

	@Test
	public void redactionKeepsCharactersOutsideTheBasicPlane() {
		// Redacting turns the escape %25 into %, while the surrogate pair for one character
		// outside the Basic Multilingual Plane comes through unchanged.
		assertEquals("deploy \uD83D\uDE80 at 100%", PrivateLinkDetector.redact("deploy \uD83D\uDE80 at 100%25"));
	}
}
