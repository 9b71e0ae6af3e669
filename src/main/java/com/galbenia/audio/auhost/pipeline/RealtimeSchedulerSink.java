package com.galbenia.audio.auhost.pipeline;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.SharedRingAudioReader;

import java.io.IOException;

import org.galbenia.audio.CellFeatures;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.BufferedOutputScheduler;
import org.galbenia.audio.line.OutputLine;

/**
 * An {@link AuRenderSink} that keeps the rendered phrase <b>in memory</b>, channel-major, mixes it
 * down to mono, and hands that mix to a {@link BufferedOutputScheduler} for realtime output.
 *
 * <p>Two construction modes:</p>
 * <ul>
 *   <li><b>Push mode</b> ({@link #RealtimeSchedulerSink()} + {@link #begin}/{@link #onBlock}/
 *       {@link #end}) accumulates every block and finalises the whole phrase at {@link #end}.
 *       {@link #fromAudioUnit} drives this mode.</li>
 *   <li><b>Pre-rendered mode</b> ({@link #RealtimeSchedulerSink(float[][], int)}) takes an
 *       already-rendered PCM array and finalises it immediately.</li>
 * </ul>
 *
 * <p>In both modes the delivered audio is the mean of all channels. This sink is not a file
 * writer.</p>
 *
 * @see AuRenderSink
 * @see BufferedOutputScheduler
 */
public class RealtimeSchedulerSink implements CellFeatures, AuRenderSink {

	/** The rendered per-channel PCM, populated once finalised. */
	private float[][] channels;

	/** The sample rate of the held (or incoming, in push mode) audio. */
	private int sampleRate;

	/** The frame count of every channel; valid once finalised. */
	private int frameCount;

	/** The mean of all channels, as a 1-D collection handed to the scheduler. */
	private org.galbenia.collect.PackedCollection monoMix;

	/** Whether {@link #channels}/{@link #sampleRate}/{@link #frameCount} are fully populated. */
	private boolean ready;

	/** Per-block accumulator between {@link #begin} and {@link #end} (push mode only). */
	private AuRenderBlockBuffer pending;

	/**
	 * Push mode: {@link #begin} + {@link #onBlock} + {@link #end()}, then {@link #deliver}.
	 */
	public RealtimeSchedulerSink() {
	}

