/*
 * Collects rendered audio for one capture and stages it. begin records the format and opens a
 * block buffer, and onBlock appends each block in call order. end assembles the samples, rejects
 * silence, snapshots the plugin's parameter state and adds the built layer to the staging session.
 * The sink serves one begin/onBlock/end run: end marks it used, and a later begin throws. blocks
 * is non-null only between begin and end, which the call-order checks rely on.
 */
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
 * A single-use render sink that collects rendered blocks and, on
 * {@link #end()}, assembles them into {@link WaveData}, builds an
 * {@link Audio.AudioLayer} carrying the plugin's parameter state, and
 * adds the layer to a staging session.
 *
 * <p>A render whose peak is at or below {@link #SILENT_PEAK_DBFS} is
 * treated as silence and is not staged.
 *
 * @see AuRenderSink
 * @see AUCaptureStaging Where the layer goes
 */
public final class WavCaptureSink implements AuRenderSink {

    /**
     * Peak level at or below which a render is treated as silence.
     */
    static final double SILENT_PEAK_DBFS = -80.0;

    /**
     * Source of the capturing plugin's parameter state. Taking the
     * function rather than the manager lets the sink be constructed
     * without an {@link AUHostManager}.
     */
    @FunctionalInterface
    interface ParameterStateSource {
        /**
         * @return the current parameter-state snapshot for the capturing
         *         plugin instance
         * @throws IOException if the state could not be read
         */
        Audio.AudioUnitParameterState get() throws IOException;
    }

    /**
     * Fixed at construction. Every value except capturedPitch has been checked non-null, and
     * sampleName is also non-blank.
     */
    private final ParameterStateSource parameterStateSource;
    private final AUCaptureStaging.StagingSession session;
    private final String sampleName;
    private final File renderedFile;
    private final KeyPosition<?> capturedPitch;

    /**
     * sampleRate and blocks are set by begin and read by end. blocks is null before begin and
     * after end, and used turns true once end has run, silent or not.
     */
    private int sampleRate;
    private AuRenderBlockBuffer blocks;
    private boolean used;

    /**
     * Binds the sink to the panel's host manager.
     *
     * @param manager          the manager whose
     *                         {@link AUHostManager#getParameterState
     *                         state} the layer snapshots
     * @param pluginInstanceId the plugin instance holding the parameter
     *                         state
     * @param session          the staging session the layer is added to
     * @param sampleName       the name of the captured sample
     * @param renderedFile     the file passed on when building the layer
     * @param capturedPitch    the pitch of the sample, or
     *                         {@code null} if none was supplied
     */
    public WavCaptureSink(AUHostManager manager, String pluginInstanceId,
                          AUCaptureStaging.StagingSession session,
                          String sampleName, File renderedFile,
                          KeyPosition<?> capturedPitch) {
        // The lambda only captures manager and pluginInstanceId; the state is read when end calls
        // it, not now.
        this(() -> manager.getParameterState(pluginInstanceId),
                session, sampleName, renderedFile, capturedPitch);
        // These checks come after delegation because this(...) must be the first statement of a
        // constructor.
        if (manager == null) throw new IllegalArgumentException("manager must not be null");
        if (pluginInstanceId == null) throw new IllegalArgumentException("pluginInstanceId must not be null");
    }

    /**
     * Constructor taking the parameter-state source directly; the public
     * constructor delegates to it.
     */
    WavCaptureSink(ParameterStateSource parameterStateSource,
                   AUCaptureStaging.StagingSession session,
                   String sampleName, File renderedFile,
                   KeyPosition<?> capturedPitch) {
        if (parameterStateSource == null) throw new IllegalArgumentException("parameterStateSource must not be null");
        if (session == null) throw new IllegalArgumentException("session must not be null");
        if (sampleName == null || sampleName.isBlank()) throw new IllegalArgumentException("sampleName must not be null or blank");
        if (renderedFile == null) throw new IllegalArgumentException("renderedFile must not be null");
        this.parameterStateSource = parameterStateSource;
        this.session = session;
        this.sampleName = sampleName;
        this.renderedFile = renderedFile;
        this.capturedPitch = capturedPitch;
    }

    /** {@inheritDoc} Single-use: a fresh capture needs a fresh sink. */
    @Override
    public void begin(AuRenderFormat format) {
        if (used) {
            throw new IllegalStateException(
                    "WavCaptureSink is single-use; create a new instance per capture");
        }
        if (format == null) throw new IllegalArgumentException("format must not be null");
        // Only the sample rate and channel count are kept; the rate is applied when the blocks are
        // assembled.
        this.sampleRate = format.sampleRate();
        this.blocks = new AuRenderBlockBuffer(format.channelCount());
    }

    /** {@inheritDoc} */
    @Override
    public void onBlock(float[][] pcm, long startFrame, int frameCount) {
        if (blocks == null) throw new IllegalStateException("onBlock called before begin()");
        // Blocks are appended in call order; startFrame is not consulted.
        blocks.add(pcm, frameCount);
    }

    /**
     * Assembles the capture and adds it to the staging session, unless
     * what was rendered is silence. A failure to read the parameter
     * state is logged and the layer is built without it.
     *
     * @throws IOException on a silent render
     */
    @Override
    public void end() throws IOException {
        if (blocks == null) throw new IllegalStateException("end() called before begin()");
        // Assembled once: the silence check inspects it and the layer stores it.
        WaveData data = assembleWaveData();
        double peakDbfs = data.peakDbfs();
        // The comparison is inclusive: a peak of exactly -80.0 dBFS counts as silence and is not
        // staged, while -79.9 dBFS is staged.
        if (peakDbfs <= SILENT_PEAK_DBFS) {
            // Clearing the buffer and marking the sink used before throwing means a silent capture
            // also consumes the sink.
            blocks = null;
            used = true;
            throw new IOException(sampleName + " rendered silence (peak "
                    + String.format("%.1f", peakDbfs) + " dBFS); not staged");
        }
        Audio.AudioUnitParameterState parameterState = null;
        try {
            // The state is read only after the silence check, so a silent render never queries the
            // plugin.
            parameterState = parameterStateSource.get();
        } catch (IOException e) {
            System.err.println("[WavCaptureSink] Could not snapshot parameter state for "
                    + sampleName + ": " + e.getMessage());
        }
        Audio.AudioLayer layer = AUCaptureSupport.buildLayer(
                renderedFile, data, parameterState, sampleName, capturedPitch);
        // Reached only for non-silent audio. The sample name, the assembled data and the layer go
        // to the session together.
        session.addLayer(sampleName, data, layer);
        // Dropping the buffer reference lets the retained blocks be collected once the data has
        // been handed to the session.
        blocks = null;
        used = true;
    }

    /** Lays the retained blocks end to end at the render's sample rate. */
    private WaveData assembleWaveData() {
        // Uses the rate recorded in begin; the channel layout comes from the buffer built with
        // begin's channel count.
        return new WaveData(blocks.toCollection(), sampleRate);
    }
}
