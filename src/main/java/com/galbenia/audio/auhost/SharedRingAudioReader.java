package com.galbenia.audio.auhost;

import org.galbenia.audio.line.BufferDefaults;
import org.galbenia.audio.line.SharedMemoryAudioLine;
import org.galbenia.collect.PackedCollection;

/**
 * Pulls audio frames from an Audio Unit hosted in {@code RingsAUHost}
 * over a shared-memory ring.
 *
 * <p>This reader attaches a {@link SharedMemoryAudioLine} to the given
 * location; the host-side segment name is {@link #ringPath()}. Frames are
 * read interleaved by channel and converted to a planar
 * {@code float[channel][frame]} matrix.</p>
 *
 * <p>The channel count is supplied by the caller.</p>
 */
public class SharedRingAudioReader implements AutoCloseable {

    /** Suffix appended to the location to form the ring segment name. */
    private static final String INPUT_SEGMENT_SUFFIX = "_in";

    private final String location;
    private final int channels;
    private final SharedMemoryAudioLine line;

    /**
     * @param location shared-memory segment location.
     * @param channels number of interleaved channels in the ring.
     */
    public SharedRingAudioReader(String location, int channels) {
        if (channels <= 0) {
            throw new IllegalArgumentException("channels must be positive");
        }
        this.location = location;
        this.channels = channels;
        this.line = new SharedMemoryAudioLine(location);
    }

    /** Segment name; pass to the host's {@code start_stream} as {@code ring_path}. */
    public String ringPath() {
        // The segment name the host writes to is the location plus "_in", for example "ring"
        // becomes "ring_in".
        return location + INPUT_SEGMENT_SUFFIX;
    }

    public int getChannels() {
        return channels;
    }

    /** Number of frames that fit in the default buffer size for this channel count. */
    public int frameCapacity() {
        // Integer division drops partial frames; for example, a buffer of 1025 samples with 2
        // channels gives 512.
        return BufferDefaults.defaultBufferSize / channels;
    }

    /**
     * Reads {@code frameCount} frames from the ring into a planar
     * {@code float[channel][frame]} matrix.
     *
     * @param frameCount frames to pull; must be at least 1.
     */
    public float[][] readFrames(int frameCount) {
        if (frameCount <= 0) {
            throw new IllegalArgumentException("frameCount must be positive");
        }
        // multiplyExact throws on int overflow instead of allocating a wrapped, wrong-sized
        // buffer.
        int interleavedLength = Math.multiplyExact(frameCount, channels);
        PackedCollection sample = new PackedCollection(new int[] { interleavedLength });
        line.read(sample);

        double[] flat = sample.toArray(0, interleavedLength);
        float[][] out = new float[channels][frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            // Samples are interleaved frame by frame, so frame f of channel c sits at index f *
            // channels + c.
            int base = frame * channels;
            for (int channel = 0; channel < channels; channel++) {
                out[channel][frame] = (float) flat[base + channel];
            }
        }
        return out;
    }

    @Override
    public void close() {
        line.destroy();
    }
}
