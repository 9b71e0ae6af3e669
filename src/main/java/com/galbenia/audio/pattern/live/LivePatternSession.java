/*
 * Runs live playback for one channel of a scene. select clones the main scene into a preview, and
 * the single builder thread obtains a live target from the handle, builds a bundle and starts a
 * feeder that pulls buffers through Source. Edits, selections and automation changes bump two
 * generation counters, and bundles compare these to detect stale settings. A running feeder is
 * asked to retarget; once the policy reaches PREPARED, the preview is rendered to a WAV instead.
 * Scene edits and selection application are serialized on editLock, and scenes and runners are
 * destroyed on the cleanup thread.
 */
package com.galbenia.audio.pattern.live;

import com.galbenia.audio.pattern.RenderSceneSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.galbenia.audio.WaveOutput;
import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.RealtimeRunner;
import org.galbenia.studio.RealtimeRunnerOptions;
import org.galbenia.studio.health.MultiChannelAudioOutput;

/**
 * Owns one channel's live-playback chain: a bundle — cloned scene,
 * {@link org.galbenia.studio.RealtimeRunner}, compiled tick and capture
 * buffer — built on a builder thread, and the {@link LivePatternFeeder} that
 * streams it into the playback target. A rebuild clones the main scene into a
 * pending bundle, which the feeder swaps in through {@link LiveRenderSource#trySwap()}.
 * When live playback cannot keep up, the preview scene is rendered to a file
 * and loaded as a prepared loop instead.
 */
public class LivePatternSession implements LiveChannelOwner, ConsoleFeatures {
	/** Frames per ring slot / capture buffer. */
	public static final int BUFFER_FRAMES = 1024;

	/** Receives the session's presentation state. */
	public interface StatusListener {
		/** Invoked whenever the (deduplicated) status changes. */
		void statusChanged(LivePatternStatus status);

		/** Invoked when live playback could not start but rendered audio can be played. */
		default void fallbackToRendered() { }

		/** Invoked when live playback ends through {@link #stopLive()} or a feeder
		 * failure. Not invoked by {@link #close()}. */
		default void ended() { }
	}

	/** Creates the runner for one bundle. */
	public interface RunnerFactory {
		RealtimeRunner create(AudioScene<?> scene, MultiChannelAudioOutput out, int channel,
							  RealtimeRunnerOptions options);
	}

	/** The default renderer: the scene's own single-channel real-time runner. */
	public static final RunnerFactory DEFAULT_RUNNERS =
			(scene, out, channel, options) ->
					scene.runnerRealTime(out, List.of(channel), BUFFER_FRAMES, options);

	private final AudioScene<?> main;
	private final int channel;
	private final LivePlaybackHandle handle;
	private final RunnerFactory runners;
	private final StatusListener status;

	/**
	 * Guards cloning, scene edits, selection application and explicitScenes, which as an
	 * IdentityHashMap has no thread safety of its own.
	 */
	private final Object editLock = new Object();
	/**
	 * Every scene that edits must reach: the preview plus each rebuild clone still building or
	 * pending. Copy-on-write lets getEditTargets and retire read or remove without the lock.
	 */
	private final List<AudioScene<?>> editTargets = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by identity; an entry is true when the last selection applied to that scene returned
	 * true, and such scenes force a genome-only re-apply on edit.
	 */
	private final Map<AudioScene<?>, Boolean> explicitScenes = new IdentityHashMap<>();
	/**
	 * Bumped by every select, edit and automation change; a bundle stamped with an older value
	 * reports stale.
	 */
	private final AtomicLong generation = new AtomicLong();
	/**
	 * Bumped only when the selection itself must be re-applied; compared against a bundle's
	 * applied value and preparedSelectionGeneration.
	 */
	private final AtomicLong selectionGeneration = new AtomicLong();
	/**
	 * At most one bundle waits here; a newer build replaces it and retires the older one.
	 */
	private final AtomicReference<Bundle> pending = new AtomicReference<>();
	/**
	 * Keeps at most one prepared render queued at a time.
	 */
	private final AtomicBoolean preparedQueued = new AtomicBoolean();
	private final List<AppliedSelection> selectionLog =
			Collections.synchronizedList(new ArrayList<>());
	/** Selection applications made to a scene whose runner had buffers in flight. */
	private final AtomicLong assignmentsWhileRendering = new AtomicLong();

