/*
 * The pattern of one layer of a channel: the elements it plays over its duration (in measures),
 * which repeat through the scene. Elements are either set explicitly, together with the choice
 * whose sounds they select from, or generated from a seed (which a scene derives from its genome):
 * generated layer L divides the duration into 2^L slots, no finer than the smallest layer scale,
 * and each slot holds an element with a chance of 0.5 + 0.5 * bias of the choice; an element picks
 * a sound choice value, and 1 to scaleTraversalDepth scale positions traversed by the layer's
 * strategy; the pattern activity bias of the system is added to the choice's bias. Generated
 * elements are kept until invalidateCaches is called (or the seed or settings are refreshed), and
 * are generated again on the next render. The layer renders its elements by repeating its duration
 * across the scene's measures.
 */
package org.galbenia.music.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioContext;

/**
 * One layer of the patterns of a channel.
 */
public class PatternLayerManager implements PatternFeatures {
	private final List<NoteAudioChoice> allChoices;
	private int channel;
	private double duration;
	private boolean melodic;
	private ScaleTraversalStrategy scaleTraversalStrategy;
	private int scaleTraversalDepth;
	private int layerCount;
	private double minLayerScale;
	private NoteAudioChoice elementChoice;
	private final List<PatternElement> elements;
	private boolean explicit;
	private long seed;
	private double activityBias;
	private long generatedVersion = -1;

	/** Bumped by {@link #invalidateCaches()}; layers generated under an older value generate again. */
	private static volatile long cacheVersion;

	/** Makes every generated layer generate its elements again before it next renders. */
	public static void invalidateCaches() {
		cacheVersion++;
	}

	/**
	 * @param choices  the choices of the scene; those serving the channel supply the sounds
	 * @param channel  the channel
	 * @param duration the length of the pattern, in measures
	 * @param melodic  true to pitch notes by the scale
	 */
	public PatternLayerManager(List<NoteAudioChoice> choices, int channel, double duration, boolean melodic) {
		this.allChoices = choices;
		this.channel = channel;
		this.duration = duration;
		this.melodic = melodic;
		this.scaleTraversalStrategy = ScaleTraversalStrategy.CHORD;
		this.scaleTraversalDepth = 1;
		this.layerCount = 1;
		this.minLayerScale = 0.0625;
		this.elements = new ArrayList<>();
	}

	/** The channel. */
	public int getChannel() { return channel; }
	/** Sets the channel. */
	public void setChannel(int channel) { this.channel = channel; }
	/** The length of the pattern, in measures. */
	public double getDuration() { return duration; }
	/** Sets the length of the pattern. */
	public void setDuration(double duration) { this.duration = duration; }
	/** True when notes are pitched by the scale. */
	public boolean isMelodic() { return melodic; }
	/** Sets whether notes are pitched by the scale. */
	public void setMelodic(boolean melodic) { this.melodic = melodic; }
	/** The scale traversal of generated elements. */
	public ScaleTraversalStrategy getScaleTraversalStrategy() { return scaleTraversalStrategy; }
	/** Sets the scale traversal of generated elements. */
	public void setScaleTraversalStrategy(ScaleTraversalStrategy s) { this.scaleTraversalStrategy = s; }
	/** The most scale positions of a generated element. */
	public int getScaleTraversalDepth() { return scaleTraversalDepth; }
	/** Sets the most scale positions of a generated element. */
	public void setScaleTraversalDepth(int depth) { this.scaleTraversalDepth = depth; }
	/** The number of generated layers. */
	public int getLayerCount() { return layerCount; }
	/** Sets the number of generated layers. */
	public void setLayerCount(int layerCount) { this.layerCount = layerCount; }
	/** The smallest scale of a generated layer, in measures. */
	public double getMinLayerScale() { return minLayerScale; }
	/** Sets the smallest scale of a generated layer. */
	public void setMinLayerScale(double minLayerScale) { this.minLayerScale = minLayerScale; }

	/** The choices serving this layer's channel. */
	public Stream<NoteAudioChoice> choices() {
		return allChoices.stream().filter(c -> c.getChannels() == null || c.getChannels().isEmpty()
				|| c.getChannels().contains(channel));
	}

	/** The choice the elements' sounds come from: the one set with them, else the first serving the channel. */
	public NoteAudioChoice getElementChoice() {
		return elementChoice != null ? elementChoice : choices().findFirst().orElse(null);
	}

	/**
	 * Replaces the elements.
	 *
	 * @param choice   the choice whose sounds they select from, or null for the channel's first
	 * @param elements the elements, positions within the pattern's duration
	 */
	public void setExplicitElements(NoteAudioChoice choice, List<PatternElement> elements) {
		this.explicit = true;
		this.elementChoice = choice;
		this.elements.clear();
		this.elements.addAll(elements);
	}

	/** True when the elements were set explicitly rather than generated. */
	public boolean isExplicit() { return explicit; }

