/*
 * Lists the sample library's audio files for a tool call, one page at a time. The paging arguments
 * are checked first. The composer then supplies the library, which filters its paths by the query,
 * and only the requested page is turned into LibrarySample listings. The JSON result reports the
 * library root and the total number of matches, so a caller can fetch the next page by raising the
 * offset.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * The list_samples tool.
 *
 * @see ComposerTool
 * @see ListInstrumentsTool
 */
public class ListSamplesTool extends ComposerTool {
	public static final String NAME = "list_samples";
	public static final int DEFAULT_LIMIT = 100;
	public static final int MAX_LIMIT = 1000;

	private final PatternComposer composer;

	/**
	 * Builds the tool over a composer of pattern audio.
	 *
	 * @param composer the composer whose library this tool lists
	 */
	public ListSamplesTool(PatternComposer composer) {
		super(NAME,
				"List the audio files of the Rings sample library by path relative to the"
				+ " library root. Pass these paths as 'samples' to render_pattern to build"
				+ " an instrument from exactly the files you choose.",
				"""
				{"type": "object", "properties": {
				  "query": {"type": "string", "description": "Only list paths containing this text (case-insensitive)."},
				  "offset": {"type": "integer", "minimum": 0, "description": "Number of matching paths to skip."},
				  "limit": {"type": "integer", "minimum": 1, "maximum": 1000, "description": "Most paths to return (default 100)."}
				}}
				""");
		this.composer = composer;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		String query = args.text("query");
		int offset = args.integer("offset", 0);
		int limit = args.integer("limit", DEFAULT_LIMIT);
		// Negative values are rejected here because Stream.skip and Stream.limit would throw a
		// plain IllegalArgumentException on them, which is less helpful to the caller than this
		// message.
		if (offset < 0) {
			throw new PatternRequestException("'offset' must not be negative");
		} else if (limit < 1 || limit > MAX_LIMIT) {
			throw new PatternRequestException("'limit' must be between 1 and " + MAX_LIMIT);
		}

		SampleLibrary library = composer.getLibrary();
		List<LibrarySample> samples = library.samples(query);
		ObjectNode result = JsonNodeFactory.instance.objectNode();
		result.put("libraryRoot", library.getRoot().getAbsolutePath());
		// The total counts every match before paging, so it can be larger than the returned page.
		result.put("total", samples.size());
		result.put("offset", offset);
		ArrayNode list = result.putArray("samples");
		// Only the paged samples are read for their duration and channels. For example, with 250
		// matches, offset 200 and limit 100, the last 50 are listed and total stays 250.
		samples.stream().skip(offset).limit(limit).forEach(sample -> list.add(sample.toJson()));

		return ToolResult.json(result);
	}
}
