/*
 * Checks the remote configuration beans against the local stand-in of the configuration server:
 * a config file served over loopback is read, as the start-up reads it (unknown fields ignored),
 * into ConfigInfo with its alerts, requests, event address and asset groups.
 */
package com.galbenia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galbenia.stubs.LocalConfigServer;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteConfigTest {
	@BeforeClass
	public static void localFolder() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		}
	}

	@Test
	public void configIsReadFromLocalServer() throws Exception {
		// The JSON below has no refUrl and carries a futureField that ConfigInfo lacks, so the
		// read checks both that absent fields stay null and that unknown ones are skipped.
		Path folder = Files.createTempDirectory("rings-config");
		// The URLs point at loopback port 9; the test only reads them back as strings, so nothing
		// listens there.
		Files.writeString(folder.resolve("rings_1.json"), "{"
				+ "\"alerts\":[{\"message\":\"Maintenance tonight\"},{\"url\":\"http://127.0.0.1:9/a\"}],"
				+ "\"requests\":[{\"url\":\"http://127.0.0.1:9/ping\"}],"
				+ "\"eventUrl\":\"http://127.0.0.1:9/events\","
				+ "\"assetGroups\":[{\"name\":\"voices\",\"version\":\"1.0.0\",\"assets\":{}}],"
				+ "\"futureField\":true}");

		// The address comes from server.url rather than being built by hand, and
		// try-with-resources stops the server even when an assertion fails.
		try (LocalConfigServer server = new LocalConfigServer(folder, 0)) {
			ObjectMapper om = new ObjectMapper();
			// Without this Jackson throws UnrecognizedPropertyException on futureField, as the
			// start-up would on a newer config file.
			om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			ConfigInfo config = om.readValue(new URL(server.url("rings_1.json")), ConfigInfo.class);

			assertNull(config.getRefUrl());
			assertEquals(2, config.getAlerts().size());
			assertEquals("Maintenance tonight", config.getAlerts().get(0).getMessage());
			// The first alert gives only a message, so its url stays null; the second gives only a
			// url.
			assertNull(config.getAlerts().get(0).getUrl());
			assertEquals("http://127.0.0.1:9/a", config.getAlerts().get(1).getUrl());
			assertEquals("http://127.0.0.1:9/ping", config.getRequests().get(0).getUrl());
			assertEquals("http://127.0.0.1:9/events", config.getEventUrl());
			assertEquals("voices", config.getAssetGroups().get(0).getName());
		}
	}
}
