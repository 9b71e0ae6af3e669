package com.galbenia.audio.pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.protobuf.InvalidProtocolBufferException;

import io.galbenia.relation.Tree;

import java.beans.Transient;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.api.Audio;
import org.galbenia.io.Console;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.music.pattern.PatternSystemManager;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.studio.persistence.PatternElementPersistence;

/**
 * A tree node that represents a generated audio sample associated with a {@link PatternLayerManager}.
 *
 * <p>{@code GeneratedPattern} implements {@link Tree} so that generated audio files can carry
 * child nodes (e.g. further variations or stems derived from the same source). It serializes to
 * and from {@link GeneratedPatternData} (Protobuf) where Java object serialization is not
 * available.</p>
 *
 * <p>Metadata fields (channel name, BPM, measures, duration) are stored on the node so that
 * they can be persisted independently of the originating pattern.</p>
 *
 * @see PatternLayerManager
 * @see GeneratedPatternData
 */
public class GeneratedPattern extends GenomicTimeseries implements Tree<GeneratedPattern> {
	private static final Console console = Console.root().child();

	private String path;

	private String channelName;

	private double bpm;

	private double measures;

	private double duration;

	private long generationTime;

	private List<Integer> channels;

	private Audio.PatternData patternData;

	/**
	 * The children list is published through a volatile reference and is only ever
	 * replaced wholesale with a fresh list, so readers can take a child set without
	 * locking the node.
	 */
	private volatile List<GeneratedPattern> children;

	public GeneratedPattern() { }

	public GeneratedPattern(String path, String channelName, double bpm, double measures, double duration) {
		this.path = path;
		this.channelName = channelName;
		this.bpm = bpm;
		this.measures = measures;
		this.duration = duration;
	}

	/**
	 * Deserializes a {@code GeneratedPattern} from its Protobuf representation.
	 */
	public GeneratedPattern(GeneratedPatternData data) throws InvalidProtocolBufferException {
		// Unset protobuf strings read back as "", so an empty string maps to null. This matches
		// toData, which skips null fields.
		this.path = data.getAudioFile().isEmpty() ? null : data.getAudioFile();
		this.channelName = data.getChannelName().isEmpty() ? null : data.getChannelName();
		this.bpm = data.getBpm();
		this.measures = data.getMeasures();
		this.duration = data.getDuration();
		this.generationTime = data.getGenerationTime();

		// An empty channel list leaves channels null, so a non-null empty list comes back as null
		// after a round trip.
		if (!data.getChannelsList().isEmpty()) {
			setChannels(data.getChannelsList());
		}

		// An empty parameter list leaves the genome unset.
		List<Double> genome = data.getGenomeParametersList();
		setGenomeParameters(genome.isEmpty() ? null : genome);
		// Protobuf returns a default instance for an unset message field, not null. After
		// decoding, hasPattern is therefore true even when no pattern was stored.
		this.patternData = data.getPattern();

		List<GeneratedPattern> decoded = new ArrayList<>();
		for (GeneratedPatternData child : data.getChildrenList()) {
			// Decoding recurses once per tree level.
			decoded.add(new GeneratedPattern(child));
		}
		// An empty child list is stored as null by setChildren.
		setChildren(decoded);
	}

	/**
	 * Serializes this {@code GeneratedPattern} to its Protobuf representation.
	 *
	 * @return the equivalent {@link GeneratedPatternData} message
	 */
	public GeneratedPatternData toData() {
		GeneratedPatternData.Builder data = GeneratedPatternData.newBuilder()
				.setBpm(bpm)
				.setMeasures(measures)
				.setDuration(duration)
				.setGenerationTime(generationTime);

		if (path != null) data.setAudioFile(path);
		if (channelName != null) data.setChannelName(channelName);
		if (channels != null) data.addAllChannels(channels);
		if (getGenomeParameters() != null) data.addAllGenomeParameters(getGenomeParameters());
		if (patternData != null) data.setPattern(patternData);

		// getChildren never returns null, so a leaf adds no children.
		getChildren().forEach(c -> data.addChildren(c.toData()));

		return data.build();
	}

	@Override
	public String getKey() {
		// Without a path there is no file, and the key is null.
		File file = getFile();
		return file == null ? null : file.getAbsolutePath();
	}

	@JsonIgnore
	public File getFile() {
		return path == null ? null : new File(path);
	}

	public boolean hasFile() {
		return path != null;
	}

