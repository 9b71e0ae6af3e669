package com.galbenia.audio.sculpting;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.EditableSpatialWaveDetails;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.util.KeyUtils;

/**
 * A drawable time-frequency canvas backed by a {@link WaveDetails}.
 * <p>
 * Painting is done with {@linkplain FrequencyRegion regions} rather than individual cells:
 * a region is stored as its definition and rasterised on demand. The canvas is
 * {@linkplain #isUsableAsCondition usable as a condition} once any cell is brighter than
 * {@link #DRAWN_THRESHOLD}.
 */
public class DrawingCanvas extends EditableSpatialWaveDetails {

    /** Value a cell must exceed to count as drawn. */
    public static final double DRAWN_THRESHOLD = 1.0;
    /**
     * A point part-way up the frequency range, used only to check that a context maps frequency to
     * position and back.
     */
    private static final double PROBE_FREQUENCY = 0.5;
    private static final double PROBE_EPSILON = 1e-9;

    /**
     * Builds an empty canvas of timeFrames by frequencyBins cells; the grid shape is fixed here.
     */
    public DrawingCanvas(int timeFrames, int frequencyBins, double sampleRate, double freqSampleRate) {
        super(timeFrames, frequencyBins, sampleRate, freqSampleRate);
    }

    public DrawingCanvas(String identifier, int timeFrames, int frequencyBins, double sampleRate, double freqSampleRate) {
        super(identifier, timeFrames, frequencyBins, sampleRate, freqSampleRate);
    }

    @Override
    public boolean isUsableAsCondition() {
        PackedCollection v = getWave().getFreqData();
        // A canvas with no frequency data counts as blank, not as an error.
        if (v == null || v.getMemLength() == 0) return false;
        // Linear scan that stops at the first drawn cell, so a blank canvas costs a full pass.
        for (int i = 0; i < v.getMemLength(); i++) {
            // Nothing drawn means no cell rises above the threshold.
            if (v.toDouble(i) > DRAWN_THRESHOLD) return true;
        }
        return false;
    }

    @Override
    public WaveDetails snapshot() {
        WaveDetails source = getWave();
        // The copy gets a fresh key and is marked non-persistent, so it never shares identity with
        // the live canvas.
        WaveDetails copy = new WaveDetails(KeyUtils.generateKey(), source.getSampleRate());
        copy.setFreqSampleRate(source.getFreqSampleRate());
        copy.setFreqBinCount(source.getFreqBinCount());
        copy.setFreqChannelCount(source.getFreqChannelCount());
        copy.setFreqFrameCount(source.getFreqFrameCount());
        copy.setFrameCount(source.getFrameCount());

        PackedCollection data = source.getFreqData();
        // The cell values are duplicated, so later painting on this canvas leaves the snapshot
        // unchanged.
        PackedCollection dup = new PackedCollection(data.getMemLength());
        dup.setFrom(0, data);
        copy.setFreqData(dup);

        copy.setPersistent(false);
        return copy;
    }

    public List<SpatialValue<?>> fill(FrequencyRegion region, TemporalSpatialContext context) {
        // Checked before any cell is rasterised, so a wrong context fails fast instead of yielding
        // misplaced entries.
        requireSpatialFrequency(context);

        WaveDetails wave = getWave();
        int frames = wave.getFreqFrameCount();
        int bins = wave.getFreqBinCount();
        double freqSampleRate = wave.getFreqSampleRate();

        // A region outside the grid gives an empty span, which skips both loops and returns an
        // empty list.
        FrequencyRegion.Cells cells = region.cells(frames, bins, freqSampleRate);
        List<SpatialValue<?>> entries = new ArrayList<>(cells.count());

        // Intensity is log-scaled; the second value falls as frequency rises.
        double g = Math.log(region.getIntensity() + 1.0);

        for (int frame = cells.startFrame(); frame <= cells.endFrame(); frame++) {
            // Each cell is sampled at its centre: frame 3 at 10 frames per second sits at 0.35 s.
            double frequencySeconds = (frame + 0.5) / freqSampleRate;
            double seconds = context.getSecondsToTime().applyAsDouble(frequencySeconds);
            for (int bin = cells.lowBin(); bin <= cells.highBin(); bin++) {
                // Bin centres as a fraction of the range: bin 0 of 4 is 0.125, bin 3 is 0.875.
                double frequency = (bin + 0.5) / bins;
                entries.add(new SpatialValue<>(context.position(seconds, 0, 0, frequency), g, 1.0 - frequency, true));
            }
        }
        return entries;
    }

    /**
     * Rejects contexts that are not spatial-frequency contexts: a probe at a known
     * frequency must read back unchanged through the context's position and inverse.
     */
    private static void requireSpatialFrequency(TemporalSpatialContext context) {
        // Position then inverse must round-trip the probe frequency within PROBE_EPSILON.
        double recovered = context.inverse(context.position(0, 0, 0, PROBE_FREQUENCY)).frequency();
        if (Math.abs(recovered - PROBE_FREQUENCY) > PROBE_EPSILON) {
            throw new IllegalArgumentException(
                    "Frequency regions require a spatial-frequency TemporalSpatialContext");
        }
    }
}
