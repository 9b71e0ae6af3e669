/*
 * Rules of SMS compliance: an alert is framed into exactly one GSM-7 segment, counting the
 * two-septet extension characters, and text is normalised into the GSM-7 alphabet.
 */
package org.galbenia.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SmsComplianceTest {
	@Test
	public void alertIsTruncatedToOneSegment() {
		// Prefix 18 septets + suffix 48 leaves 94: 91 letters and "...".
		String alert = SmsComplianceProgram.formatAlert("a".repeat(200));
		assertEquals("Brightfield Labs: " + "a".repeat(91) + "... Reply STOP to unsubscribe, HELP for assistance.", alert);
		assertEquals(160, Gsm7.septetLength(alert));
		// Braces cost two septets each: 45 of them (90) fit before the "...".
		String braces = SmsComplianceProgram.formatAlert("{".repeat(100));
		assertEquals("Brightfield Labs: " + "{".repeat(45) + "... Reply STOP to unsubscribe, HELP for assistance.", braces);
		assertEquals(159, Gsm7.septetLength(braces));
		assertTrue(SmsComplianceProgram.formatAlert("short").contains(": short Reply STOP"));
	}

	@Test
	public void textIsNormalisedIntoTheGsm7Alphabet() {
		assertEquals("\"x\" - y... caf\u00e9 a ? ->", Gsm7.normalize("\u201Cx\u201D \u2014 y\u2026 caf\u00e9 \u0101 \u4e2d \u2192"));
		assertEquals(6, Gsm7.septetLength("a\u20AC[b"));
	}

	@Test
	public void inboundKeywordsAreClassified() {
		assertEquals(SmsComplianceProgram.Keyword.STOP, SmsComplianceProgram.classifyInbound(" unsubscribe "));
		assertEquals(SmsComplianceProgram.Keyword.START, SmsComplianceProgram.classifyInbound("Yes"));
		assertEquals(SmsComplianceProgram.Keyword.HELP, SmsComplianceProgram.classifyInbound("info"));
		assertEquals(SmsComplianceProgram.Keyword.NONE, SmsComplianceProgram.classifyInbound("stop it"));
	}
}
