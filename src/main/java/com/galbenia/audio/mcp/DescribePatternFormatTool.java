package com.galbenia.audio.mcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Explains the text format that {@link RenderPatternTool} accepts, by
 * returning a guide bundled as a resource.
 */
public class DescribePatternFormatTool extends ComposerTool {
	public static final String NAME = "describe_pattern_format";

	/**
	 * The resource name of the guide, relative to this class.
	 */
	public static final String GUIDE = "pattern-format.md";

	public DescribePatternFormatTool() {
		super(NAME, "Describe the text format render_pattern accepts: the grammar of " +
				"'pattern', 'element' and 'note' blocks, the meaning of each field, and examples.",
				"""
				{"type": "object", "properties": {}}
				""");
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		// The name resolves relative to this class's package. The stream is closed on every path.
		try (InputStream in = DescribePatternFormatTool.class.getResourceAsStream(GUIDE)) {
			// A missing resource is reported by ComposerTool.call as a tool failure, not as a
			// request error.
			if (in == null) {
				throw new IllegalStateException("Missing resource " + GUIDE);
			}

			return ToolResult.text(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
