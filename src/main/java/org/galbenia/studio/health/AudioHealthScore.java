/*
 * The rating given to one rendered arrangement: a score between 0 and 1, the seconds of audio that
 * were judged healthy, the rendered mix and its stems, the files and identifiers the rating keeps
 * on disk, and the milliseconds the render took. It is a plain bean so that a saved population
 * (networks.xml) keeps the scores of its networks.
 */
package org.galbenia.studio.health;

import java.util.ArrayList;
import java.util.List;

/**
 * The health of one rendered arrangement.
 */
public class AudioHealthScore {
	private double score;
	private double duration;
	private String output;
	private List<String> stems;
	private List<String> identifiers;
	private long generationTime;

	/** An empty score, for bean readers. */
	public AudioHealthScore() { }

	/**
	 * @param score          the rating, from 0 (unusable) to 1 (healthy for the whole length)
	 * @param duration       the seconds of audio judged healthy
	 * @param output         the rendered mix (WAV path), or null
	 * @param stems          the rendered stems (WAV paths), or null
	 * @param identifiers    identifiers of the files kept beside the output, or null
	 * @param generationTime milliseconds the render took
	 */
	public AudioHealthScore(double score, double duration, String output, List<String> stems,
							List<String> identifiers, long generationTime) {
		this.score = score;
		this.duration = duration;
		this.output = output;
		this.stems = stems;
		this.identifiers = identifiers;
		this.generationTime = generationTime;
	}

	/** The rating, from 0 to 1. */
	public double getScore() { return score; }
	/** Sets the rating. */
	public void setScore(double score) { this.score = score; }

	/** The seconds of audio judged healthy. */
	public double getDuration() { return duration; }
	/** Sets the healthy seconds. */
	public void setDuration(double duration) { this.duration = duration; }

	/** The rendered mix, or null. */
	public String getOutput() { return output; }
	/** Sets the rendered mix. */
	public void setOutput(String output) { this.output = output; }

	/** The rendered stems, or null. */
	public List<String> getStems() { return stems; }
	/** Sets the rendered stems. */
	public void setStems(List<String> stems) { this.stems = stems; }

	/** Identifiers of files kept beside the output (file names start with them), or null. */
	public List<String> getIdentifiers() { return identifiers; }
	/** Sets the identifiers. */
	public void setIdentifiers(List<String> identifiers) { this.identifiers = identifiers; }

	/** Milliseconds the render took. */
	public long getGenerationTime() { return generationTime; }
	/** Sets the milliseconds the render took. */
	public void setGenerationTime(long generationTime) { this.generationTime = generationTime; }

	/** The files this score refers to: the output, then the stems; nulls are left out. */
	public List<String> getFiles() {
		List<String> files = new ArrayList<>();
		if (output != null) files.add(output);
		if (stems != null) stems.stream().filter(s -> s != null).forEach(files::add);
		return files;
	}
}
