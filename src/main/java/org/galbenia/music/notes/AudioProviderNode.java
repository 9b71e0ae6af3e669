/*
 * A leaf of the note audio tree: one sound file, or a slice of one (a delegate), as a note plays
 * it. Its name is the file's path and its identifier the file's; a slice also carries the frame
 * it starts at and its length, so the slice can be selected again from the file.
 */
package org.galbenia.music.notes;

import java.util.List;

import org.galbenia.audio.data.DelegateWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;

/**
 * A {@link NoteAudioNode} for a sound file or a slice of one.
 */
public class AudioProviderNode implements NoteAudioNode {
	private final FileWaveDataProvider file;
	private final boolean delegate;
	private final int delegateOffset;
	private final int length;

	/**
	 * @param file           the sound file
	 * @param delegate       true for a slice of the file
	 * @param delegateOffset the first frame of the slice
	 * @param length         the frames of the slice
	 */
	protected AudioProviderNode(FileWaveDataProvider file, boolean delegate, int delegateOffset, int length) {
		this.file = file;
		this.delegate = delegate;
		this.delegateOffset = delegateOffset;
		this.length = length;
	}

	/**
	 * The node of a provider: a file, or a slice of a file; null for audio that is not read from
	 * a file (it cannot be found again by path).
	 */
	public static AudioProviderNode create(WaveDataProvider provider) {
		if (provider instanceof FileWaveDataProvider f) {
			return new AudioProviderNode(f, false, 0, 0);
		}
		if (provider instanceof DelegateWaveDataProvider d && d.getDelegate() instanceof FileWaveDataProvider f) {
			return new AudioProviderNode(f, true, d.getDelegateOffset(), d.getCount());
		}
		return null;
	}

	/** The path of the file. */
	@Override
	public String getName() { return file.getResourcePath(); }

	/** The identifier of the file's audio (its digest), or null when it cannot be read. */
	public String getIdentifier() { return file.getIdentifier(); }

	/** True for a slice of the file. */
	public boolean isDelegate() { return delegate; }

	/** The first frame of the slice (0 for a whole file). */
	public int getDelegateOffset() { return delegateOffset; }

	/** The frames of the slice (0 for a whole file). */
	public int getLength() { return length; }

	/** None: a provider node is a leaf. */
	@Override
	public List<NoteAudioNode> getChildren() { return List.of(); }
}