	/**
	 * Single-threaded, so start, rebuilds and prepared renders run one after another and never
	 * overlap.
	 */
	private final ExecutorService builder =
			Executors.newSingleThreadExecutor(daemon("live-pattern-builder"));
	private final ExecutorService cleanup =
			Executors.newSingleThreadExecutor(daemon("live-pattern-cleanup"));

	private volatile LiveSelection selection;
	private volatile boolean genomeOnly;
	private volatile RenderSceneSettings renderSettings;
	/**
	 * Absolute frame after which tick outputs silence; 0 disables the cutoff.
	 */
	private volatile double patternFrames;
	private volatile boolean closed;
	private volatile LivePatternStatus currentStatus = LivePatternStatus.OFF;

	private volatile AudioScene<?> preview;
	private volatile LivePlaybackTarget target;
	private volatile LivePatternPolicy policy;
	private volatile LivePatternFeeder feeder;
	private volatile Bundle current;
	/**
	 * Passed into every new runner's options, so it must be set before build runs.
	 */
	private volatile double loopFrames;

	/**
	 * Read and written only under editLock in renderPrepared; -1 matches no generation, so the
	 * first prepared render always applies the selection.
	 */
	private long preparedSelectionGeneration = -1L;

	private final Source source = new Source();

	/**
	 * Creates the session; call {@link #select} to begin.
	 */
	public LivePatternSession(AudioScene<?> main, int channel,
							  LivePlaybackHandle handle, RunnerFactory runners,
							  double automationVariation, StatusListener status) {
		this.main = main;
		this.channel = channel;
		this.handle = handle;
		this.runners = runners;
		this.renderSettings = new RenderSceneSettings(1.0, automationVariation);
		this.status = status;
	}

	/** The output channel this session plays. */
	public int getChannel() { return channel; }

	/** The current live-presentation status. */
	public LivePatternStatus getStatus() { return currentStatus; }

	/** Whether the session has been closed. */
	public boolean isClosed() { return closed; }

	/** Selects a genome / pattern setup; the first selection starts live
	 * playback, later ones request that it be applied. */
	public void select(LiveSelection selected) {
		// Both counters are bumped, so any existing or pending bundle reports stale and its
		// retarget hook re-applies the selection.
		if (closed) return;
		this.selection = selected;
		this.genomeOnly = false;
		selectionGeneration.incrementAndGet();
		generation.incrementAndGet();
		if (preview == null) {
			start();
		} else {
			requestApply();
		}
	}

	/** Applies a live edit ({@link LivePatternEdit#of}) to every editing target.
	 * If any target carries an explicit selection, the selection is re-applied
	 * genome-only; edits that refresh themselves un-mark that target. */
	public void edit(LivePatternEdit edit) {
		// Edits before the first select are dropped, since no scene exists to receive them.
		if (closed || preview == null) return;
		boolean regenerate = false;

		synchronized (editLock) {
			for (AudioScene<?> scene : editTargets) {
				// A scene with no entry counts as not explicit.
				boolean explicit = Boolean.TRUE.equals(explicitScenes.get(scene));
				edit.applyToPreview(scene, channel, !explicit);
				if (explicit) {
					regenerate = true;
					// Un-marking means later edits to this target no longer force a selection
					// re-apply.
					if (edit.refreshesItself()) explicitScenes.put(scene, false);
				}
			}
		}

		if (regenerate && selection != null) {
			// The next applySelection passes genomeOnly true, and the bumped selection generation
			// makes every bundle's hook see a mismatch.
			genomeOnly = true;
			selectionGeneration.incrementAndGet();
		}

		generation.incrementAndGet();
		requestApply();
	}

