package com.galbenia.audio.mcp;

import java.util.List;
import java.util.Locale;

import org.galbenia.audio.tone.Scale;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;

/**
 * What a caller asks a pattern to render as.
 *
 * @see PatternComposer
 */
public record PatternRenderRequest(
		String pattern, String instrument, List<String> samples, Boolean melodic,
		Double bpm, Integer measures, String key, String scale, Integer octaves, String rootKey) {
	/** The slowest tempo a render accepts. */
	public static final double MIN_BPM = 20;

	/** The fastest tempo a render accepts. */
	public static final double MAX_BPM = 400;

	/** The tempo used when neither the request nor the scene names one. */
	public static final double DEFAULT_BPM = 120;

	/** The pitch melodic rendering is in when the request names none. */
	public static final String DEFAULT_KEY = "C3";

	/** The pitch a library sample is voiced at when the request names none. */
	public static final String DEFAULT_ROOT_KEY = "C1";

	/** The most octaves a scale may span. */
	public static final int MAX_OCTAVES = 4;

	/** Reads a request from the arguments a tool was called with. */
	public PatternRenderRequest(ToolArguments args) {
		this(args.text("pattern"), args.text("instrument"), args.textList("samples"),
				args.bool("melodic"), args.number("bpm"), args.integer("measures"),
				args.text("key"), args.text("scale"), args.integer("octaves"),
				args.text("rootKey"));
	}

	/**
	 * Returns true when the request names an instrument by id or name, and
	 * false when it names library samples instead.
	 *
	 * @return true when the request names an instrument
	 * @throws PatternRequestException When the request names no sounds, or both
	 */
	public boolean namesInstrument() {
		boolean hasInstrument = instrument != null && !instrument.isBlank();
		boolean hasSamples = samples != null && !samples.isEmpty();
		// Both-present and both-absent fail alike; a blank instrument or empty list counts as
		// absent.
		if (hasInstrument == hasSamples) {
			throw new PatternRequestException("Name exactly one source of sounds: either"
					+ " 'instrument' (an id or name from list_instruments) or 'samples'"
					+ " (paths from list_samples)");
		}

		return hasInstrument;
	}

	/**
	 * Returns whether the render pitches its notes to the scale: the request's
	 * answer when it gives one, and the instrument's otherwise.
	 *
	 * @param with the instrument being rendered
	 * @return true when notes are pitched to the scale
	 */
	public boolean isMelodic(PatternInstrument with) {
		return melodic == null ? with.isMelodic() : melodic;
	}

	/**
	 * The tempo the rendered pattern plays at: the request's, the scene's when
	 * it is in range, or the default.
	 *
	 * @param sceneBpm the scene's tempo in beats per minute
	 * @return the tempo in beats per minute
	 * @throws PatternRequestException When the request's tempo is out of range
	 */
	public double tempo(double sceneBpm) {
		if (bpm == null) {
			// A scene tempo outside the accepted range falls back to DEFAULT_BPM rather than
			// failing the request.
			return sceneBpm >= MIN_BPM && sceneBpm <= MAX_BPM ? sceneBpm : DEFAULT_BPM;
		} else if (bpm >= MIN_BPM && bpm <= MAX_BPM) {
			return bpm;
		} else {
			throw new PatternRequestException("'bpm' is " + bpm + "; it must be between "
					+ MIN_BPM + " and " + MAX_BPM);
		}
	}

	/**
	 * The scale melodic rendering targets.
	 *
	 * @return the scale
	 * @throws PatternRequestException When the key, scale or octave range
	 *                                 cannot describe a scale
	 */
	public Scale<?> toScale() {
		WesternChromatic root = toKey(key, DEFAULT_KEY, "key");
		// An octave count that is absent means 1; an explicit 0 is rejected.
		int span = octaves == null ? 1 : octaves;
		if (span < 1 || span > MAX_OCTAVES) {
			throw new PatternRequestException("'octaves' is " + span
					+ "; it must be between 1 and " + MAX_OCTAVES);
		}

		// Upper-casing in Locale.ROOT keeps "minor" valid under locales such as Turkish, where
		// case mapping differs.
		String name = this.scale == null ? "MAJOR" : this.scale.trim().toUpperCase(Locale.ROOT);
		return switch (name) {
			case "MAJOR" -> WesternScales.major(root, span);
			case "MINOR" -> WesternScales.minor(root, span);
			default -> throw new PatternRequestException("Unknown scale '" + this.scale
					+ "'; use MAJOR or MINOR");
		};
	}

	/** The pattern the request describes. */
	public ComposedPattern toPattern() { return ComposedPattern.parse(pattern, measures); }

	/**
	 * The pitch requested library samples were recorded at, used for melodic
	 * rendering.
	 */
	public WesternChromatic toRootKey() { return toKey(rootKey, DEFAULT_ROOT_KEY, "rootKey"); }

	private static WesternChromatic toKey(String name, String fallback, String field) {
		String value = name == null || name.isBlank() ? fallback : name;
		try {
			// WesternChromatic spells its sharps with S; accept # as well
			return WesternChromatic.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('#', 'S'));
		} catch (IllegalArgumentException e) {
			// The message quotes the raw field value, so a blank entry that fell back to a default
			// shows as blank, not as the default.
			throw new PatternRequestException("'" + field + "' is '" + name
					+ "', which is not a key; use a note name with its octave, such as"
					+ " C3, FS2 (or F#2) or A4");
		}
	}

	/** A request to render a pattern with a scene's instrument. */
	public static PatternRenderRequest withInstrument(String pattern, String instrument) {
		return new PatternRenderRequest(pattern, instrument, null, null, null, null, null, null, null, null);
	}

	/** A request to render a pattern with library samples as its instrument. */
	public static PatternRenderRequest withSamples(String pattern, List<String> samples) {
		return new PatternRenderRequest(pattern, null, samples, null, null, null, null, null, null, null);
	}
}
