/*
 * Renders a pattern text to audio for a tool call. The arguments become a PatternRenderRequest.
 * The composer renders requests one at a time, resolving either a scene instrument or the named
 * library samples. The resulting RenderedPattern becomes a tool result that carries a JSON summary
 * followed by the WAV audio. Caller mistakes surface as PatternRequestException messages that name
 * what is wrong.
 */
package com.galbenia.audio.mcp;

/**
 * The render_pattern tool.
 *
 * @see ComposerTool
 * @see RenderedPattern
 */
public class RenderPatternTool extends ComposerTool {
	public static final String NAME = "render_pattern";

	private final PatternComposer composer;

	/**
	 * Builds the tool over a composer of pattern audio.
	 *
	 * @param composer the composer rendering requested patterns
	 */
	public RenderPatternTool(PatternComposer composer) {
		// The schema's bounds and defaults match the constants of PatternRenderRequest (tempo 20
		// to 400, at most 4 octaves, keys C3 and C1), which is where they are enforced. If one
		// side changes, the other should change with it.
		super(NAME,
				"Render a pattern written in the Rings pattern text format to stereo"
				+ " WAV audio, taking each note's sound from the sample library. Name the"
				+ " sounds with either 'instrument' (from list_instruments) or 'samples'"
				+ " (from list_samples). Positions are in measures of four beats. Example"
				+ " pattern: pattern { element { position 0.0 repeat 4 every 0.25 note"
				+ " MAIN { choices [0.0] } } }. Call describe_pattern_format for the full"
				+ " grammar. An invalid pattern returns an error naming what is wrong.",
				"""
				{"type": "object", "required": ["pattern"], "properties": {
				  "pattern": {"type": "string", "description": "The pattern text: a 'pattern { element { ... } ... }' block."},
				  "instrument": {"type": "string", "description": "Id or name of a scene instrument from list_instruments."},
				  "samples": {"type": "array", "items": {"type": "string"}, "description": "Library sample paths from list_samples; choice c plays samples[floor(c * samples.length)]."},
				  "melodic": {"type": "boolean", "description": "Pitch notes to the scale using each element's scale positions. Defaults to the instrument's setting, or false for samples."},
				  "bpm": {"type": "number", "minimum": 20, "maximum": 400, "description": "Tempo in beats per minute. Defaults to the scene tempo."},
				  "measures": {"type": "integer", "minimum": 1, "maximum": 64, "description": "Length of the audio in measures. Defaults to just past the last note onset."},
				  "key": {"type": "string", "description": "Root of the scale for melodic rendering, e.g. C3 or F#2. Default C3."},
				  "scale": {"type": "string", "enum": ["MAJOR", "MINOR"], "description": "Scale for melodic rendering. Default MAJOR."},
				  "octaves": {"type": "integer", "minimum": 1, "maximum": 4, "description": "Octaves of the scale that scale positions 0.0 to 1.0 span. Default 1."},
				  "rootKey": {"type": "string", "description": "Pitch the 'samples' were recorded at, for melodic rendering. Default C1."}
				}}
				""");
		this.composer = composer;
	}

	@Override
	protected ToolResult apply(ToolArguments args) {
		// Every check happens inside render: the pattern is parsed first, then the instrument or
		// samples are resolved, then tempo and scale. For example, with three samples, choice 0.5
		// plays sample floor(0.5 * 3) = 1, the second.
		return composer.render(new PatternRenderRequest(args)).toToolResult();
	}
}