	/** Changes the pattern duration in measures, updating the live loop or
	 * falling back to prepared playback if the new length cannot loop live. */
	public void setDuration(double measures) {
		if (closed || preview == null) return;
		LiveSelection sel = this.selection;
		if (sel != null) {
			this.selection = new LiveSelection(sel.genome(), sel.patternData(), measures);
		}
		// Set before the edit so tick silences past the new end. For example, 2 measures that last
		// 4 s at 44100 Hz give 176400 frames.
		this.patternFrames = patternFrames(measures);
		edit(LivePatternEdit.of(p -> p.setDuration(measures)));

		// Only a live target is resized; if the handle refuses the new length, the feeder is asked
		// to fall back to a prepared render.
		if (target != null && !handle.updateLive(this, patternSeconds(measures))) {
			warn("A " + measures + " measure pattern cannot loop live; preparing it instead");
			LivePatternFeeder f = feeder;
			if (f != null) f.requestPrepared();
		}
	}

	/** Applies an automation variation across editing targets. */
	public void setAutomationVariation(double variation) {
		// The new settings are stored first, so later builds pick them up. Existing targets change
		// in place, and only the generation bump marks their bundles stale.
		RenderSceneSettings settings = renderSettings.withAutomationVariation(variation);
		this.renderSettings = settings;
		synchronized (editLock) {
			for (AudioScene<?> scene : editTargets) {
				settings.applyAutomationVariation(scene);
			}
		}

		generation.incrementAndGet();
	}

	/** Starts an isolated bundle build from the main scene; the current bundle
	 * keeps playing until the new one is swapped in. */
	public void rebuildRunner() {
		if (closed || preview == null || target == null) return;

		AudioScene<?> clone;
		long stamp;
		// Cloning, stamping and registering happen under one lock, so no edit can land between
		// them. Edits made while the clone builds still reach it, but they bump the generation and
		// the swap reports it as stale.
		synchronized (editLock) {
			clone = main.clone();
			stamp = generation.get();
			editTargets.add(clone);
		}

		builder.submit(() -> {
			try {
				Bundle built = build(clone, stamp, false);
				Bundle replaced = pending.getAndSet(built);
				if (replaced != null) replaced.retire();
			} catch (Throwable t) {
				warn("Unable to rebuild the live renderer", t);
				synchronized (editLock) {
					editTargets.remove(clone);
					explicitScenes.remove(clone);
					clone.destroy();
				}
			}
		});
	}

	/** Stops live playback for good: the feeder stops, the resources release on
	 * the cleanup thread and the status listener is told the session ended. */
	@Override
	public void stopLive() {
		if (closed) return;
		// Setting closed first makes start, startFeeder and queuePrepared stop early, and clearing
		// target makes renderPrepared return.
		closed = true;
		LivePatternFeeder f = feeder;
		if (f != null) f.stop();
		target = null;
		setStatus(LivePatternStatus.OFF);
		cleanup.submit(this::release);
		if (status != null) status.ended();
	}

	/** Shuts down the session: the feeder stops, the handle ends the live loop
	 * if one was running, the resources release on the cleanup thread, and both
	 * executors are shut down. {@link #isClosed()} turns true immediately. */
	public void close() {
		// Read before target is cleared, so endLive is called only when a live loop existed.
		LivePlaybackTarget wasLive = target;
		if (!closed) {
			closed = true;
			LivePatternFeeder f = feeder;
			if (f != null) f.stop();
			target = null;
			if (wasLive != null) handle.endLive(this);
			setStatus(LivePatternStatus.OFF);
			cleanup.submit(this::release);
		}
		// Runs even when already closed, so close after stopLive still shuts the executors. The
		// release task queued above still runs before termination.
		builder.shutdown();
		cleanup.shutdown();
	}

