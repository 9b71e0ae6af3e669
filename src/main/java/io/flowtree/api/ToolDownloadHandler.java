/*
 * Serves pushed tools by name, using a name-to-path map supplied at construction, and returns each
 * file's contents as UTF-8 plain text.
 */
package io.flowtree.api;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;

/**
 * Handles download requests for pushed tools.
 */
public final class ToolDownloadHandler implements ConsoleFeatures {
	private final Map<String, Path> toolFiles;

	public ToolDownloadHandler(Map<String, Path> toolFiles) {
		this.toolFiles = toolFiles;
	}

	public NanoHTTPD.Response handle(String name) {
		Path filePath = toolFiles.get(name);
		// An unmapped name and a mapped path whose file no longer exists both produce the same
		// 404.
		if (filePath != null && Files.exists(filePath)) {
			try {
				String content = Files.readString(filePath, StandardCharsets.UTF_8);
				log("Served pushed tool: " + name + " (" + content.length() + " bytes)");
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
						"text/plain", content);
			} catch (IOException e) {
				warn("Failed to read tool file " + name + ": " + e.getMessage());
				// A read failure returns a generic 500 body; the exception detail goes only to the
				// warning log.
				return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
						"text/plain", "Failed to read tool file");
			}
		} else {
			return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
					"text/plain", "Tool not found: " + name);
		}
	}
}