	@Override
	public boolean isEmpty() {
		return !hasFile();
	}

	@Override
	public String getWavFile() { return path; }

	public void setWavFile(String path) { this.path = path; }

	public String getChannelName() { return channelName; }

	public void setChannelName(String channelName) { this.channelName = channelName; }

	public double getBpm() { return bpm; }

	public void setBpm(double bpm) { this.bpm = bpm; }

	public double getMeasures() { return measures; }

	public void setMeasures(double measures) { this.measures = measures; }

	public double getDuration() { return duration; }

	public void setDuration(double duration) { this.duration = duration; }

	public long getGenerationTime() { return generationTime; }

	public void setGenerationTime(long generationTime) { this.generationTime = generationTime; }

	public List<Integer> getChannels() { return channels; }

	public void setChannels(List<Integer> channels) {
		// Copies the argument so later caller changes do not leak in. A null argument throws from
		// addAll.
		this.channels = new ArrayList<>();
		this.channels.addAll(channels);
	}

	@JsonIgnore
	@Transient
	public Audio.PatternData getPatternData() { return patternData; }

	public void setPatternData(Audio.PatternData patternData) { this.patternData = patternData; }

	public boolean hasPattern() { return patternData != null; }

	public boolean hasEmptyPattern() { return patternData != null && patternData.getElementsCount() == 0; }

	@JsonIgnore
	@Transient
	public List<PatternElement> getPatternElements() {
		// Without pattern data, each call returns a fresh empty list.
		return patternData == null ? new ArrayList<>() : PatternElementPersistence.fromPatternData(patternData);
	}

	/** Collects the source elements of this node's channels from the current arrangement. */
	public List<PatternElement> sourceElements(PatternSystemManager patterns) {
		if (channels == null) return new ArrayList<>();

		// Each matching pattern contributes all of its elements from 0 to its full duration. The
		// result is an unmodifiable list.
		return patterns.getPatterns().stream()
				.filter(p -> channels.contains(p.getChannel()))
				.flatMap(p -> p.getAllElements(0.0, p.getDuration()).stream())
				.toList();
	}

	/**
	 * Snapshots the arrangement this node came from as protocol buffer data, so the
	 * structure survives a save and can be loaded back. A recording that cannot be
	 * expressed in the pattern format keeps its audio; it is persisted without
	 * pattern data.
	 *
	 * @param patterns the current arrangement
	 * @return true when the structure was captured
	 */
	public boolean capturePattern(PatternSystemManager patterns) {
		try {
			// On success, this replaces any previously captured pattern data.
			patternData = PatternElementPersistence.toPatternData(sourceElements(patterns));
			return true;
		} catch (IllegalArgumentException e) {
			console.warn("Generated pattern " + path +
					" cannot be stored in the pattern format; saving it without its elements", e);
			// The old data is cleared on failure, so a stale structure is never saved next to the
			// new audio.
			patternData = null;
			return false;
		}
	}

	public synchronized void addChild(GeneratedPattern pattern) {
		// Copy-on-write: the list is built off to the side and then published in one volatile
		// write. Synchronization keeps concurrent adds from losing each other.
		List<GeneratedPattern> next = children == null ? new ArrayList<>() : new ArrayList<>(children);
		next.add(pattern);
		children = next;
	}

	public synchronized boolean removeChild(GeneratedPattern pattern) {
		if (children == null) return false;

		List<GeneratedPattern> next = new ArrayList<>(children);
		boolean removed = next.remove(pattern);
		// An emptied list becomes null, the same state as never having had children.
		children = next.isEmpty() ? null : next;
		return removed;
	}

	@Override
	public List<GeneratedPattern> getChildren() {
		List<GeneratedPattern> snapshot = children;
		// When children exist this is the published list itself. Callers must not modify it, or
		// they bypass copy-on-write.
		return snapshot == null ? new ArrayList<>() : snapshot;
	}

	public void setChildren(List<GeneratedPattern> children) {
		// Copies the argument so the caller's list is never published. Null and empty both store
		// null.
		this.children = children == null || children.isEmpty()
				? null : new ArrayList<>(children);
	}

	public void delete() {
		// Children are deleted first and always, even when this node has no file of its own.
		getChildren().forEach(GeneratedPattern::delete);

		if (!hasFile()) return;

		try {
			getFile().delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes this node's children from the tree. The file is left in place.
	 */
	public synchronized void clear() {
		// The children's files stay on disk; only the references are dropped.
		children = null;
	}
}