	/** Blocks until all builder jobs already queued have run, or the timeout
	 * elapses. */
	public boolean awaitBuilder(long timeoutMillis) {
		try {
			// Because the builder is single-threaded and FIFO, this empty task completes only
			// after every job queued before it. A timeout, interruption or rejection after
			// shutdown returns false.
			builder.submit(() -> { }).get(timeoutMillis, TimeUnit.MILLISECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Waits for the builder and cleanup executors to terminate after
	 * {@link #close()}. */
	public boolean awaitReleased(long timeoutMillis) {
		try {
			// Each executor gets the full timeout, so the wait can last up to twice timeoutMillis.
			return builder.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
					&& cleanup.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Whether a rebuilt bundle is waiting to be swapped in. */
	public boolean hasPendingRunner() { return pending.get() != null; }

	/** The live editing targets (preview scene plus one isolated clone per
	 * rebuild), as a snapshot. */
	public List<AudioScene<?>> getEditTargets() { return new ArrayList<>(editTargets); }

	/** The live playback preview scene. */
	public AudioScene<?> getPreviewScene() { return preview; }

	/** The scene of the bundle waiting to be swapped in, or null. */
	public AudioScene<?> getPendingScene() {
		Bundle p = pending.get();
		return p == null ? null : p.getScene();
	}

	/** The runner currently feeding the graph, or null. */
	public RealtimeRunner getRunner() {
		Bundle b = current;
		return b == null ? null : b.getRunner();
	}

	/** The active feeder. */
	public LivePatternFeeder getFeeder() { return feeder; }

	/** Records the scene and time of one selection application. */
	public record AppliedSelection(AudioScene<?> scene, long nanoTime) { }

	/** Selection applications in order. */
	public List<AppliedSelection> getSelectionLog() {
		synchronized (selectionLog) {
			return new ArrayList<>(selectionLog);
		}
	}

	/** Selection applications that touched a scene whose bundle was rendering. */
	public long getAssignmentsWhileRendering() { return assignmentsWhileRendering.get(); }

	/**
	 * Called only for the first select, from select's thread; the clone becomes both the preview
	 * and the first edit target.
	 */
	private void start() {
		AudioScene<?> scene;
		long stamp;
		synchronized (editLock) {
			scene = main.clone();
			stamp = generation.get();
			preview = scene;
			editTargets.add(scene);
		}
		setStatus(LivePatternStatus.PREPARING);

		builder.submit(() -> {
			try {
				LiveSelection sel = selection;
				// The loop length in seconds comes from the selection's measures; select stores
				// the selection before calling start.
				LivePlaybackTarget t = handle.beginLive(this, patternSeconds(sel.measures()));
				// A null target means no live loop: the session closes itself and signals
				// fallbackToRendered rather than ended.
				if (t == null) {
					warn("This pattern does not loop on the channel grid; playing its rendered audio");
					closed = true;
					setStatus(LivePatternStatus.OFF);
					cleanup.submit(this::release);
					if (status != null) status.fallbackToRendered();
					return;
				}

				target = t;
				policy = LivePatternPolicy.createDefault(t.sampleRate(), t.guardFrames(BUFFER_FRAMES));
				// For example, a 4 s loop at 48000 Hz gives 192000 frames; this must precede
				// build, which hands it to the runner.
				loopFrames = t.loopSeconds() * t.sampleRate();
				current = build(scene, stamp, true);
				startFeeder();
			} catch (Throwable t) {
				warn("Unable to start live playback", t);
				// Any failure, including a null selection, ends the session through stopLive,
				// which fires ended.
				stopLive();
			}
		});
	}

	private void startFeeder() {
		// Guards against stopLive having run while the bundle was building.
		if (closed) return;
		LivePatternFeeder f = new LivePatternFeeder(source, target, policy, new FeederEvents());
		this.feeder = f;
		f.start();
		setStatus(LivePatternStatus.forLevel(policy.getLevel()));
	}

	/** Builds one bundle and runs its setup. */
	private Bundle build(AudioScene<?> scene, long stamp, boolean live) {
		long applied;
		synchronized (editLock) {
			LiveSelection sel = selection;
			// Duration falls back to 1 measure when nothing is selected; it is applied before the
			// selection, and the returned generation becomes the bundle's applied value.
			renderSettings.withDuration(sel == null ? 1.0 : sel.measures()).applyTo(scene);
			applied = applySelection(scene, null);
			// Only the initial and post-prepared builds set the cutoff here; a rebuild clone is
			// not the preview, so it leaves it alone.
			if (live && sel != null) this.patternFrames = patternFrames(sel.measures());
		}

		// Row 0 holds the left channel and row 1 the right, matching the index layout tick reads.
		PackedCollection capture = new PackedCollection(new int[] { 2, BUFFER_FRAMES });
		WaveOutput out = new WaveOutput(null, 24, new WaveData(capture, main.getSampleRate()));
		// Circular output makes each tick overwrite the same 1024-frame capture.
		out.setCircular(true);

		RealtimeRunner runner = runners.create(scene, new MultiChannelAudioOutput(out),
				channel, new RealtimeRunnerOptions()
						.loopFrames(loopFrames)
						.renderAheadSlots(4));
		((Runnable) runner.setup().get()).run();
		Runnable tick = (Runnable) runner.tick().get();

		return new Bundle(scene, runner, tick, capture, stamp, applied);
	}

	/** Applies the current genome / pattern setup to a scene and records whether
	 * it was explicit. Returns the selection generation it reflects. */
	private long applySelection(AudioScene<?> scene, Bundle bundle) {
		// The generation is read before the selection. If a new selection lands in between, the
		// older number is recorded, and the bundle re-applies later instead of missing it.
		long gen = selectionGeneration.get();
		LiveSelection sel = selection;
		if (sel == null) return gen;
		// Counts applications made while the runner had rendered buffers not yet consumed.
		if (bundle != null && bundle.isRendering()) {
			assignmentsWhileRendering.incrementAndGet();
		}

		selectionLog.add(new AppliedSelection(scene, System.nanoTime()));
		explicitScenes.put(scene, sel.applyTo(scene, channel, genomeOnly));
		if (scene == preview) this.patternFrames = patternFrames(sel.measures());
		return gen;
	}

	/**
	 * A running feeder gets a retarget request; with no feeder and the policy at PREPARED, a new
	 * prepared render is queued. During start nothing happens, since build reads the current
	 * selection anyway.
	 */
	private void requestApply() {
		LivePatternFeeder f = feeder;
		LivePatternPolicy p = policy;
		if (f != null && f.isRunning()) {
			p.requestRetarget();
		} else if (p != null && p.getLevel() == LivePatternPolicy.Level.PREPARED) {
			queuePrepared();
		}
	}

	private void queuePrepared() {
		if (closed) return;
		if (preparedQueued.compareAndSet(false, true)) {
			builder.submit(this::renderPrepared);
		}
	}

	private void renderPrepared() {
		// Cleared on entry, so edits arriving during the render can queue a follow-up render.
		preparedQueued.set(false);
		LivePlaybackTarget t = target;
		if (closed || t == null) return;

		setStatus(LivePatternStatus.PREPARING);
		LivePatternFeeder f = feeder;
		if (f != null) {
			f.stop();
			// With no feeder, requestApply queues prepared renders instead of retargeting.
			feeder = null;
		}

		// Stop live rendering before the preview scene is rendered to a file
		Bundle live = current;
		current = null;
		// Only the runner and capture are destroyed; the preview scene survives to be rendered to
		// the file.
		if (live != null) live.destroyRunner();

		AudioScene<?> scene = preview;
		double loopFrames = t.loopSeconds() * t.sampleRate();
		this.loopFrames = loopFrames;
		long gen = generation.get();

		synchronized (editLock) {
			// The selection is re-applied only if it changed since the last prepared render.
			if (preparedSelectionGeneration != selectionGeneration.get()) {
				preparedSelectionGeneration = applySelection(scene, null);
			}
		}

		try {
			File wav = File.createTempFile("live-pattern", ".wav");
			wav.deleteOnExit();

			long started = System.nanoTime();
			// The length is rounded up, so 44100.5 frames render as 44101.
			scene.renderChannel(channel, (int) Math.ceil(loopFrames), wav.getPath());
			double seconds = (System.nanoTime() - started) / 1_000_000_000.0;

			handle.loadPrepared(this, wav.getPath());
			// Render time divided by loop time; for example, 0.5 s to render a 2 s loop gives
			// 0.25, which the policy uses to decide whether live can resume.
			policy.onPreparedRenderComplete(seconds / (loopFrames / t.sampleRate()));
		} catch (IOException | RuntimeException e) {
			warn("Unable to prepare the pattern", e);
			// On failure no feeder is restarted, and the status stays PREPARING.
			return;
		}

		if (closed) return;

		// If the policy left PREPARED, a live bundle is rebuilt on the preview and the feeder
		// restarts. If edits arrived during the render, another render is queued; otherwise the
		// file keeps playing.
		if (policy.getLevel() != LivePatternPolicy.Level.PREPARED) {
			current = build(scene, generation.get(), true);
			startFeeder();
		} else if (gen != generation.get()) {
			queuePrepared();
		} else {
			setStatus(LivePatternStatus.PREPARING);
		}
	}

	private void release() {
		// destroyRunner guards itself, so a bundle also being retired is not destroyed twice.
		Bundle p = pending.getAndSet(null);
		if (p != null) p.destroyRunner();
		Bundle c = current;
		current = null;
		if (c != null) c.destroyRunner();

		synchronized (editLock) {
			for (AudioScene<?> scene : editTargets) scene.destroy();
			editTargets.clear();
			explicitScenes.clear();
		}
	}

	private double patternSeconds(double measures) {
		return main.getContext(List.of(new ChannelInfo(channel)))
				.getTimeForDuration().applyAsDouble(measures);
	}

	private double patternFrames(double measures) {
		// Zero or negative measures give 0, which turns off the cutoff in tick.
		return measures <= 0 ? 0.0 : patternSeconds(measures) * main.getSampleRate();
	}

	private void setStatus(LivePatternStatus s) {
		// Repeated statuses are dropped, so the listener sees only changes.
		if (s == currentStatus) return;
		currentStatus = s;
		if (status != null) status.statusChanged(s);
	}

	private static ThreadFactory daemon(String name) {
		return r -> {
			Thread t = new Thread(r, name);
			// Daemon threads do not keep the JVM alive if close is never called.
			t.setDaemon(true);
			return t;
		};
	}

	/** One scene + runner + tick + capture buffer, replaced wholesale as unit. */
	private final class Bundle {
		private final AudioScene<?> scene;
		private final RealtimeRunner runner;
		private final Runnable tick;
		private final PackedCollection capture;
		/**
		 * Value of generation when the bundle's build began.
		 */
		private final long stamp;
		/**
		 * Updated from the runner's retarget hook, so it is volatile for isStale readers.
		 */
		private volatile long appliedSelection;
		private boolean runnerDestroyed;

		private Bundle(AudioScene<?> scene, RealtimeRunner runner, Runnable tick,
					   PackedCollection capture, long stamp, long appliedSelection) {
			this.scene = scene;
			this.runner = runner;
			this.tick = tick;
			this.capture = capture;
			this.stamp = stamp;
			this.appliedSelection = appliedSelection;
		}

		private AudioScene<?> getScene() { return scene; }
		private RealtimeRunner getRunner() { return runner; }

		private boolean slotReady() { return runner.slotReady(); }
		private boolean isRingFull() { return runner.isRingFull(); }

		private boolean isRendering() { return runner.buffersRendered() > runner.buffersConsumed(); }

		/**
		 * Stale when either counter has moved since build or the last re-apply.
		 */
		private boolean isStale() {
			return stamp != generation.get()
					|| appliedSelection != selectionGeneration.get();
		}

		/** Renders the next buffer and downmixes the stereo capture to mono,
		 * silencing frames past the pattern's end. */
		private void tick(double[] mono) {
			// Absolute position of the first frame about to render, mapped through the runner's
			// window from consumed buffers times 1024. The long cast avoids int overflow.
			long position = runner.getWindow().position(runner.buffersConsumed() * (long) BUFFER_FRAMES);
			tick.run();

			double[] lr = capture.toArray(0, 2 * BUFFER_FRAMES);
			double end = patternFrames;
			for (int i = 0; i < BUFFER_FRAMES; i++) {
				// For example, with end 1500 and position 1024, frames from i = 476 on are silent.
				// The rest average left and right.
				boolean past = end > 0 && position + i >= end;
				mono[i] = past ? 0.0 : 0.5 * (lr[i] + lr[BUFFER_FRAMES + i]);
			}
		}

		private void retarget(long startFrame) {
			runner.retarget(startFrame, () -> {
				// The hook re-applies the selection only when it changed; passing this records
				// whether buffers were in flight.
				if (appliedSelection == selectionGeneration.get()) return;
				synchronized (editLock) {
					appliedSelection = applySelection(scene, this);
				}
			});
		}

		private void setLoopFrames(double frames) {
			runner.getWindow().setLoopFrames(frames);
		}

		private synchronized void destroyRunner() {
			// Synchronized with a flag, so release, retire and renderPrepared can each call it
			// safely.
			if (runnerDestroyed) return;
			runnerDestroyed = true;
			runner.destroy();
			capture.destroy();
		}

		private void retire() {
			// Removed at once, so later edits stop reaching the outgoing scene.
			editTargets.remove(scene);
			// A shut-down executor would reject the task, so destruction then runs inline.
			if (cleanup.isShutdown()) {
				destroyAll();
			} else {
				cleanup.submit(this::destroyAll);
			}
		}

		private void destroyAll() {
			destroyRunner();
			synchronized (editLock) {
				explicitScenes.remove(scene);
				scene.destroy();
			}
		}
	}

	/** The feeder's render-ahead view: delegates to the current bundle and swaps
	 * in the pending one when it is ready. */
	private final class Source implements LiveRenderSource {
		@Override
		public boolean slotReady() {
			// False while no bundle plays, such as during a prepared render or startup.
			Bundle b = current;
			return b != null && b.slotReady();
		}

		@Override
		public void tick(double[] mono) { current.tick(mono); }

		@Override
		public void retarget(long startFrame) { current.retarget(startFrame); }

		@Override
		public void setLoopFrames(double frames) {
			// Stored for future builds, and applied to both current and pending so a swap keeps
			// the same loop.
			loopFrames = frames;
			Bundle b = current;
			if (b != null) b.setLoopFrames(frames);
			Bundle p = pending.get();
			if (p != null) p.setLoopFrames(frames);
		}

		@Override
		public boolean hasPendingSwap() { return pending.get() != null; }

		@Override
		public SwapResult trySwap() {
			Bundle next = pending.get();
			if (next == null) return SwapResult.NONE;
			// Waits until the replacement has filled its render-ahead ring, so playback continues
			// without a gap.
			if (!next.isRingFull()) return SwapResult.NOT_READY;
			// If a rebuild replaced pending in the meantime, this attempt reports NOT_READY and
			// the newer bundle is tried next time.
			if (!pending.compareAndSet(next, null)) return SwapResult.NOT_READY;

			Bundle old = current;
			current = next;
			// The preview follows the swap, so prepared renders and patternFrames updates use the
			// playing scene.
			preview = next.getScene();
			if (old != null) old.retire();
			return next.isStale() ? SwapResult.SWAPPED_STALE : SwapResult.SWAPPED;
		}

		@Override
		public int bufferFrames() { return BUFFER_FRAMES; }
	}

	/** Routes the feeder's level changes and prepared requests to the session's
	 * status listener and builder. */
	private final class FeederEvents implements LivePatternFeeder.Listener {
		@Override
		public void levelChanged(LivePatternPolicy.Level level) {
			setStatus(LivePatternStatus.forLevel(level));
		}

		@Override
		public void preparedNeeded() { queuePrepared(); }

		@Override
		public void failed(Throwable t) {
			// close runs on the cleanup thread, so the feeder's failure path never waits for
			// shutdown; ended is still fired.
			cleanup.submit(LivePatternSession.this::close);
			if (status != null) status.ended();
		}
	}
}
