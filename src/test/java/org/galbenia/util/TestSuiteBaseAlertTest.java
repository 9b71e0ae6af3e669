/*
 * Checks that a suite built on TestSuiteBase, run with AR_SIGNALWIRE_ALERTS on, sends its warnings
 * as SMS alerts to the SMS stand-in. The suite runs in a child JVM, since the provider is attached
 * once, when TestSuiteBase is loaded.
 */
package org.galbenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flowtree.stubs.SmsStandIn;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class TestSuiteBaseAlertTest {
	/** The suite the child JVM runs: it only warns. */
	public static class Warner extends TestSuiteBase {
		@Test
		public void warns() {
			warn("nightly render failed");
		}
	}

	@Test
	public void warningsBecomeSmsAlertsWhenTheSettingIsOn() throws Exception {
		try (SmsStandIn sms = new SmsStandIn(0, "project", "token")) {
			Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-DAR_SIGNALWIRE_ALERTS=true", "-DAR_SIGNALWIRE_URL=" + sms.baseUrl(),
					"-DAR_SIGNALWIRE_PROJECT=project", "-DAR_SIGNALWIRE_TOKEN=token",
					"-DAR_SIGNALWIRE_FROM=+15550100000", "-DAR_SIGNALWIRE_ALERT_TO=+15550100009",
					"-cp", System.getProperty("java.class.path"),
					"org.junit.runner.JUnitCore", Warner.class.getName())
					.inheritIO().start();
			assertEquals(0, child.waitFor());

			List<SmsStandIn.Sms> sent = sms.sent();
			assertEquals(1, sent.size());
			assertEquals("+15550100009", sent.get(0).to());
			assertTrue(sent.get(0).body(), sent.get(0).body().contains("nightly render failed"));
		}
	}
}
