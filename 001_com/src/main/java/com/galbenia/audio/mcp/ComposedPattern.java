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
 * A pattern request being rendered: the elements declared in the request's
 * text and the number of measures that will be rendered.
 *
 * <p>The request's text is a {@link PatternText pattern} and is rendered
 * through {@link PatternFeatures#renderPerNote}. Each note onset is rendered
 * over the distance to the next note onset anywhere in the pattern.</p>
 */
public class ComposedPattern implements PatternFeatures {
	/**
	 * The most measures a single request can render.
	 */
	public static final int MAX_MEASURES = 64;

	/**
	 * The longest single render, in seconds.
	 */
	public static final double MAX_SECONDS = 300.0;

	/**
	 * These are the same element objects that composed wraps, in the same order. They are handed
	 * to renderPerNote unchanged.
	 */
	private final List<PatternElement> elements;
	private final List<ComposedElement> composed;
	private final int measures;

	/**
	 * @param measures the requested measure count, or null to fit it to the
	 *                 last element
	 */
	protected ComposedPattern(List<PatternElement> elements, Integer measures) {
		this.elements = elements;
		this.composed = IntStream.range(0, elements.size())
				.mapToObj(i -> new ComposedElement(i, elements.get(i)))
				.toList();
		// This must follow the assignment of composed, because fitting reads each element's
		// lastOnset.
		this.measures = measuresFor(measures);
	}

	/**
	 * The number of measures that will be rendered.
	 */
	public int getMeasures() { return measures; }

	/**
	 * Renders the pattern to both stereo channels.
	 *
	 * @param instrument the resolved instrument
	 * @param melodic true for a melodic request
	 * @param scale the scale used at every position
	 * @param bpm the tempo
	 * @param tuning the tuning applied to each note
	 * @throws PatternRequestException if the request cannot be rendered
	 */
	public RenderedPattern render(PatternInstrument instrument, boolean melodic,
								  Scale<?> scale, double bpm, KeyboardTuning tuning) {
		instrument.checkPlayable();
		// Validation runs before describe and warnings, which resolve a sound for every choice.
		composed.forEach(e -> e.validate(melodic, measures));

		List<String> notes = composed.stream()
				.map(e -> e.describe(instrument))
				.toList();
		List<String> warnings = composed.stream()
				.flatMap(e -> e.warnings(melodic).stream())
				.toList();

		// A measure is four beats of 60/bpm seconds. At 120 bpm that is 2.0 seconds, so 64
		// measures last 128 seconds.
		double secondsPerMeasure = 240.0 / bpm;
		double seconds = measures * secondsPerMeasure;
		// Example: 64 measures at 40 bpm last 384 seconds and are refused. A bpm of 0 gives
		// infinity and is also refused.
		if (seconds > MAX_SECONDS) {
			throw new PatternRequestException(measures + " measures at " + bpm +
					" bpm last " + Math.round(seconds) + " seconds, longer than the " +
					MAX_SECONDS + " second limit; render fewer measures or use a faster tempo");
		}

		// Tuning changes the notes themselves, so it is applied only after every check has passed.
		composed.forEach(e -> e.setTuning(tuning));

		int sampleRate = OutputLine.sampleRate;
		// Example: 8 measures at 120 bpm last 16 seconds, which is 705600 frames at 44100 Hz.
		int frames = (int) Math.round(seconds * sampleRate);

		// Indexed by StereoChannel.getIndex(), which assumes exactly two channels.
		double[][] channels = new double[2][];
		for (ChannelInfo.StereoChannel channel : ChannelInfo.StereoChannel.values()) {
			channels[channel.getIndex()] =
					renderChannel(instrument, melodic, scale, frames, secondsPerMeasure, channel);
		}

		return new RenderedPattern(channels, sampleRate, measures, bpm, melodic, notes, warnings);
	}

	/**
	 * Renders the whole length of a single stereo channel.
	 */
	private double[] renderChannel(PatternInstrument instrument, boolean melodic,
								   Scale<?> scale, int frames, double secondsPerMeasure,
								   ChannelInfo.StereoChannel channel) {
		// The samples are read out with toArray before the finally block destroys the buffer, even
		// when rendering throws.
		PackedCollection destination = new PackedCollection(frames);
		try {
			// The pattern's notes are laid across the whole rendered length,
			// so the measure grid is mapped to frames linearly.
			double framesPerMeasure = (double) frames / measures;

			AudioSceneContext context = new AudioSceneContext();
			context.setMeasures(measures);
			context.setFrames(frames);
			// Truncates to a whole frame. With 705600 frames over 8 measures, position 1.5 maps to
			// frame 132300.
			context.setFrameForPosition(pos -> (int) (pos * framesPerMeasure));
			// Durations are in measures and are converted to seconds.
			context.setTimeForDuration(duration -> duration * secondsPerMeasure);
			context.setScaleForPosition(pos -> scale);
			context.setChannels(List.of(new ChannelInfo(0, ChannelInfo.Voicing.MAIN, channel)));
			context.setDestination(destination);

			renderPerNote(context, instrument.audioContext(channel, nextOnset()),
					elements, melodic, 0.0, 0, frames, null);

			return destination.toArray(0, frames);
		} finally {
			destination.destroy();
		}
	}

	/**
	 * A note sustains until the next note onset anywhere in the pattern; the
	 * last note rings to the end of the render.
	 */
	private DoubleUnaryOperator nextOnset() {
		double[] onsets = elements.stream()
				.flatMap(e -> e.getPositions().stream())
				.mapToDouble(Double::doubleValue)
				.sorted()
				.toArray();
		// The comparison is strict, so notes sharing an onset sustain to the next distinct one.
		// Duplicate onsets are harmless.
		return position -> Arrays.stream(onsets)
				.filter(p -> p > position)
				.findFirst()
				.orElse(measures);
	}

	/**
	 * With explicit measures the request is rendered across them as given;
	 * without them, the count fitted to the last element.
	 */
	private int measuresFor(Integer requested) {
		if (requested != null) {
			// An explicit count is range-checked even when the elements would fit.
			if (requested < 1 || requested > MAX_MEASURES) {
				throw new PatternRequestException("'measures' is " + requested +
						"; it must be between 1 and " + MAX_MEASURES);
			}

			return requested;
		}

		// Gives 0.0 for no elements, but parse already refuses an empty pattern.
		double last = composed.stream()
				.mapToDouble(ComposedElement::lastOnset)
				.max()
				.orElse(0.0);

		// A note must start before the end. Last onset 3.5 gives 4 measures; exactly 4.0 gives 5.
		int fitted = (int) Math.floor(Math.max(0.0, last)) + 1;
		if (fitted > MAX_MEASURES) {
			throw new PatternRequestException("The last note plays at measure " + last +
					", but at most " + MAX_MEASURES + " measures can be rendered at once");
		}

		return fitted;
	}

	/**
	 * Parses a {@link PatternText request text} into a renderable pattern.
	 */
	public static ComposedPattern parse(String text, Integer measures) {
		// Checked before parsing so the message can point the client to describe_pattern_format.
		if (text == null || text.isBlank()) {
			throw new PatternRequestException("The pattern is empty; send a 'pattern { element { ... } }' " +
					"block (call describe_pattern_format for the grammar)");
		}

		List<PatternElement> parsed;
		try {
			parsed = PatternText.parse(text);
		} catch (PatternText.ParseException e) {
			throw new PatternRequestException("The pattern does not parse: " + e.getMessage() +
					". Call describe_pattern_format for the grammar.", e);
		} catch (IllegalArgumentException e) {
			throw new PatternRequestException("The pattern is not valid: " + e.getMessage(), e);
		}

		if (parsed.isEmpty()) {
			throw new PatternRequestException("The pattern has no elements, so there is nothing " +
					"to render; add at least one 'element { ... }' block");
		}

		return new ComposedPattern(parsed, measures);
	}
}