	/** Removes every element; the layer stays empty until elements are set or a seed is assigned. */
	public void clear() {
		elements.clear();
		elementChoice = null;
		explicit = true;
	}

	/** The bias added to each choice's bias when generating. */
	public double getActivityBias() { return activityBias; }

	/** Sets the bias added to each choice's bias when generating. */
	public void setActivityBias(double activityBias) { this.activityBias = activityBias; }

	/** The seed of generated elements. */
	public long getSeed() { return seed; }

	/**
	 * Sets the seed of generated elements and generates them, replacing explicit elements.
	 *
	 * @param seed the seed
	 */
	public void assignSeed(long seed) {
		this.seed = seed;
		this.explicit = false;
		this.elementChoice = null;
		refresh();
	}

	/** Generates the elements again from the seed and settings; explicit elements are kept as they are. */
	public void refresh() {
		if (explicit) return;
		elements.clear();
		generatedVersion = cacheVersion;

		java.util.Random random = new java.util.Random(seed);
		NoteAudioChoice choice = getElementChoice();
		double bias = (choice == null ? 0.0 : choice.getBias()) + activityBias;
		double density = Math.max(0.0, Math.min(1.0, 0.5 + 0.5 * bias));
		for (int layer = 0; layer < layerCount; layer++) {
			int slots = 1 << Math.min(layer, 16);
			double step = duration / slots;
			if (layer > 0 && step < minLayerScale) break;

			for (int j = 0; j < slots; j++) {
				double chance = random.nextDouble();
				double selection = random.nextDouble();
				int depth = 1 + random.nextInt(Math.max(1, scaleTraversalDepth));
				List<Double> positions = new ArrayList<>();
				for (int d = 0; d < depth; d++) positions.add(random.nextDouble());
				if (chance >= density) continue;

				PatternElement e = new PatternElement(
						new org.galbenia.music.notes.PatternNote(List.of(new org.galbenia.music.notes.PatternNoteAudioChoice(selection))),
						null, j * step);
				e.setScaleTraversalStrategy(scaleTraversalStrategy);
				e.setScalePosition(positions);
				if (scaleTraversalStrategy == ScaleTraversalStrategy.SEQUENCE) {
					e.setRepeatCount(depth);
					e.setRepeatDuration(step / depth);
				}
				elements.add(e);
			}
		}
	}

	/** True when the layer has no element. */
	public boolean hasEmptyPattern() { return elements.isEmpty(); }

	/** The elements positioned in [start, end), in measures within the pattern. */
	public List<PatternElement> getAllElements(double start, double end) {
		return elements.stream().filter(e -> e.getPosition() >= start && e.getPosition() < end)
				.collect(Collectors.toList());
	}

	/** The offsets, in measures, at which the pattern repeats within the context's measures. */
	private List<Double> repetitions(AudioSceneContext context) {
		List<Double> offsets = new ArrayList<>();
		if (duration <= 0) return offsets;
		for (int k = 0; k * duration < context.getMeasures(); k++) offsets.add(k * duration);
		return offsets;
	}

	/** The start of the next note after a position, across the repetitions; or the scene's end. */
	private DoubleUnaryOperator nextNote(AudioSceneContext context) {
		double[] onsets = repetitions(context).stream()
				.flatMap(o -> elements.stream().flatMap(e -> e.getPositions().stream()).map(p -> p + o))
				.mapToDouble(Double::doubleValue).sorted().toArray();
		return position -> {
			for (double o : onsets) if (o > position) return o;
			return context.getMeasures();
		};
	}

	/**
	 * Adds this layer's notes, for one voicing and stereo side, in a window of frames into the
	 * context's destination. Nothing is added when no choice supplies sounds.
	 *
	 * @param context    timing, scales and the destination
	 * @param voicing    the voicing
	 * @param side       the stereo side
	 * @param startFrame the first frame of the window
	 * @param frameCount the length of the window
	 */
	public void sum(AudioSceneContext context, ChannelInfo.Voicing voicing, ChannelInfo.StereoChannel side,
					int startFrame, int frameCount) {
		if (!explicit && generatedVersion != cacheVersion) refresh();
		NoteAudioChoice choice = getElementChoice();
		if (choice == null || elements.isEmpty()) return;

		NoteAudioContext audioContext = new NoteAudioContext(voicing, side,
				choice.getValidPatternNotes(), nextNote(context));
		for (double offset : repetitions(context)) {
			renderPerNote(context, audioContext, elements, melodic, offset, startFrame, frameCount, null);
		}
	}

	/** The notes of the layer across the context's measures, as MIDI events on channel 0. */
	public List<MidiNoteEvent> toMidiEvents(AudioSceneContext context) {
		List<MidiNoteEvent> events = new ArrayList<>();
		for (double offset : repetitions(context)) {
			for (PatternElement e : elements) events.addAll(e.toMidiEvents(context, melodic, offset, 0));
		}
		return events;
	}
}
