/*
 * A WaveDataProvider for a slice of another provider's audio: the frames from an offset, for a
 * length. The slice is copied out of the delegate's audio on each get.
 */
package org.galbenia.audio.data;

import org.galbenia.collect.PackedCollection;

/**
 * Supplies part of the audio of another provider.
 */
public class DelegateWaveDataProvider implements WaveDataProvider {
	private final WaveDataProvider delegate;
	private final int delegateOffset;
	private final int length;

	/**
	 * @param delegate       the provider of the whole audio
	 * @param delegateOffset the first frame of the slice
	 * @param length         the number of frames of the slice
	 */
	public DelegateWaveDataProvider(WaveDataProvider delegate, int delegateOffset, int length) {
		if (delegate == null) throw new IllegalArgumentException("No delegate");
		if (delegateOffset < 0 || length < 0) {
			throw new IllegalArgumentException("Invalid slice at " + delegateOffset + " of " + length + " frames");
		}

		this.delegate = delegate;
		this.delegateOffset = delegateOffset;
		this.length = length;
	}

	/** The provider this slice is taken from. */
	public WaveDataProvider getDelegate() { return delegate; }

	/** The frame of the delegate's audio at which this slice starts. */
	public int getDelegateOffset() { return delegateOffset; }

	@Override
	public String getKey() {
		return delegate.getKey() + "#" + delegateOffset + ":" + length;
	}

	@Override
	public String getIdentifier() {
		String id = delegate.getIdentifier();
		return id == null ? null : id + "#" + delegateOffset + ":" + length;
	}

	@Override
	public int getSampleRate() { return delegate.getSampleRate(); }

	/** The number of frames of the slice. */
	@Override
	public int getCount() { return length; }

	@Override
	public int getChannelCount() { return delegate.getChannelCount(); }

	/**
	 * The frames of the slice; where the slice runs past the end of the delegate's audio, the
	 * rest is silence.
	 */
	@Override
	public WaveData get() {
		WaveData whole = delegate.get();
		if (whole == null) return null;

		int channels = whole.getChannelCount();
		int frames = whole.getFrameCount();
		int available = Math.max(0, Math.min(length, frames - delegateOffset));
		PackedCollection out = new PackedCollection(channels, length);
		for (int c = 0; c < channels; c++) {
			if (available > 0) {
				out.setMem(c * length, whole.getData().toArray(c * frames + delegateOffset, available));
			}
		}

		return new WaveData(out, whole.getSampleRate());
	}
}
