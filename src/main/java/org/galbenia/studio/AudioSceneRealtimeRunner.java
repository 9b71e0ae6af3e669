/*
 * Plays a scene in real time: it renders blocks of the chosen channels ahead of playback into a
 * ring of slots, and each tick writes the oldest rendered block to the output and renders ahead
 * again until the ring is full. Block b covers cursor frames [b * bufferFrames, (b + 1) *
 * bufferFrames), which the position window maps to scene frames (wrapping round a loop when one is
 * set). Retargeting drops the blocks not yet played and renders again from the new frame.
 */
package org.galbenia.studio;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import org.galbenia.collect.PackedCollection;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.studio.health.MultiChannelAudioOutput;

/**
 * A {@link RealtimeRunner} for an {@link AudioScene}.
 */
public class AudioSceneRealtimeRunner implements RealtimeRunner {
	/** The default number of blocks rendered ahead. */
	public static int renderAheadSlots = 4;

	private final AudioScene<?> scene;
	private final MultiChannelAudioOutput output;
	private final List<Integer> channels;
	private final int bufferFrames;
	private final int slots;
	private final RealtimePositionWindow window;
	private final Deque<PackedCollection> ring;
	private long rendered;
	private long consumed;

	/**
	 * @param scene        the scene
	 * @param output       where blocks are written
	 * @param channels     the channels mixed
	 * @param bufferFrames the frames of a block
	 * @param options      the window and ring depth
	 */
	public AudioSceneRealtimeRunner(AudioScene<?> scene, MultiChannelAudioOutput output, List<Integer> channels,
									int bufferFrames, RealtimeRunnerOptions options) {
		if (bufferFrames <= 0) throw new IllegalArgumentException("bufferFrames must be positive");
		RealtimeRunnerOptions o = options == null ? new RealtimeRunnerOptions() : options;
		this.scene = scene;
		this.output = output;
		this.channels = List.copyOf(channels);
		this.bufferFrames = bufferFrames;
		this.slots = o.resolveRenderAheadSlots();
		this.window = o.createWindow();
		this.ring = new ArrayDeque<>();
	}

	/** The frames of a block. */
	public int getBufferFrames() { return bufferFrames; }

	/** Renders the block at a cursor frame: shape [2, bufferFrames]. */
	private PackedCollection renderBlock(long cursor) {
		PackedCollection block = new PackedCollection(2, bufferFrames);
		int i = 0;
		while (i < bufferFrames) {
			long start = window.position(cursor + i);
			int run = bufferFrames - i;
			if (window.isLooping()) {
				run = (int) Math.min(run, Math.max(1, (long) Math.ceil(window.getLoopFrames()) - start));
			}

			for (ChannelInfo.StereoChannel side : ChannelInfo.StereoChannel.values()) {
				PackedCollection part = new PackedCollection(run);
				for (int channel : channels) scene.render(channel, side, (int) start, part);
				block.setMem(side.getIndex() * bufferFrames + i, part.toArray());
			}
			i += run;
		}
		return block;
	}

	/** Renders blocks until the ring is full. */
	private synchronized void fill() {
		while (rendered - consumed < slots) {
			ring.addLast(renderBlock(rendered * bufferFrames));
			rendered++;
		}
	}

	/** Empties the ring and renders it full from block 0. */
	@Override
	public Supplier<Runnable> setup() {
		return () -> () -> {
			synchronized (this) {
				ring.clear();
				rendered = 0;
				consumed = 0;
			}
			fill();
		};
	}

	/** Writes the oldest rendered block to the output, then renders ahead. */
	@Override
	public Supplier<Runnable> tick() {
		return () -> () -> {
			PackedCollection block;
			synchronized (this) {
				block = ring.pollFirst();
				if (block != null) consumed++;
			}
			if (block != null) output.write(block);
			fill();
		};
	}

	@Override
	public void retarget(long startFrame, Runnable done) {
		synchronized (this) {
			ring.clear();
			rendered = consumed;
			window.setStartFrame(startFrame - consumed * bufferFrames);
		}
		fill();
		if (done != null) done.run();
	}

	@Override
	public synchronized boolean slotReady() { return !ring.isEmpty(); }

	@Override
	public synchronized long buffersRendered() { return rendered; }

	@Override
	public synchronized long buffersConsumed() { return consumed; }

	@Override
	public int renderAheadSlots() { return slots; }

	@Override
	public RealtimePositionWindow getWindow() { return window; }

	@Override
	public synchronized void destroy() { ring.clear(); }
}
