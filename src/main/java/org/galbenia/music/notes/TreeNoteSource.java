/*
 * A note source over a folder tree of the library: every sample below the tree that passes all
 * of the source's filters (by name or by path) becomes one note, played from the source's root
 * key. The samples are looked up each time the notes are asked for, so files added to the
 * library join the source. A sample can be offered forwards, backwards or both, and, when the
 * tempo it was recorded at is known, cut into pieces of a number of beats, each its own note.
 */
package org.galbenia.music.notes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.galbenia.audio.data.DelegateWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.FileWaveDataProviderTree;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.tone.KeyPosition;

/**
 * A {@link NoteAudioSource} of the samples of a tree that pass its filters.
 */
public class TreeNoteSource extends NoteAudioSourceBase {
	private FileWaveDataProviderTree<?> tree;
	private final List<FileWaveDataProviderFilter> filters = new ArrayList<>();
	private KeyPosition<?> root;
	private boolean forwardPlayback = true;
	private boolean reversePlayback;
	private Double splitDurationBeats;
	private Double bpm;

	/** A source without a tree, which has no notes until one is set. */
	public TreeNoteSource() { }

	/**
	 * @param tree the tree of samples
	 */
	public TreeNoteSource(FileWaveDataProviderTree<?> tree) {
		this.tree = tree;
	}

	/** The tree of samples, or null. */
	@JsonIgnore
	public FileWaveDataProviderTree<?> getTree() { return tree; }

	/** Sets the tree of samples. */
	public void setTree(FileWaveDataProviderTree<?> tree) { this.tree = tree; }

	/** The filters a sample must all pass; a source without filters takes every sample. */
	public List<FileWaveDataProviderFilter> getFilters() { return filters; }

	/** The key the samples were recorded at, or null to play them as recorded. */
	public KeyPosition<?> getRoot() { return root; }

	/** Sets the key the samples were recorded at. */
	public void setRoot(KeyPosition<?> root) { this.root = root; }

	/** True when samples are offered as recorded (the default). */
	public boolean isForwardPlayback() { return forwardPlayback; }
	/** Sets whether samples are offered as recorded. */
	public void setForwardPlayback(boolean forwardPlayback) { this.forwardPlayback = forwardPlayback; }
	/** True when samples are also offered backwards. */
	public boolean isReversePlayback() { return reversePlayback; }
	/** Sets whether samples are offered backwards. */
	public void setReversePlayback(boolean reversePlayback) { this.reversePlayback = reversePlayback; }
	/** The length of the pieces samples are cut into, in beats, or null to keep them whole. */
	public Double getSplitDurationBeats() { return splitDurationBeats; }
	/** Sets the length of the pieces, in beats; null keeps samples whole. */
	public void setSplitDurationBeats(Double beats) {
		if (beats != null && !(beats > 0)) throw new IllegalArgumentException("Split duration must be positive");
		this.splitDurationBeats = beats;
	}
	/** The tempo the samples were recorded at, or null when unknown. */
	public Double getBpm() { return bpm; }
	/** Sets the tempo the samples were recorded at; null when unknown. */
	public void setBpm(Double bpm) {
		if (bpm != null && !(bpm > 0)) throw new IllegalArgumentException("BPM must be positive");
		this.bpm = bpm;
	}

	/** The folder of the tree, or null without a tree. */
	@Override
	public String getOrigin() { return tree == null ? null : tree.getResourcePath(); }

	/** True when the path names one of the samples of the tree that pass the filters. */
	@Override
	public boolean checkResourceUsed(String path) {
		if (path == null) return false;
		java.io.File f = new java.io.File(path).getAbsoluteFile();
		return getProviders().stream().anyMatch(p -> p.getResourcePath() != null
				&& new java.io.File(p.getResourcePath()).getAbsoluteFile().equals(f));
	}

	/**
	 * Brings the source up to date after its filters changed. The samples are worked out anew
	 * from the tree and the filters each time they are asked for, so nothing is held to drop.
	 */
	public void refresh() { }

	/** The samples of the tree that pass every filter, in the tree's order. */
	@JsonIgnore
	public List<FileWaveDataProvider> getProviders() {
		if (tree == null) return List.of();
		return tree.children()
				.map(node -> ((java.util.function.Supplier<?>) node).get())
				.filter(FileWaveDataProvider.class::isInstance)
				.map(FileWaveDataProvider.class::cast)
				.filter(p -> filters.stream().allMatch(f -> f.matches(tree, p)))
				.collect(Collectors.toList());
	}

	/**
	 * For each sample that passes, in order: its pieces (or the whole sample when it is not
	 * split), forwards when forward playback is on, then backwards when reverse playback is on.
	 * Samples are split only when both the split duration and the tempo are known; a piece is
	 * splitDurationBeats * 60 / bpm seconds, the last piece holding what remains.
	 */
	@Override
	public List<PatternNoteAudio> getPatternNotes() {
		List<PatternNoteAudio> notes = new ArrayList<>();
		for (FileWaveDataProvider p : getProviders()) {
			for (WaveDataProvider piece : pieces(p)) {
				NoteAudio audio = noteAudio(piece, p, root);
				if (forwardPlayback) notes.add(new SimplePatternNote(audio));
				if (reversePlayback) notes.add(new SimplePatternNote(new ReversedNoteAudio(audio)));
			}
		}
		return notes;
	}

	private List<WaveDataProvider> pieces(FileWaveDataProvider p) {
		if (splitDurationBeats == null || bpm == null) return List.of(p);
		int frames = p.getCount();
		int size = (int) Math.round(splitDurationBeats * 60.0 / bpm * p.getSampleRate());
		if (size <= 0 || frames <= size) return List.of(p);

		List<WaveDataProvider> pieces = new ArrayList<>();
		for (int offset = 0; offset < frames; offset += size) {
			pieces.add(new DelegateWaveDataProvider(p, offset, Math.min(size, frames - offset)));
		}
		return pieces;
	}
}
