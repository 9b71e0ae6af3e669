/*
 * Turns pattern text into a renderable pattern and renders it to two channels. `parse` checks the
 * text and builds the instance, and the constructor fixes the measure count, either as requested
 * or fitted to the latest onset. `render` validates every element, gathers note descriptions and
 * warnings, refuses patterns longer than `MAX_SECONDS`, applies the tuning, then renders each
 * stereo channel into its own scratch collection. The scratch collection is copied out and then
 * destroyed. The raw element list is shared by saving, onset lookup and per-note rendering, and
 * the indexed wrappers carry validation, description, warnings and tuning.
 */
package com.galbenia.audio.mcp;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.IntStream;

import org.galbenia.audio.line.OutputLine;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.audio.tone.Scale;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternFeatures;
import org.galbenia.music.pattern.PatternText;

/**
 * A pattern written in the pattern text format, ready to render.
 *
 * <p>The measure count is either the one requested or the smallest that
 * fits the last note of the pattern.</p>
 */
public class ComposedPattern implements PatternFeatures {

	/** The longest pattern that can be rendered. */
	public static final int MAX_MEASURES = 64;

	/**
	 * The longest pattern that can be rendered, in seconds.
	 *
	 * <p>A pattern that would render longer is refused with a message saying
	 * so, rather than cut off mid-render.</p>
	 */
	public static final double MAX_SECONDS = 300.0;

	/**
	 * The elements exactly as parsed, in text order; this is what is saved and what is rendered
	 * note by note.
	 */
	private final List<PatternElement> elements;
	/**
	 * One wrapper per element, carrying its index in the pattern, used for validation,
	 * descriptions, warnings, tuning and the last onset.
	 */
	private final List<ComposedElement> composed;
	private final int measures;

	protected ComposedPattern(List<PatternElement> elements, Integer measures) {
		this.elements = elements;
		// This must be built before the measure count, because `measuresFor` reads the latest
		// onset through these wrappers.
		this.composed = IntStream.range(0, elements.size())
				.mapToObj(i -> new ComposedElement(i, elements.get(i)))
				.toList();
		// This can throw `PatternRequestException`, so a pattern whose measure count is out of
		// range is never constructed.
		this.measures = measuresFor(measures);
	}

	/** The measure count this pattern renders over. */
	public int getMeasures() { return measures; }

	/**
	 * Saves this pattern through the given sink, under the given name.
	 *
	 * <p>This saves the pattern exactly as its elements were written.</p>
	 */
	public String saveTo(PatternSaveSink sink, String name) {
		return sink.savePattern(name, elements);
	}

	/** The number of elements in this pattern. */
	public int getElementCount() { return elements.size(); }

	/**
	 * Renders this pattern to two channels and a note-by-note account of what
	 * was composed.
	 *
	 * @param melodic    {@code true} for a melodic instrument, {@code false}
	 *                   for percussion
	 * @param scale      the scale pitched notes are composed in
	 * @param bpm        the tempo, in beats per minute
	 * @param tuning     the tuning applied to every element
	 * @throws PatternRequestException when an element does not validate, or
	 *         the pattern would render longer than {@link #MAX_SECONDS}
	 */
	public RenderedPattern render(PatternInstrument instrument, boolean melodic,
								  Scale<?> scale, double bpm, KeyboardTuning tuning) {
		// All checks run before any audio work, so a bad element fails the call without allocating
		// buffers.
		instrument.checkPlayable();
		composed.forEach(e -> e.validate(melodic, measures));

		// Descriptions and warnings keep element order because both streams follow the `composed`
		// list.
		List<String> notes = composed.stream().map(e -> e.describe(instrument)).toList();
		List<String> warnings = composed.stream()
				.flatMap(e -> e.warnings(melodic).stream())
				.toList();

		// The number of seconds per measure is four beats of 60/bpm seconds each; for example, at
		// 120 bpm a measure lasts 2 seconds, so 16 measures last 32 seconds.
		double secondsPerMeasure = 240.0 / bpm;
		double seconds = measures * secondsPerMeasure;

		// For example, 64 measures at 40 bpm is 6 seconds per measure, or 384 seconds, which
		// exceeds 300 and is refused before tuning or rendering.
		if (seconds > MAX_SECONDS) {
			throw new PatternRequestException(measures + " measures at " + bpm
					+ " bpm last " + Math.round(seconds) + " seconds, longer than the "
					+ MAX_SECONDS + " second limit; render fewer measures or use a "
					+ "faster tempo");
		}

		// Tuning is applied only after the length check passes, so a refused pattern leaves its
		// elements untouched.
		composed.forEach(e -> e.setTuning(tuning));

		int sampleRate = OutputLine.sampleRate;
		// The total frame count is rounded once from the full length; for example, 32 seconds at a
		// rate of 44100 gives 1,411,200 frames.
		int frames = (int) Math.round(seconds * sampleRate);
		double[][] channels = new double[2][];

		// Each stereo channel is rendered independently and stored at its own index, so the result
		// array is ordered by `getIndex` rather than by declaration order.
		for (ChannelInfo.StereoChannel channel : ChannelInfo.StereoChannel.values()) {
			channels[channel.getIndex()] =
					renderChannel(instrument, melodic, scale, frames, secondsPerMeasure, channel);
		}

		return new RenderedPattern(channels, sampleRate, measures, bpm, melodic, notes, warnings);
	}

