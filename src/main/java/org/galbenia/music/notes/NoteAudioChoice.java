/*
 * A named set of sounds a pattern channel draws its notes from, with the settings that shape the
 * patterns made for it: the channels it serves, whether it is melodic, the scale range and depth
 * of traversal, and a seed. Its valid pattern notes are the sounds of all its sources.
 */
package org.galbenia.music.notes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.galbenia.audio.tone.KeyboardTuning;

/**
 * A choice of sounds for pattern notes.
 */
public class NoteAudioChoice {
	private String id;
	private String name;
	private List<Integer> channels;
	private List<NoteAudioSource> sources;
	private boolean melodic;
	private double minScale, maxScale;
	private int maxScaleTraversalDepth;
	private double bias;
	private boolean seed;

	/** An unnamed choice. */
	public NoteAudioChoice() {
		this(null);
	}

	/**
	 * @param name the name
	 */
	public NoteAudioChoice(String name) {
		this.id = UUID.randomUUID().toString();
		this.name = name;
		this.channels = new ArrayList<>();
		this.sources = new ArrayList<>();
		this.minScale = 0.0;
		this.maxScale = 1.0;
		this.maxScaleTraversalDepth = 1;
	}

	/** The identifier. */
	public String getId() { return id; }
	/** Sets the identifier. */
	public void setId(String id) { this.id = id; }
	/** The name. */
	public String getName() { return name; }
	/** Sets the name. */
	public void setName(String name) { this.name = name; }
	/** The pattern channels the choice serves. */
	public List<Integer> getChannels() { return channels; }
	/** Sets the pattern channels. */
	public void setChannels(List<Integer> channels) { this.channels = channels; }
	/** The sources of sounds. */
	public List<NoteAudioSource> getSources() { return sources; }
	/** Sets the sources. */
	public void setSources(List<NoteAudioSource> sources) { this.sources = sources; }
	/** True when notes take their pitch from the scale. */
	public boolean isMelodic() { return melodic; }
	/** Sets whether notes take their pitch from the scale. */
	public void setMelodic(boolean melodic) { this.melodic = melodic; }
	/** The smallest layer scale. */
	public double getMinScale() { return minScale; }
	/** Sets the smallest layer scale. */
	public void setMinScale(double minScale) { this.minScale = minScale; }
	/** The largest layer scale. */
	public double getMaxScale() { return maxScale; }
	/** Sets the largest layer scale. */
	public void setMaxScale(double maxScale) { this.maxScale = maxScale; }
	/** The most scale positions an element may hold. */
	public int getMaxScaleTraversalDepth() { return maxScaleTraversalDepth; }
	/** Sets the most scale positions an element may hold. */
	public void setMaxScaleTraversalDepth(int depth) { this.maxScaleTraversalDepth = depth; }
	/** Bias of the density of generated patterns. */
	public double getBias() { return bias; }
	/** Sets the bias. */
	public void setBias(double bias) { this.bias = bias; }
	/** True when this choice seeds the patterns generated for its channels. */
	public boolean isSeed() { return seed; }
	/** Sets whether this choice seeds generated patterns. */
	public void setSeed(boolean seed) { this.seed = seed; }

	/** Sets the tuning of every source. */
	public void setTuning(KeyboardTuning tuning) {
		sources.stream().filter(Objects::nonNull).forEach(s -> s.setTuning(tuning));
	}

	/** True when one of the sources plays the file at the path. */
	public boolean checkResourceUsed(String path) {
		return sources.stream().anyMatch(s -> s != null && s.checkResourceUsed(path));
	}

	/** Every sound of the choice: those of all sources, in source order. */
	@JsonIgnore
	public List<PatternNoteAudio> getAllNotes() {
		return getValidPatternNotes();
	}

	/** The sounds of all sources, in source order. */
	@JsonIgnore
	public List<PatternNoteAudio> getValidPatternNotes() {
		List<PatternNoteAudio> notes = new ArrayList<>();
		for (NoteAudioSource source : sources) {
			if (source == null) continue;
			List<PatternNoteAudio> n = source.getPatternNotes();
			if (n != null) n.stream().filter(Objects::nonNull).forEach(notes::add);
		}
		return notes;
	}
}
