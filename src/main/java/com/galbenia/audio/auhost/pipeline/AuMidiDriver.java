package com.galbenia.audio.auhost.pipeline;

import com.galbenia.audio.auhost.AUHostManager;
import com.galbenia.audio.auhost.AuStreamMidiEvent;
import com.galbenia.audio.auhost.SharedRingAudioReader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.line.OutputLine;

/**
 * Drives an Audition {@link AuditionMidiSource} through a loaded AudioUnit and reads the result as
 * PCM, blocking until the timeline has been fully rendered.
 *
 * <p>Two modes:</p>
 * <ul>
 *   <li><b>render-into-ring</b> — {@link #render(AuditionMidiSource, SharedRingAudioReader)}
 *       advances the {@link AUHostManager} streaming primitive
 *       ({@link AUHostManager#startStream startStream} → repeated
 *       {@link AUHostManager#scheduleMidi scheduleMidi} → {@link AUHostManager#renderStream renderStream}
 *       → {@link AUHostManager#stopStream stopStream}) through the source's timeline in fixed-length
 *       windows, blocking on each {@code renderStream} call, until the source reports
 *       {@link AuditionMidiSource#isExhausted()}. The frames land in the shared ring. When a sink is
 *       given, the rendered frames are read back from the head of the ring and forwarded to the sink
 *       window-by-window.</li>
 *   <li><b>render-one-note capture</b> —
 *       {@link #renderCapture(AuditionMidiSource, long, File, AuRenderSink)} takes the timeline's first
 *       note-on and voices it via {@link AUHostManager#renderNote} into a single WAV, then loads that
 *       WAV and pushes it through the sink as one block. Its output is the rendered audio of a single
 *       note, not a sustained stream.</li>
 * </ul>
 *
 * <p>{@code AuMidiDriver} works over an existing {@link AUHostManager} and plugin id: it never
 * constructs or tears down the manager; the caller owns its lifecycle.</p>
 *
 * @see AUHostManager
 * @see AuditionMidiSource
 * @see AuRenderSink
 */
public class AuMidiDriver {

	/** The default render-window length in frames. */
	public static final int DEFAULT_WINDOW_FRAMES = 16384;

	/** The owning AudioUnit host; supplies {@link AUHostManager#startStream} and related. */
	private final AUHostManager manager;

	/** The loaded, initialised plugin's id this driver pushes MIDI to and reads PCM from. */
	private final String pluginId;

	/** Length of each render window in frames. */
	private final int windowFrames;

	/**
	 * Builds a driver over an open {@link AUHostManager} and a loaded plugin id, using the default
	 * render-window length.
	 *
	 * @param manager  the open AudioUnit host (lifecycle owned by the caller).
	 * @param pluginId the id of a loaded, initialised plugin.
	 */
	@SuppressWarnings("resource")
	public AuMidiDriver(AUHostManager manager, String pluginId) {
		this(manager, pluginId, DEFAULT_WINDOW_FRAMES);
	}

	/**
	 * Builds a driver with an explicit render-window length.
	 *
	 * @param manager      the open AudioUnit host (lifecycle owned by the caller).
	 * @param pluginId     the id of a loaded, initialised plugin.
	 * @param windowFrames the render-window length in frames; must be positive.
	 */
	@SuppressWarnings("resource")
	public AuMidiDriver(AUHostManager manager, String pluginId, int windowFrames) {
		if (manager == null) throw new IllegalArgumentException("manager must not be null");
		if (pluginId == null) throw new IllegalArgumentException("pluginId must not be null");
		if (windowFrames <= 0) throw new IllegalArgumentException("windowFrames must be positive");
		this.manager = manager;
		this.pluginId = pluginId;
		this.windowFrames = windowFrames;
	}

	/**
	 * Drives the source through the plugin into the ring (render-into-ring mode) and blocks
	 * until the timeline is fully rendered. The timeline must be bounded and fit wholly within the
	 * ring ({@code totalFrames <= ring.frameCapacity()}).
	 *
	 * @param source the Audition MIDI source (its timeline length drives the render).
	 * @param ring   the open shared ring the plugin's channels are bridged into.
	 * @return the total frames the plugin reported rendered.
	 */
	@SuppressWarnings("resource")
	public long render(AuditionMidiSource source, SharedRingAudioReader ring) throws IOException {
		return renderIntoRing(source, ring);
	}

