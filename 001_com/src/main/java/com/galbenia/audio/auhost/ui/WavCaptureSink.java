package com.galbenia.audio.auhost.ui;

import com.galbenia.audio.auhost.AUCaptureStaging;
import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.pipeline.AuRenderBlockBuffer;
import com.galbenia.audio.auhost.pipeline.AuRenderFormat;
import com.galbenia.audio.auhost.pipeline.AuRenderSink;

import java.io.File;
import java.io.IOException;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.KeyPosition;

/**
 * {@link AuRenderSink} that collects the rendered blocks of a captured note and, when the
 * render ends, adds the finished sample to an {@link AUCaptureStaging} session together with
 * the plugin's parameter state and the {@link KeyPosition} the note was rendered at.
 *
 * <h2>Lifecycle</h2>
 * <ol>
 *   <li>{@link #begin(AuRenderFormat)} records the sample rate and prepares a block buffer
 *       for the format's channel count.</li>
 *   <li>{@link #onBlock(float[][], long, int)} appends each block to the buffer.</li>
 *   <li>{@link #end()} assembles the {@link WaveData}, snapshots the parameter state, builds
 *       the {@link Audio.AudioLayer}, and stores both in the staging session.</li>
 * </ol>
 *
 * <p>Single-use: once {@link #end()} runs the sink refuses further {@link #begin} calls.</p>
 */
public final class WavCaptureSink implements AuRenderSink {
	private final AUHostManager manager;
	private final String pluginInstanceId;
	private final AUCaptureStaging.StagingSession session;
	private final String sampleName;
	private final File renderedFile;
	private final KeyPosition<?> capturedPitch;

	/**
	 * Set in begin; it is zero until then, which is harmless because end refuses to run before
	 * begin.
	 */
	private int sampleRate;
	private AuRenderBlockBuffer blocks;
	/**
	 * Set only after a successful end; a failed end leaves the sink usable for another begin.
	 */
	private boolean used;

	/**
	 * @param manager          plugin host queried for parameter state in {@link #end()}
	 * @param pluginInstanceId plugin instance id captured parameter state is read from
	 * @param session          staging session that receives the finished {@link WaveData}
	 *                         and {@link Audio.AudioLayer}
	 * @param sampleName       name the sample is staged under
	 * @param renderedFile     WAV file the render is written to, used when building the layer
	 * @param capturedPitch    pitch the note was rendered at; may be {@code null}
	 */
	public WavCaptureSink(AUHostManager manager,
						  String pluginInstanceId,
						  AUCaptureStaging.StagingSession session,
						  String sampleName,
						  File renderedFile,
						  KeyPosition<?> capturedPitch) {
		if (manager == null) throw new IllegalArgumentException("manager must not be null");
		if (pluginInstanceId == null) {
			throw new IllegalArgumentException("pluginInstanceId must not be null");
		}
		if (session == null) throw new IllegalArgumentException("session must not be null");
		if (sampleName == null || sampleName.isBlank()) {
			throw new IllegalArgumentException("sampleName must not be null or blank");
		}
		if (renderedFile == null) throw new IllegalArgumentException("renderedFile must not be null");
		this.manager = manager;
		this.pluginInstanceId = pluginInstanceId;
		this.session = session;
		this.sampleName = sampleName;
		this.renderedFile = renderedFile;
		this.capturedPitch = capturedPitch;
	}

	@Override
	public void begin(AuRenderFormat format) {
		// Only a completed end blocks reuse; calling begin twice before end simply discards the
		// buffered blocks.
		if (used) {
			throw new IllegalStateException("WavCaptureSink is single-use; create a new instance per capture");
		}
		if (format == null) throw new IllegalArgumentException("format must not be null");

		this.sampleRate = format.sampleRate();
		// The buffer is sized from the render format's channel count, so blocks must carry that
		// many channels.
		this.blocks = new AuRenderBlockBuffer(format.channelCount());
	}

	@Override
	public void onBlock(float[][] pcm, long startFrame, int frameCount) {
		if (blocks == null) {
			throw new IllegalStateException("onBlock called before begin()");
		}
		// startFrame is ignored; blocks are appended in arrival order, so the caller must deliver
		// them in sequence.
		blocks.add(pcm, frameCount);
	}

	@Override
	public void end() throws IOException {
		if (blocks == null) {
			throw new IllegalStateException("end() called before begin()");
		}

		// Assembled before the parameter probe so the audio exists even when the state snapshot
		// fails.
		WaveData data = assembleWaveData();

		Audio.AudioUnitParameterState parameterState = null;
		try {
			// Reads the instance's parameters after rendering, so they reflect any UI changes made
			// before capture.
			parameterState = manager.getParameterState(pluginInstanceId);
		} catch (IOException probeError) {
			// Best-effort: a missing parameter state does not fail the capture.
			System.err.println("[WavCaptureSink] Could not snapshot parameter state for "
					+ sampleName + ": " + probeError.getMessage());
		}

		// parameterState and capturedPitch may both be null here.
		Audio.AudioLayer layer = AUCaptureSupport.buildLayer(renderedFile, data,
				parameterState, sampleName, capturedPitch);

		session.addLayer(sampleName, data, layer);
		// Cleared only after addLayer succeeds; if staging throws, blocks stays set and used stays
		// false.
		blocks = null;
		used = true;
	}

	private WaveData assembleWaveData() {
		return new WaveData(blocks.toCollection(), sampleRate);
	}
}
