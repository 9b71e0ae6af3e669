/*
 * All the pattern layers of a scene and the note audio choices they draw sounds from. It adds
 * layers to channels, lists the sources of every choice, renders the layers of a channel and
 * gives their notes as MIDI events.
 */
package org.galbenia.music.pattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.midi.MidiNoteEvent;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSource;

/**
 * The pattern layers of a scene.
 */
public class PatternSystemManager {
	private final List<NoteAudioChoice> choices;
	private final List<PatternLayerManager> patterns;
	private double activityBias;

	/** A system with no choices and no layers. */
	public PatternSystemManager() {
		this(new ArrayList<>());
	}

	/**
	 * @param choices the choices, shared with the layers
	 */
	public PatternSystemManager(List<NoteAudioChoice> choices) {
		this.choices = choices;
		this.patterns = new ArrayList<>();
	}

	/** The choices. */
	public List<NoteAudioChoice> getChoices() { return choices; }

	/** The layers. */
	public List<PatternLayerManager> getPatterns() { return patterns; }

	/** The bias added to the choices' biases when layers generate elements. */
	public double getActivityBias() { return activityBias; }

	/** Sets the activity bias of every layer, present and future; generated layers generate again. */
	public void setActivityBias(double activityBias) {
		this.activityBias = activityBias;
		patterns.forEach(p -> {
			p.setActivityBias(activityBias);
			p.refresh();
		});
	}

	/** The sources of every choice. */
	public List<NoteAudioSource> getAllSources() {
		return choices.stream().flatMap(c -> c.getSources().stream()).collect(Collectors.toList());
	}

	/**
	 * Adds a layer to a channel.
	 *
	 * @param channel  the channel
	 * @param duration the length of the layer's pattern, in measures
	 * @param melodic  true to pitch notes by the scale
	 * @return the layer
	 */
	public PatternLayerManager addPattern(int channel, double duration, boolean melodic) {
		PatternLayerManager layer = new PatternLayerManager(choices, channel, duration, melodic);
		layer.setActivityBias(activityBias);
		patterns.add(layer);
		return layer;
	}

	/**
	 * Adds the notes of every layer of the context's channels, in a window of frames, into the
	 * context's destination.
	 *
	 * @param context    timing, scales, channels and the destination
	 * @param startFrame the first frame of the window
	 * @param frameCount the length of the window
	 */
	public void sum(AudioSceneContext context, int startFrame, int frameCount) {
		for (ChannelInfo channel : context.getChannels()) {
			for (PatternLayerManager layer : patterns) {
				if (layer.getChannel() != channel.getPatternChannel()) continue;
				layer.sum(context, channel.getVoicing(), channel.getAudioChannel(), startFrame, frameCount);
			}
		}
	}

	/**
	 * The notes of the chosen layers as MIDI events sorted by tick, each on the MIDI channel of
	 * its pattern channel.
	 *
	 * @param context  gives times and scales
	 * @param offset   added to every tick
	 * @param duration the measures to include
	 * @param include  picks the layers
	 */
	public List<MidiNoteEvent> toMidiEvents(AudioSceneContext context, long offset, double duration,
											Predicate<PatternLayerManager> include) {
		long end = Math.round(context.getTimeForDuration().applyAsDouble(duration) * PatternElement.MIDI_TICKS_PER_SECOND);
		List<MidiNoteEvent> events = new ArrayList<>();
		for (PatternLayerManager layer : patterns) {
			if (!include.test(layer)) continue;
			for (MidiNoteEvent e : layer.toMidiEvents(context)) {
				if (e.getTick() >= end) continue;
				events.add(MidiNoteEvent.note(e.getTick() + offset, e.getTrack(), layer.getChannel() & 0x0F,
						e.getPitch(), e.getVelocity(), e.getDurationTicks()));
			}
		}
		events.sort(Comparator.comparingLong(MidiNoteEvent::getTick));
		return events;
	}
}