	/**
	 * Drives the source through the plugin into the ring and forwards each rendered window to a sink
	 * (blocking mode), returning once the timeline is fully rendered and delivered.
	 *
	 * @param source  the Audition MIDI source.
	 * @param ring    the open shared ring the plugin's channels are bridged into.
	 * @param sink    the per-block render sink.
	 * @return the total frames the plugin reported rendered.
	 */
	@SuppressWarnings("resource")
	public long render(AuditionMidiSource source, SharedRingAudioReader ring, AuRenderSink sink) throws IOException {
		if (sink == null) throw new IllegalArgumentException("sink must not be null");
		if (ring == null) throw new IllegalArgumentException("ring must not be null");
		long rendered = renderIntoRing(source, ring);
		sink.begin(new AuRenderFormat(OutputLine.sampleRate, ring.getChannels()));
		// The narrowing throws ArithmeticException if the plugin reports more than
		// Integer.MAX_VALUE frames; renderIntoRing has already capped the timeline at the ring
		// capacity.
		int total = Math.toIntExact(rendered);
		// The frames are read from the head of the ring in one call; that is why renderIntoRing
		// rejects any timeline that would wrap.
		float[][] channels = ring.readFrames(total);
		// The readback is sliced into windowFrames-sized blocks, so the last block can be short.
		// For example, 40000 frames at 16384 per window gives blocks of 16384, 16384 and 7232.
		for (int start = 0; start < total; start += windowFrames) {
			int count = Math.min(windowFrames, total - start);
			// Each block is a fresh array, so a sink that keeps the reference never shares storage
			// with the readback buffer or with other blocks.
			float[][] block = new float[channels.length][count];
			for (int c = 0; c < channels.length; c++) {
				System.arraycopy(channels[c], start, block[c], 0, count);
			}
			sink.onBlock(block, start, count);
		}
		sink.end();
		return rendered;
	}

	/**
	 * The bounded capture path: voices the source's first note-on through
	 * {@link AUHostManager#renderNote} into a single WAV, loads that WAV, and pushes it
	 * through the sink as one block.
	 *
	 * @param source      the Audition MIDI source; its first note's pitch/velocity is voiced.
	 * @param durationMs  the capture length in milliseconds.
	 * @param outWav      the WAV file to capture to and then load.
	 * @param sink        the render sink receiving the loaded PCM as one block.
	 * @return the number of frames captured.
	 */
	@SuppressWarnings("resource")
	public long renderCapture(AuditionMidiSource source, long durationMs, File outWav, AuRenderSink sink)
			throws IOException {
		if (source == null) throw new IllegalArgumentException("source must not be null");
		if (outWav == null) throw new IllegalArgumentException("outWav must not be null");
		if (sink == null) throw new IllegalArgumentException("sink must not be null");
		if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");

		// The event is looked up before renderNote runs, so a source with no note-on fails with an
		// IOException before any WAV is written.
		AuStreamMidiEvent first = firstNoteOn(source);
		if (first == null) {
			throw new IOException("Audition source produced no note to capture");
		}
		// Only the pitch and velocity of the first note-on are voiced. Channel, onset and every
		// later event are ignored, and durationMs alone sets the length of the capture.
		long frames = manager.renderNote(pluginId, first.getData1(), first.getData2(),
				durationMs, outWav.getPath());

		// Load the captured WAV back as PCM and surface it through the sink as one block.
		WaveData wave = WaveData.load(outWav);
		// The sink gets the loaded file's own channel count and sample rate, not
		// OutputLine.sampleRate, so these can differ from the render-into-ring path.
		int channels = wave.getChannelCount();
		int length = wave.getFrameCount();
		float[][] pcm = new float[channels][];
		for (int c = 0; c < channels; c++) {
			double[] src = wave.getChannelData(c).toArray(0, length);
			float[] out = new float[length];
			for (int i = 0; i < length; i++) out[i] = (float) src[i];
			pcm[c] = out;
		}
		sink.begin(new AuRenderFormat(wave.getSampleRate(), channels));
		sink.onBlock(pcm, 0L, length);
		sink.end();
		// The return value is the frame count from renderNote, which may differ from the loaded
		// length that was passed to the sink.
		return frames;
	}

