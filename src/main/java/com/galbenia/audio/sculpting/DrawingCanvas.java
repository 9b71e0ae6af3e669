/*
 * Provides an editable canvas that frequency data is painted into; every method works on the wave
 * held by the superclass. toCanvasPosition maps pointer positions into canvas coordinates, and
 * fill turns a FrequencyRegion rectangle into per-cell values. isUsableAsCondition reports whether
 * anything strong enough has been drawn, and snapshot copies the frequency data into a detached
 * WaveDetails.
 */
package com.galbenia.audio.sculpting;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.collect.PackedCollection;
import org.galbenia.spatial.EditableSpatialWaveDetails;
import org.galbenia.spatial.SpatialValue;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.util.KeyUtils;

/**
 * User-drawable condition canvas backed by a frequency tape.
 *
 * <p>The summary tile is hidden. Usable as a condition source when at least one
 * cell exceeds {@link #DRAWN_THRESHOLD}.</p>
 *
 * @see EditableSpatialWaveDetails
 */
public class DrawingCanvas extends EditableSpatialWaveDetails {

    /** Minimum per-cell magnitude for a cell to count as a meaningful drawing. */
    public static final double DRAWN_THRESHOLD = 1.0;

    public DrawingCanvas(int timeFrames, int freqBins, double sampleRate, double freqSampleRate) {
        super(timeFrames, freqBins, sampleRate, freqSampleRate);
    }

    public DrawingCanvas(String key, int timeFrames, int freqBins,
                         double sampleRate, double freqSampleRate) {
        super(key, timeFrames, freqBins, sampleRate, freqSampleRate);
    }

    /**
     * Converts a pointer position on this node's rendered view into the
     * canvas's own spatial-frequency coordinates.
     *
     * <p>The vertical axis is flipped, measured down from the centre of the
     * highest frequency bin.</p>
     *
     * @param viewPosition position in this node's view
     * @return position in {@link TemporalSpatialContext} coordinates
     */
    public Vector toCanvasPosition(Vector viewPosition) {
        // maxY is the centre of the top bin, matching the (bin + 0.5) / freqBins centres used in
        // fill: with 4 bins it is FREQUENCY_SPACING * 0.875, so view y 0 lands there and larger y
        // moves toward lower bins.
        double maxY = TemporalSpatialContext.FREQUENCY_SPACING
                * (1.0 - 0.5 / getWave().getFreqBinCount());
        // Only y is flipped; x and z pass through unchanged.
        return new Vector(viewPosition.getX(), maxY - viewPosition.getY(), viewPosition.getZ());
    }

    @Override
    protected boolean isSummaryShown() {
        return false;
    }

    /**
     * Scans every stored value and returns true at the first one strictly above DRAWN_THRESHOLD; a
     * missing or zero-length buffer counts as not drawn.
     */
    public boolean isUsableAsCondition() {
        PackedCollection freqData = getWave().getFreqData();
        if (freqData == null || freqData.getMemLength() == 0) return false;
        for (int i = 0; i < freqData.getMemLength(); i++) {
            if (freqData.toDouble(i) > DRAWN_THRESHOLD) return true;
        }
        return false;
    }

    /**
     * Creates a detached {@link WaveDetails} carrying a snapshot of the current
     * frequency data.
     *
     * @return a new, non-persistent {@link WaveDetails} with the current freq data snapshot
     */
    public WaveDetails snapshot() {
        WaveDetails source = getWave();
        // The snapshot gets a newly generated key, and its sample rates and frame, bin and channel
        // counts are copied so its data is read with the same layout.
        WaveDetails snapshot = new WaveDetails(KeyUtils.generateKey(), source.getSampleRate());
        snapshot.setFreqSampleRate(source.getFreqSampleRate());
        snapshot.setFreqBinCount(source.getFreqBinCount());
        snapshot.setFreqChannelCount(source.getFreqChannelCount());
        snapshot.setFreqFrameCount(source.getFreqFrameCount());
        snapshot.setFrameCount(source.getFrameCount());

        PackedCollection sourceFreq = source.getFreqData();
        // The values are written into a new collection of the same length, so later drawing on the
        // canvas does not alter the snapshot.
        PackedCollection freqCopy = new PackedCollection(sourceFreq.getMemLength());
        freqCopy.setFrom(0, sourceFreq);
        snapshot.setFreqData(freqCopy);
        snapshot.setPersistent(false);
        return snapshot;
    }

    /**
     * Emits the shape described by {@code region} as a flat-magnitude band
     * of cell values.
     *
     * <p>The region rectangle is converted to a list of
     * {@link SpatialValue} with {@code magnitude=log(intensity+1)},
     * a third value of {@code 1.0 - frequency} and {@code fill=true}
     * at every cell inside the rectangle.</p>
     *
     * @param region  the rectangular brush shape to fill
     * @param context the spatial-frequency context for positioning cells
     * @return list of cell values
     */
    public List<SpatialValue<?>> fill(FrequencyRegion region, TemporalSpatialContext context) {
        // Cells are positioned along a frequency axis through context.position, so any context
        // that is not spatial-frequency is rejected before anything is built.
        if (!context.isSpatialFrequency()) {
            throw new IllegalArgumentException(
                    "Frequency regions require a spatial-frequency TemporalSpatialContext");
        }

        WaveDetails wave = getWave();
        int freqBins = wave.getFreqBinCount();
        double freqSampleRate = wave.getFreqSampleRate();
        // The region becomes inclusive frame and bin ranges for this wave's size; both loops below
        // use <= on their end bounds.
        FrequencyRegion.Cells cells =
                region.cells(wave.getFreqFrameCount(), freqBins, freqSampleRate);

        List<SpatialValue<?>> values = new ArrayList<>(cells.count());
        // Every cell gets the same magnitude: intensity 0 gives 0, and intensity e - 1 gives 1.
        double magnitude = Math.log(region.getIntensity() + 1.0);

        for (int frame = cells.startFrame(); frame <= cells.endFrame(); frame++) {
            // Time is taken at the frame centre: frame 2 at a frequency sample rate of 10 is 0.25
            // seconds before the context converts it.
            double time = context.getSecondsToTime().applyAsDouble((frame + 0.5) / freqSampleRate);
            for (int bin = cells.lowBin(); bin <= cells.highBin(); bin++) {
                // Frequency is the bin centre scaled to 0..1: with 4 bins, bin 0 is 0.125 and bin
                // 3 is 0.875, giving third values of 0.875 and 0.125.
                double frequency = (bin + 0.5) / freqBins;
                values.add(new SpatialValue(
                        context.position(time, 0.0, 0.0, frequency),
                        magnitude, 1.0 - frequency, true));
            }
        }

        return values;
    }
}
