/*
 * The settings of a generative audio model kept for one category of sounds: what to generate
 * (text conditions, and the identifiers of the library sounds whose audio conditions it), whether
 * to make a loop (pattern) or a one shot, how long in measures, how far to depart from the
 * conditioning sounds (creativity), and the seed that fixes the composer's embedding space. It is
 * a plain bean, read from and written to the models JSON file.
 */
package org.galbenia.studio.generate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Generation settings of a category.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioModel {
	/** The number of dimensions of the space the conditioning position lies in. */
	public static final int DIM = 8;

	private String id;
	private String name;
	private long seed;
	private List<String> textConditions;
	private List<String> audioConditions;
	private boolean pattern;
	private double duration;
	private Double creativity;

	/** A model with a new identifier, a random seed, no conditions, one shot of one measure. */
	public AudioModel() {
		this.id = UUID.randomUUID().toString();
		this.seed = UUID.randomUUID().getMostSignificantBits();
		this.textConditions = new ArrayList<>();
		this.audioConditions = new ArrayList<>();
		this.duration = 1.0;
	}

	/** The identifier, shared with the category's choice. */
	public String getId() { return id; }
	/** Sets the identifier. */
	public void setId(String id) { this.id = id; }
	/** The name. */
	public String getName() { return name; }
	/** Sets the name. */
	public void setName(String name) { this.name = name; }
	/** The seed of the composer's embedding space. */
	public long getSeed() { return seed; }
	/** Sets the seed. */
	public void setSeed(long seed) { this.seed = seed; }
	/** The text prompts, or null. */
	public List<String> getTextConditions() { return textConditions; }
	/** Sets the text prompts. */
	public void setTextConditions(List<String> textConditions) { this.textConditions = textConditions; }
	/** The identifiers of the conditioning sounds, or null. */
	public List<String> getAudioConditions() { return audioConditions; }
	/** Sets the identifiers of the conditioning sounds. */
	public void setAudioConditions(List<String> audioConditions) { this.audioConditions = audioConditions; }
	/** True to generate loops, false for one shots. */
	public boolean isPattern() { return pattern; }
	/** Sets whether loops are generated. */
	public void setPattern(boolean pattern) { this.pattern = pattern; }
	/** The length of generated audio, in measures. */
	public double getDuration() { return duration; }
	/** Sets the length of generated audio, in measures. */
	public void setDuration(double duration) { this.duration = duration; }
	/** How far generation departs from the conditioning sounds (0 to 1), or null for the default. */
	public Double getCreativity() { return creativity; }
	/** Sets the creativity. */
	public void setCreativity(Double creativity) { this.creativity = creativity; }

	/** The number of dimensions of conditioning positions: {@link #DIM}. */
	@JsonIgnore
	public int getEmbedDimensions() { return DIM; }

	/** Adds a conditioning sound unless it is already there. */
	public void addAudioCondition(String identifier) {
		if (audioConditions == null) audioConditions = new ArrayList<>();
		if (identifier != null && !audioConditions.contains(identifier)) audioConditions.add(identifier);
	}

	/** Removes a conditioning sound. */
	public void removeAudioCondition(String identifier) {
		if (audioConditions != null) audioConditions.remove(identifier);
	}

	/** True when some text prompt is not blank. */
	public boolean hasTextCondition() {
		return textConditions != null && textConditions.stream().anyMatch(t -> t != null && !t.isBlank());
	}

	/** True when there is a text prompt or a conditioning sound. */
	public boolean hasAnyCondition() {
		return hasTextCondition() || (audioConditions != null && !audioConditions.isEmpty());
	}
}
