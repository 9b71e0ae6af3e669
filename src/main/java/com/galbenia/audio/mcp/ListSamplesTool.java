/*
 * Answers the list_samples tool call by checking the paging arguments, choosing between a
 * path-sorted listing and a tag-ranked listing from the composer, and returning one page of sample
 * entries as JSON. The composer is the only shared state, and the library is read through it on
 * every call, so the listing follows whatever library is loaded at that moment. The response
 * carries the library root, the match count before paging, and the offset applied, so a client can
 * page through large libraries.
 */
package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Lists the audio files of the sample library by their library-relative paths.
 */
public class ListSamplesTool extends ComposerTool {
	/** The tool name. */
	public static final String NAME = "list_samples";

	/** The number of paths returned when no {@code limit} is given. */
	public static final int DEFAULT_LIMIT = 100;

	/** The largest {@code limit} accepted. */
	public static final int MAX_LIMIT = 1000;

	private final PatternComposer composer;

	public ListSamplesTool(PatternComposer composer) {
		super(NAME,
			"List the audio files of the Rings sample library by path relative to "
				+ "the library root. Pass these paths as 'samples' to render_pattern "
				+ "to build an instrument from exactly the files you choose. Set "
				+ "'tag' (a label from list_tags) to list only samples that carry "
				+ "that tag, ordered by descending tag score (most tag-like first), "
				+ "each with its score.",
			"{\"type\": \"object\", \"properties\": {\n"
				+ "  \"query\": {\"type\": \"string\", \"description\": "
				+ "\"Only list paths containing this text (case-insensitive).\"},\n"
				+ "  \"tag\": {\"type\": \"string\", \"description\": "
				+ "\"Only list samples carrying this descriptive tag (see list_tags), "
				+ "ordered by descending score.\"},\n"
				+ "  \"offset\": {\"type\": \"integer\", \"minimum\": 0, \"description\": "
				+ "\"Number of matching paths to skip.\"},\n"
				+ "  \"limit\": {\"type\": \"integer\", \"minimum\": 1, \"maximum\": 1000, "
				+ "\"description\": \"Most paths to return (default " + DEFAULT_LIMIT + ").\"}\n"
				+ "}}\n");
		this.composer = composer;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		String query = args.text("query");
		String tag = args.text("tag");
		int offset = args.integer("offset", 0);
		int limit = args.integer("limit", DEFAULT_LIMIT);
		// Checked here so that out-of-range values fail with a readable message instead of
		// silently producing an empty or oversized page.
		if (offset < 0) throw new PatternRequestException("'offset' must not be negative");
		if (limit < 1 || limit > MAX_LIMIT) {
			throw new PatternRequestException("'limit' must be between 1 and " + MAX_LIMIT);
		}

		SampleLibrary library = composer.getLibrary();
		// Without a tag, the list comes back sorted by path. With a tag, the trimmed tag is
		// validated and the list comes back highest score first. The query narrows both.
		List<LibrarySample> samples = tag == null
				? library.samples(query)
				: composer.samplesForTag(tag.trim(), query);

		ObjectNode result = JsonNodeFactory.instance.objectNode();
		result.put("libraryRoot", library.getRoot().getAbsolutePath());
		// This is the total before paging, so a client can tell whether more pages remain. For
		// example, a total of 250 with offset 200 and limit 100 returns entries 200 to 249.
		result.put("total", samples.size());
		result.put("offset", offset);
		ArrayNode list = result.putArray("samples");
		// An offset past the end yields an empty samples array rather than an error.
		samples.stream().skip(offset).limit(limit).forEach(sample -> list.add(sample.toJson()));
		return ToolResult.json(result);
	}
}
