package com.galbenia.audio.mcp;

/**
 * A tool call names nothing it can play or asks for something that cannot be
 * rendered.
 *
 * @see PatternRenderRequest
 */
public class PatternRequestException extends IllegalArgumentException {
	/**
	 * A caller-correctable failure to render.
	 *
	 * @param message a complete sentence describing what was asked for and why
	 *                it cannot be done
	 */
	public PatternRequestException(String message) {
		// Being an IllegalArgumentException, it is also caught by any handler of that type.
		super(message);
	}

	/**
	 * A caller-correctable failure to render.
	 *
	 * @param message a complete sentence describing what was asked for and why
	 *                it cannot be done
	 * @param cause the failure it was taken from
	 */
	public PatternRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
