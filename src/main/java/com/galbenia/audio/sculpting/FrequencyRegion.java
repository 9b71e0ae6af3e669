package com.galbenia.audio.sculpting;

/**
 * A painted frequency band: a span of time at a centre frequency with a width and an
 * intensity.
 * <p>
 * A region is a specification, not a snapshot, so it can be rasterised against any cell
 * grid and carried into the spatial sampling path, where it becomes a set of
 * {@link org.galbenia.spatial.SpatialValue} entries.
 * <p>
 * Frequency is stored as a fraction of the Nyquist range, <code>0 &lt;= f &lt;= 1</code>,
 * which is how the canvas cells index frequency. Bandwidth reaches the same fraction
 * either side of the centre.
 */
public final class FrequencyRegion {

    /** A plain "draw here" stroke. */
    public static final double DEFAULT_INTENSITY = 1.0;

    /**
     * Absorbs float error when scaled edges land just beside a whole cell boundary.
     */
    private static final double EDGE_EPSILON = 1e-9;

    private final double startTime;
    private final double endTime;
    private final double centreFrequency;
    private final double bandwidth;
    private final double intensity;

    /**
     * @param startTime        Start of the painted span, in seconds.
     * @param endTime          End of the painted span, in seconds.
     * @param centreFrequency  Band centre as a fraction of Nyquist, in {@code [0, 1]}.
     * @param bandwidth        Band width as a fraction of Nyquist.
     */
    public FrequencyRegion(double startTime, double endTime, double centreFrequency, double bandwidth) {
        this(startTime, endTime, centreFrequency, bandwidth, DEFAULT_INTENSITY);
    }

    /**
     * Rejects NaN, infinities, out-of-range centres and negative widths or intensities, so every
     * stored field is finite and checked.
     */
    public FrequencyRegion(double startTime, double endTime, double centreFrequency,
                           double bandwidth, double intensity) {
        requireFinite("startTime", startTime);
        requireFinite("endTime", endTime);
        requireFinite("centreFrequency", centreFrequency);
        requireFinite("bandwidth", bandwidth);
        requireFinite("intensity", intensity);
        if (centreFrequency < 0 || centreFrequency > 1) {
            throw new IllegalArgumentException("centreFrequency must be in 0..1, got " + centreFrequency);
        }
        if (bandwidth < 0) {
            throw new IllegalArgumentException("bandwidth must not be negative, got " + bandwidth);
        }
        if (intensity < 0) {
            throw new IllegalArgumentException("intensity must not be negative, got " + intensity);
        }

        // Reversed times are swapped rather than rejected, so startTime is never greater than
        // endTime.
        this.startTime = Math.min(startTime, endTime);
        this.endTime = Math.max(startTime, endTime);
        this.centreFrequency = centreFrequency;
        this.bandwidth = bandwidth;
        this.intensity = intensity;
    }