	private double[] renderChannel(PatternInstrument instrument, boolean melodic,
								   Scale<?> scale, int frames, double secondsPerMeasure,
								   ChannelInfo.StereoChannel channel) {
		// A fresh destination is made for every channel; the finally block destroys it even if
		// rendering throws.
		PackedCollection destination = new PackedCollection(new int[] { frames });

		try {
			// Frames per measure is kept as a double so positions are truncated once; for example,
			// 1,411,200 frames over 16 measures is 88,200 per measure, and position 2.5 maps to
			// frame 220,500.
			double framesPerMeasure = (double) frames / measures;

			AudioSceneContext context = new AudioSceneContext();
			context.setMeasures(measures);
			context.setFrames(frames);
			context.setFrameForPosition(pos -> (int) (pos * framesPerMeasure));
			context.setTimeForDuration(duration -> duration * secondsPerMeasure);
			context.setScaleForPosition(pos -> scale);
			// A single MAIN-voicing channel on the given stereo side, so each pass renders only
			// that side.
			context.setChannels(List.of(new ChannelInfo(0, ChannelInfo.Voicing.MAIN, channel)));
			context.setDestination(destination);

			// All elements are rendered into the context's destination; the instrument's audio
			// context receives the next-onset lookup for this pattern.
			renderPerNote(context, instrument.audioContext(channel, nextOnset()),
					elements, melodic, 0.0, 0, frames, null);
			// The samples are copied out before the finally block destroys the collection.
			return destination.toArray(0, frames);
		} finally {
			destination.destroy();
		}
	}

	/**
	 * The smallest note onset strictly after a given position, with the end of
	 * the pattern standing in when there is none.
	 *
	 * <p>Onsets are collected from every element of the pattern and are
	 * measured in measures.</p>
	 */
	private DoubleUnaryOperator nextOnset() {
		// All positions of all elements are gathered and sorted ascending, so the first one that
		// passes the filter below is the smallest later onset.
		double[] onsets = elements.stream()
				.flatMap(e -> e.getPositions().stream())
				.mapToDouble(Double::doubleValue)
				.sorted()
				.toArray();

		// Positions must be strictly greater than the given one; for example, with onsets 0, 1 and
		// 1.5 and 4 measures, position 1 yields 1.5, and position 1.5 yields 4.0.
		return position -> Arrays.stream(onsets)
				.filter(p -> p > position)
				.findFirst()
				.orElse((double) measures);
	}

	/**
	 * A requested count is only range-checked; without one, the count is fitted to the latest
	 * onset across all elements.
	 */
	private int measuresFor(Integer requested) {
		if (requested != null) {
			if (requested < 1 || requested > MAX_MEASURES) {
				throw new PatternRequestException("'measures' is " + requested
						+ "; it must be between 1 and " + MAX_MEASURES);
			}
			return requested;
		}

		// An empty wrapper list gives 0, which fits to one measure.
		double last = composed.stream().mapToDouble(ComposedElement::lastOnset).max().orElse(0.0);
		// The latest onset is floored and one is added; for example, 3.5 gives 4 measures, 4.0
		// gives 5 because that note starts the fifth measure, and any negative value is clamped to
		// 0 and gives 1.
		int fitted = (int) Math.floor(Math.max(0.0, last)) + 1;
		// The fitted count exceeds 64 exactly when the latest onset is at measure 64 or later.
		if (fitted > MAX_MEASURES) {
			throw new PatternRequestException("The last note plays at measure "
					+ last + ", but at most " + MAX_MEASURES
					+ " measures can be rendered at once");
		}
		return fitted;
	}

	/**
	 * Parses a pattern from its text.
	 *
	 * @param pattern  the pattern, in the same format as a pattern file
	 * @param measures the number of measures to render, or {@code null} to fit
	 *                 the pattern
	 * @throws PatternRequestException when the pattern is empty, does not parse,
	 *         or has no elements
	 */
	public static ComposedPattern parse(String pattern, Integer measures) {
		// Null and whitespace-only text are rejected before the parser sees them.
		if (pattern == null || pattern.isBlank()) {
			throw new PatternRequestException("The pattern is empty; send a "
					+ "'pattern { element { ... } }' block (call "
					+ "describe_pattern_format for the grammar)");
		}

		List<PatternElement> parsed;

		// Both parse failures and invalid-argument failures become `PatternRequestException`,
		// keeping the cause and adding a hint for the client.
		try {
			parsed = PatternText.parse(pattern);
		} catch (PatternText.ParseException e) {
			throw new PatternRequestException("The pattern does not parse: "
					+ e.getMessage() + ". Call describe_pattern_format for the grammar.", e);
		} catch (IllegalArgumentException e) {
			throw new PatternRequestException("The pattern is not valid: "
					+ e.getMessage(), e);
		}

		// Text can parse to zero elements; that case is refused here so that render never sees an
		// empty pattern.
		if (parsed.isEmpty()) {
			throw new PatternRequestException("The pattern has no elements, so "
					+ "there is nothing to render; add at least one 'element { ... }' block");
		}

		return new ComposedPattern(parsed, measures);
	}
}