	/**
	 * Pre-rendered mode: takes an already-rendered PCM array at {@code sampleRate}. All channels
	 * must be non-null and have the same positive length.
	 *
	 * @param channels the per-channel PCM ({@code [channels][frameCount]}, channel-major).
	 * @param sampleRate the sample rate the arrays were rendered at (positive).
	 */
	@SuppressWarnings("resource")
	public RealtimeSchedulerSink(float[][] channels, int sampleRate) {
		if (channels == null || channels.length == 0) {
			throw new IllegalArgumentException("channels must contain at least one channel");
		}
		// A null first channel is read as zero frames, which is rejected with the frame-count
		// error before the per-channel check runs.
		int frames = channels[0] == null ? 0 : channels[0].length;
		if (frames <= 0) {
			throw new IllegalArgumentException("channels must contain at least one frame");
		}
		for (float[] channel : channels) {
			if (channel == null || channel.length != frames) {
				throw new IllegalArgumentException("every channel must be non-null and the same"
						+ " length (" + frames + ")");
			}
		}
		AuRenderBlockBuffer audio = new AuRenderBlockBuffer(channels.length);
		// The array is copied into the block buffer, so the caller can reuse it afterwards.
		audio.add(channels, frames);
		finalizeAudio(audio, sampleRate);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	public void begin(AuRenderFormat format) {
		if (format == null) {
			throw new IllegalArgumentException("format must not be null");
		}
		// Once the sink is finalised, whether pre-rendered or through end(), it cannot start a new
		// push pass.
		if (ready) {
			throw new IllegalStateException("sink already holds finalised audio; begin() is"
					+ " for push mode only");
		}
		this.sampleRate = format.sampleRate();
		// A non-positive channel count in the format is rejected here by the block buffer.
		this.pending = new AuRenderBlockBuffer(format.channelCount());
	}

	/** {@inheritDoc} */
	@Override
	public void onBlock(float[][] pcm, long startFrame, int frameCount) {
		if (pending == null) {
			throw new IllegalStateException("onBlock called before begin()");
		}
		// startFrame is ignored; blocks are joined in arrival order, so the driver has to deliver
		// them in order and contiguously.
		pending.add(pcm, frameCount);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("resource")
	@Override
	public void end() {
		if (pending == null) {
			throw new IllegalStateException("end() called before begin()");
		}
		AuRenderBlockBuffer assembled = pending;
		// pending is cleared before finalising, so a second end(), or an onBlock after end(),
		// fails with IllegalStateException.
		pending = null;
		// If no block arrived, toCollection throws IllegalStateException during finalisation.
		finalizeAudio(assembled, sampleRate);
	}

	/**
	 * The single finalize path shared by both entry points: copies out the assembled phrase, then
	 * mixes its channels down to one mono collection for {@link #deliver}.
	 */
	@SuppressWarnings("resource")
	private void finalizeAudio(AuRenderBlockBuffer audio, int sampleRate) {
		// The rate is checked before anything is assigned, so a bad rate leaves the earlier state
		// unchanged.
		if (sampleRate <= 0) {
			throw new IllegalArgumentException("sampleRate must be positive, was " + sampleRate);
		}
		this.channels = audio.toChannels();
		this.sampleRate = sampleRate;
		this.frameCount = audio.frameCount();

		// The mono mix has one value per frame. It is filled by the evaluation below, which reads
		// the [C,T] collection transposed to [T,C] and averages across channels.
		this.monoMix = new org.galbenia.collect.PackedCollection(this.frameCount);
		// The channel-major staging collection exists only for the mix and is closed once it has
		// been evaluated.
		try (org.galbenia.collect.PackedCollection rendered = audio.toCollection()) {
			// Average the channel-major [C,T] across C -> [T].
			cp(rendered).transpose().mean(1).into(this.monoMix.traverseEach()).evaluate();
		}
		this.ready = true;
	}

	private void requireReady() {
		if (!ready) {
			throw new IllegalStateException("sink is not finalised; drive it through"
					+ " begin/onBlock/end first");
		}
	}

	/**
	 * Renders {@code source} through {@code pluginId} via {@link AuMidiDriver} into a fresh sink,
	 * using the default render-window length.
	 *
	 * <p>Works over an existing {@link AUHostManager} and ring — never constructs or tears down
	 * either. Each call is a full, independent render pass into a new sink.</p>
	 *
	 * @param manager  the open AudioUnit host (lifecycle owned by the caller).
	 * @param pluginId the id of a loaded, initialised plugin.
	 * @param source   the Audition MIDI source driving the render.
	 * @param ring     the open shared ring the render passes through.
	 * @return the finalised sink, ready for {@link #getRenderedChannels()}/{@link #deliver}.
	 * @throws IOException if the render pass or finalization fails.
	 */
	public static RealtimeSchedulerSink fromAudioUnit(AUHostManager manager, String pluginId,
													  AuditionMidiSource source,
													  SharedRingAudioReader ring) throws IOException {
		return fromAudioUnit(manager, pluginId, source, ring, AuMidiDriver.DEFAULT_WINDOW_FRAMES);
	}

	/**
	 * {@link #fromAudioUnit(AUHostManager, String, AuditionMidiSource, SharedRingAudioReader)}
	 * with an explicit render-window length — see {@link AuMidiDriver#render(AuditionMidiSource,
	 * SharedRingAudioReader, AuRenderSink)}.
	 */
	public static RealtimeSchedulerSink fromAudioUnit(AUHostManager manager, String pluginId,
													  AuditionMidiSource source,
													  SharedRingAudioReader ring,
													  int windowFrames) throws IOException {
		if (pluginId == null || pluginId.isBlank()) {
			throw new IllegalArgumentException("pluginId must not be null or blank");
		}
		if (windowFrames <= 0) {
			throw new IllegalArgumentException("windowFrames must be positive, was " + windowFrames);
		}
		if (source == null) {
			throw new IllegalArgumentException("source must not be null");
		}
		if (ring == null) {
			throw new IllegalArgumentException("ring must not be null");
		}
		if (manager == null) {
			throw new IllegalArgumentException("manager must not be null");
		}

		RealtimeSchedulerSink sink = new RealtimeSchedulerSink();
		AuMidiDriver driver = new AuMidiDriver(manager, pluginId, windowFrames);
		driver.render(source, ring, sink);
		return sink;
	}

	/**
	 * Hands the in-memory mono mix to the output line {@code out}: wraps the mix in a
	 * {@link WaveData} at this phrase's sample rate and builds a {@link BufferedOutputScheduler}
	 * playing it.
	 *
	 * @param out the live output line.
	 * @return the scheduler for the caller to start.
	 */
	public BufferedOutputScheduler deliver(org.galbenia.audio.line.OutputLine out) {
		if (out == null) {
			throw new IllegalArgumentException("out must not be null");
		}
		requireReady();
		WaveData wave = new WaveData(monoMix, sampleRate);
		// The scheduler is built and returned, but it is not started.
		return BufferedOutputScheduler.create(null, out, w(0, wave).toLineOperation());
	}

	/** Returns the frame count of every channel (equal by construction). */
	public int getFrameCount() {
		requireReady();
		return frameCount;
	}

	/** Returns the number of channels rendered. */
	public int getChannelCount() {
		requireReady();
		return channels.length;
	}

	/** Returns the sample rate of the held audio (Hz). */
	public int getSampleRate() {
		requireReady();
		return sampleRate;
	}

	/**
	 * Returns a reference to the held per-channel PCM ({@code [channels][frames]}, channel-major).
	 */
	public float[][] getRenderedChannels() {
		requireReady();
		return channels;
	}

	/**
	 * Returns a copy of the mono mix handed to the scheduler — the mean of all channels.
	 */
	public float[] getDeliveredMono() {
		requireReady();
		// monoMix holds doubles, so each value is narrowed back to float in a new array; changing
		// that array leaves the sink unchanged.
		double[] flat = monoMix.toArray(0, frameCount);
		float[] copy = new float[frameCount];
		for (int i = 0; i < frameCount; i++) {
			copy[i] = (float) flat[i];
		}
		return copy;
	}
}