    private static void requireFinite(String name, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite, got " + value);
        }
    }

    public double getStartTime() { return startTime; }

    public double getEndTime() { return endTime; }

    public double getCentreFrequency() { return centreFrequency; }

    public double getBandwidth() { return bandwidth; }

    public double getIntensity() { return intensity; }

    /** Lowest covered frequency, as a fraction of Nyquist. */
    public double getLowFrequency() {
        // Not clamped: a centre of 0.05 with bandwidth 0.2 gives -0.05; cell mapping clamps it
        // later.
        return centreFrequency - bandwidth / 2;
    }

    /** Highest covered frequency, as a fraction of Nyquist. */
    public double getHighFrequency() {
        return centreFrequency + bandwidth / 2;
    }

    /** Band centre in Hz for the given sample rate. */
    public double getCentreHz(double sampleRate) {
        return toHz(centreFrequency, sampleRate);
    }

    /** The canvas bin the centre frequency falls in. */
    public int getCentreBin(int binCount) {
        // Clamped so a centre of exactly 1.0 maps to the last bin instead of binCount.
        return Math.max(0, Math.min(binCount - 1, (int) (centreFrequency * binCount)));
    }

    /**
     * The cells this region occupies on the given grid.
     *
     * @param frameCount    Number of frequency-axis time frames.
     * @param binCount      Number of frequency bins.
     * @param freqSampleRate Frequency frames per second.
     * @return The covered cell range, or an empty span when nothing is covered.
     */
    public Cells cells(int frameCount, int binCount, double freqSampleRate) {
        // Seconds become frame positions: 0.5 s to 1.0 s at 20 frames per second is the range 10
        // to 20, which is frames 10 through 19.
        int[] frames = span(startTime * freqSampleRate, endTime * freqSampleRate, frameCount);
        int[] bins = bins(binCount);
        // Empty when either the time span or the band misses the grid.
        if (frames == null || bins == null) return Cells.EMPTY;
        return new Cells(frames[0], frames[1], bins[0], bins[1]);
    }

    /** A short human-readable label for this region. */
    public String describe(int binCount, double sampleRate) {
        // Assumes the band overlaps the grid; span returns null otherwise and this call then
        // throws.
        int[] bins = bins(binCount);
        int count = bins[1] - bins[0] + 1;
        return String.format("%.0f Hz (bin %d), %d bin%s: %.0f–%.0f Hz",
                getCentreHz(sampleRate), getCentreBin(binCount),
                count, count == 1 ? "" : "s",
                toHz((double) bins[0] / binCount, sampleRate),
                toHz((double) (bins[1] + 1) / binCount, sampleRate));
    }

    private int[] bins(int binCount) {
        return span(getLowFrequency() * binCount, getHighFrequency() * binCount, binCount);
    }

    /**
     * Convert a continuous [low, high) range over a grid of {@code limit} cells to inclusive
     * integer cell bounds, clamped to the grid, or {@code null} when nothing falls inside it.
     * Tolerances absorb float error so a boundary like {@code 0.5} lands on the intended cell.
     */
    private static int[] span(double low, double high, int limit) {
        // Pulls a value like 2.9999999999 up to cell 3 instead of 2.
        int first = (int) Math.floor(low + EDGE_EPSILON);
        // A low edge sitting on the grid's upper bound still claims the last cell, so a band at
        // exactly 1.0 is not lost.
        if (first == limit && low <= limit + EDGE_EPSILON) first = limit - 1;
        // Exclusive upper edge: high 4.0 ends at cell 3. Never below first, so a zero-width range
        // still covers one cell.
        int last = Math.max(first, (int) Math.ceil(high - EDGE_EPSILON) - 1);
        if (last < 0 || first >= limit) return null;
        // Partial overlaps are clamped to 0..limit-1.
        return new int[] {Math.max(0, first), Math.min(limit - 1, last)};
    }

    /** Convert a fraction of Nyquist to Hz. */
    private static double toHz(double fraction, double sampleRate) {
        // Fraction of Nyquist: 0.5 at 48000 Hz is 12000 Hz.
        return fraction * sampleRate / 2;
    }

    /** A copy moved or resized in time, keeping its frequency and intensity. */
    public FrequencyRegion withTimeExtent(double start, double end) {
        // Goes back through the constructor, so the new times are checked and ordered as well.
        return new FrequencyRegion(start, end,
                centreFrequency, bandwidth, intensity);
    }

    @Override
    public String toString() {
        return "FrequencyRegion[" + startTime + "s.." + endTime + "s, centre=" + centreFrequency
                + ", bandwidth=" + bandwidth + ", intensity=" + intensity + "]";
    }

    /**
     * An inclusive range of canvas cells. {@link #endFrame} and {@link #highBin} are
     * inclusive; {@link #count()} is {@code 0} when the region falls outside the grid.
     */
    public record Cells(int startFrame, int endFrame, int lowBin, int highBin) {

        /** The empty span, for regions outside the grid. */
        public static final Cells EMPTY = new Cells(0, -1, 0, -1);

        /** {@code true} when the region covers no cells. */
        public boolean isEmpty() {
            // EMPTY uses -1 ends, so it is empty on both axes.
            return endFrame < startFrame || highBin < lowBin;
        }

        /** Whether the given cell is inside the region. */
        public boolean contains(int frame, int bin) {
            return frame >= startFrame && frame <= endFrame
                    && bin >= lowBin && bin <= highBin;
        }

        /** Total number of cells covered. */
        public int count() {
            return isEmpty() ? 0 : (endFrame - startFrame + 1) * (highBin - lowBin + 1);
        }
    }
}
