/*
 * A note made from a sound in the library. The sound was recorded at a root key; played at
 * another key it is resampled by the ratio of the two keys' frequencies under the tuning (equal
 * temperament with A4 at 440 Hz unless another is set), so a key an octave above the root plays
 * it twice as fast and half as long. Without a root key, or without a target, the sound plays as
 * it was recorded. A channel the sound lacks reads its last channel, so a mono sound plays on
 * every channel.
 */
package org.galbenia.audio.notes;

import io.galbenia.relation.Producer;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.collect.PackedCollection;

/**
 * {@link NoteAudio} from a {@link WaveDataProvider}.
 */
public class NoteAudioProvider implements NoteAudio {
	private final WaveDataProvider provider;
	private final KeyPosition<?> root;
	private KeyboardTuning tuning;

	/**
	 * A note from a sound recorded at a root key.
	 *
	 * @param provider the sound
	 * @param root     the key the sound was recorded at, or null to play it as recorded at every
	 *                 key
	 */
	public NoteAudioProvider(WaveDataProvider provider, KeyPosition<?> root) {
		this.provider = provider;
		this.root = root;
		this.tuning = new DefaultKeyboardTuning();
	}

	/** The sound the note plays. */
	public WaveDataProvider getProvider() {
		return provider;
	}

	@Override
	public void setTuning(KeyboardTuning tuning) {
		this.tuning = tuning == null ? new DefaultKeyboardTuning() : tuning;
	}

	/** The sound's own sample rate: a change of key changes the frames, not the rate. */
	@Override
	public int getSampleRate(KeyPosition<?> target) {
		return provider.getSampleRate();
	}

	/** The number of frames at the key, divided by the sample rate. */
	@Override
	public double getDuration(KeyPosition<?> target) {
		int rate = provider.getSampleRate();
		return rate <= 0 ? 0.0 : frames(provider.getCount(), ratio(target)) / (double) rate;
	}

	/**
	 * The channel resampled to the key, reading between frames by linear interpolation.
	 *
	 * @throws IllegalStateException on evaluation, when the sound cannot be read
	 */
	@Override
	public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel) {
		return () -> args -> {
			WaveData wave = provider.get();
			if (wave == null) {
				throw new IllegalStateException("The sound " + provider.getKey() + " cannot be read");
			}

			double[] in = wave.getChannelArray(Math.min(channel, wave.getChannelCount() - 1));
			double ratio = ratio(target);
			double[] out = new double[frames(in.length, ratio)];
			for (int i = 0; i < out.length; i++) {
				double position = i * ratio;
				int before = (int) position;
				int after = Math.min(before + 1, in.length - 1);
				double t = position - before;
				out[i] = in[before] * (1 - t) + in[after] * t;
			}

			PackedCollection audio = new PackedCollection(out.length);
			audio.setMem(0, out);
			return audio;
		};
	}

	/** How much faster the sound plays at the key than at its root. */
	private double ratio(KeyPosition<?> target) {
		if (root == null || target == null) return 1.0;
		return tuning.getFrequency(target) / tuning.getFrequency(root);
	}

	/** The frames a sound of the given length has when played at the given speed. */
	private static int frames(int count, double ratio) {
		return count <= 0 ? 0 : (int) Math.floor((count - 1) / ratio) + 1;
	}
}