	/**
	 * Scans the source's timeline for its first note-on event, or {@code null} if none exists. Uses a
	 * single window spanning the source's own {@link AuditionMidiSource#totalFrames()}, clamped to
	 * the {@code int} range.
	 */
	@SuppressWarnings("resource")
	private static AuStreamMidiEvent firstNoteOn(AuditionMidiSource source) {
		long total = source.totalFrames();
		// The window is clamped to [1, Integer.MAX_VALUE], so an unbounded source reporting
		// Long.MAX_VALUE is scanned only up to Integer.MAX_VALUE frames, and a zero-length
		// timeline still gets a valid one-frame window.
		int window = Math.toIntExact(Math.max(1L, Math.min(Integer.MAX_VALUE, total)));
		for (AuStreamMidiEvent e : source.events(0L, window)) {
			// The mask keeps only the status nibble, so a note-on on any channel matches. A
			// note-on with velocity 0 is treated as a note-off and skipped.
			if ((e.getStatus() & 0xF0) == 0x90 && e.getData2() > 0) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The phased render primitive: advances the stream through the source's timeline, blocking
	 * on each {@link AUHostManager#renderStream} call, until the source reports exhausted. The
	 * timeline must be bounded and wholly fit the ring's capacity.
	 *
	 * @return the total frames the plugin reported rendered.
	 */
	@SuppressWarnings("resource")
	private long renderIntoRing(AuditionMidiSource source, SharedRingAudioReader ring) throws IOException {
		if (source == null) throw new IllegalArgumentException("source must not be null");
		if (ring == null) throw new IllegalArgumentException("ring must not be null");

		long timeline = source.totalFrames();
		if (timeline <= 0) {
			throw new IllegalArgumentException(
					"Audition timeline must be positive, was " + timeline + " frames.");
		}
		long capacity = ring.frameCapacity();
		if (timeline > capacity) {
			throw new IllegalArgumentException("Audition timeline ("
					+ timeline + " frames"
					+ (timeline == Long.MAX_VALUE ? ", an unbounded/looping source" : "")
					+ ") exceeds the ring capacity ("
					+ capacity + " frames). Iteration-1 reads from the head of the ring, so the"
					+ " timeline must be bounded and fit without wrapping.");
		}
		// The driver renders in fixed windows, so the final window overshoots the timeline tail;
		// the rendered range spans ceil(timeline/windowFrames) * windowFrames and must fit too.
		long windowsNeeded = Math.addExact(timeline, windowFrames - 1L) / windowFrames;
		long renderTarget = Math.multiplyExact(windowsNeeded, (long) windowFrames);
		if (renderTarget > capacity) {
			throw new IllegalArgumentException("Audition timeline ("
					+ renderTarget + " frames including the render window overshoot)"
					+ " exceeds the ring capacity ("
					+ capacity + " frames). Iteration-1 reads from the head of the ring, so the"
					+ " timeline must fit without wrapping.");
		}

		// The source is reset before the loop so that isExhausted reflects only this pass. Without
		// the reset, a source already rendered once would report exhausted at once and nothing
		// would be rendered.
		source.reset();
		// The stream is sized to the full ring capacity, not to the timeline.
		manager.startStream(pluginId, ring.ringPath(), ring.frameCapacity());
		long totalRendered = 0L;
		try {
			long windowStart = 0L;
			// There is no frame bound on this loop; it ends only when the source reports
			// exhausted.
			while (!source.isExhausted()) {
				List<AuStreamMidiEvent> window = source.events(windowStart, windowFrames);
				if (!window.isEmpty()) {
					// Events are scheduled before the window is rendered, so their sample times
					// fall within the stream position the next renderStream covers.
					manager.scheduleMidi(pluginId, window);
				}
				// Every window renders a full windowFrames, including the last one, which is the
				// overshoot the renderTarget check allows for.
				totalRendered += manager.renderStream(pluginId, windowFrames);
				windowStart += windowFrames;
			}
		} finally {
			// The stream is stopped even when scheduling or rendering throws, so the plugin is not
			// left in streaming mode.
			manager.stopStream(pluginId);
		}
		return totalRendered;
	}
}
