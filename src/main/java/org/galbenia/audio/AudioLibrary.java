/*
 * The sample index and analysis engine over a folder of audio files. The index maps each sound's
 * identifier (the digest of its file) to the file, from the active nodes of the library tree, and
 * counts a generation that moves whenever the mapping changes. Details are kept in memory and in
 * the details store. A worker thread analyses sounds in the background: a job computes whatever
 * the details factory would add that the stored details lack (frequency analysis, features of the
 * current feature model, tags of the current tag version). Jobs asked for by the user go ahead of
 * the others and run even while analysis is paused. Progress is the share of the jobs since the
 * queue was last empty that are done. The library also finds the sounds most similar to a sound,
 * keeps the prototype index, reports features of superseded models, and removes details of files
 * that are gone.
 */
package org.galbenia.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.galbenia.audio.data.DynamicWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderTree;
import org.galbenia.audio.data.FrequencyWaveDataProvider;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.studio.persistence.ProtobufWaveDetailsStore;

/**
 * A library of audio files, analysed in the background.
 */
public class AudioLibrary implements ConsoleFeatures {
	/** How long the worker waits for a job before checking whether it should stop, in ms. */
	private static final long POLL_MILLIS = 200;

	private final FileWaveDataProviderTree<?> root;
	private final int sampleRate;
	private final ProtobufWaveDetailsStore store;
	private final WaveDetailsFactory factory;

	private final Map<String, WaveDetails> details = new ConcurrentHashMap<>();
	/** The embedding of each sound, with the feature model it was taken under. */
	private final Map<String, Embedding> embeddings = new ConcurrentHashMap<>();

	private final Object indexLock = new Object();
	private volatile Map<String, String> identifierPaths = Map.of();
	/** Files asked about directly that lie outside the tree, by identifier. */
	private final Map<String, String> externalPaths = new ConcurrentHashMap<>();
	private final AtomicLong indexGeneration = new AtomicLong();
	private String indexedSignature;

	private final PriorityBlockingQueue<Job> queue = new PriorityBlockingQueue<>();
	private final Map<String, Job> queued = new HashMap<>();
	private final AtomicLong jobSequence = new AtomicLong();
	private final AtomicInteger totalJobs = new AtomicInteger();
	private final AtomicInteger pendingJobs = new AtomicInteger();
	private final Thread worker;
	private final ExecutorService refresher;
	private final Object pauseLock = new Object();
	private volatile boolean paused;
	private volatile boolean stopped;

	private volatile DoubleConsumer progressListener;
	private volatile Consumer<Exception> errorListener;

	/**
	 * The providers each sound was last analysed under in this session, so a sound that cannot
	 * be completed (unreadable, or declined by a provider) is not analysed again until the
	 * providers change.
	 */
	private final Map<String, String> attempts = new ConcurrentHashMap<>();

	private volatile PrototypeIndexData prototypeIndex;
	private volatile boolean prototypeIndexLoaded;

	/**
	 * A library over the files of the tree, analysing at the given sample rate and keeping
	 * details in the store (or in memory only, when the store is null). The stored details are
	 * read at once; analysis starts with the first {@link #refresh()} or request.
	 */
	public AudioLibrary(FileWaveDataProviderTree<?> root, int sampleRate, ProtobufWaveDetailsStore store) {
		this.root = root;
		this.sampleRate = sampleRate;
		this.store = store;
		this.factory = new WaveDetailsFactory(sampleRate);

		if (store != null) {
			store.scan(d -> details.put(d.getIdentifier(), d));
		}

		refresher = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "audio-library-index");
			t.setDaemon(true);
			return t;
		});

		worker = new Thread(this::work, "audio-library-analysis");
		worker.setDaemon(true);
		worker.start();
	}

	/** The tree of the library's files. */
	public FileWaveDataProviderTree<?> getRoot() { return root; }

	/** The sample rate details are computed at. */
	public int getSampleRate() { return sampleRate; }

	/** The factory that computes details; its feature and tag providers may be changed. */
	public WaveDetailsFactory getWaveDetailsFactory() { return factory; }

	public void setProgressListener(DoubleConsumer progressListener) { this.progressListener = progressListener; }

	/** Sets the consumer of errors met while analysing. */
	public void setErrorListener(Consumer<Exception> errorListener) { this.errorListener = errorListener; }

	/**
	 * Rebuilds the index from the active files of the tree, unless the tree's signature shows
	 * it unchanged since the last time. The generation moves when the mapping changes.
	 */
	public void indexFiles() {
		synchronized (indexLock) {
			String signature = root.signature();
			if (signature != null && signature.equals(indexedSignature)) return;

			Map<String, String> paths = new LinkedHashMap<>();
			collect(root, paths);

			if (!paths.equals(identifierPaths)) {
				identifierPaths = Collections.unmodifiableMap(paths);
				indexGeneration.incrementAndGet();
			}

			indexedSignature = signature;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends FileWaveDataProviderTree<T> & Supplier<FileWaveDataProvider>> void collect(
			FileWaveDataProviderTree<?> tree, Map<String, String> paths) {
		((FileWaveDataProviderTree<T>) tree).children().forEach(node -> {
			if (!node.active().getAsBoolean()) return;

			FileWaveDataProvider provider = node.get();
			if (provider == null) return;

			String id = provider.getIdentifier();
			if (id != null) paths.putIfAbsent(id, provider.getResourcePath());
		});
	}

	/** The generation of the index, which moves whenever the index changes. */
	public long getIndexGeneration() { return indexGeneration.get(); }

	/** The indexed file of the identifier, without reindexing; null when there is none. */
	public File indexedFileFor(String identifier) {
		if (identifier == null) return null;
		String path = identifierPaths.get(identifier);
		if (path == null) path = externalPaths.get(identifier);
		return path == null ? null : new File(path);
	}

	/** The file of the identifier, reindexing when it is not yet known; null when there is none. */
	public File fileFor(String identifier) {
		File f = indexedFileFor(identifier);
		if (f != null || identifier == null) return f;

		indexFiles();
		return indexedFileFor(identifier);
	}

	/**
	 * A provider of the identified sound: its file when there is one, otherwise the audio its
	 * details hold, otherwise (for details kept only in memory, such as a drawing) audio
	 * resynthesised from their frequency analysis; null when none of these is known.
	 */
	public WaveDataProvider find(String identifier) {
		File f = fileFor(identifier);
		if (f != null) return new FileWaveDataProvider(f);

		WaveDetails d = identifier == null ? null : details.get(identifier);
		WaveData data = d == null ? null : d.getWaveData();
		if (data == null && d != null && !d.isPersistent() && d.getFreqData() != null) {
			return new FrequencyWaveDataProvider(d);
		}
		return data == null ? null : new DynamicWaveDataProvider(identifier, data);
	}

	/** The details of the identifier, complete or not, or null. */
	public WaveDetails get(String identifier) {
		return identifier == null ? null : details.get(identifier);
	}

	/** The details of the identifier as far as they are known now. */
	public Optional<WaveDetails> getDetailsNow(String identifier) {
		return Optional.ofNullable(get(identifier));
	}

	/** Every details the library holds. */
	public Stream<WaveDetails> allDetails() {
		return details.values().stream();
	}

	/** The identifiers of every details the library holds, as a view that follows changes. */
	public Set<String> getAllIdentifiers() {
		return Collections.unmodifiableSet(details.keySet());
	}

	/**
	 * Adds or replaces details; persistent ones are stored.
	 */
	public void include(WaveDetails d) {
		details.put(d.getIdentifier(), d);
		embeddings.remove(d.getIdentifier());
		persist(d);
	}

	/** Stores the details, when they are persistent and there is a store. */
	public void persist(WaveDetails d) {
		if (store != null && d.isPersistent()) store.put(d);
	}

	/**
	 * Passes the complete details of the identifier to the consumer: at once when they are
	 * complete, otherwise when analysis has completed them. When the identifier has no file,
	 * whatever is known (possibly null) is passed at once.
	 *
	 * @param priority whether the analysis goes ahead of the background jobs
	 */
	public void getDetails(String identifier, Consumer<WaveDetails> consumer, boolean priority) {
		detailsFuture(identifier, priority).thenAccept(consumer);
	}

	/**
	 * The complete details of the identifier, waiting at most {@code timeout} seconds for
	 * analysis; whatever is known (possibly null) when the time runs out.
	 */
	public WaveDetails getDetailsAwait(String identifier, long timeout) {
		try {
			return detailsFuture(identifier, true).get(timeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			return get(identifier);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return get(identifier);
		} catch (ExecutionException e) {
			return get(identifier);
		}
	}

	/** The feature model and tag version the factory now analyses with. */
	private String providers() {
		var tagger = factory.getTagProvider();
		return currentModelId() + "\u001F" + (tagger == null ? null : tagger.getTagVersion());
	}

	/** Whether the sound lacks something the factory would add, and has not been tried for it. */
	private boolean needsAnalysis(String identifier) {
		return !factory.isComplete(details.get(identifier)) && !providers().equals(attempts.get(identifier));
	}

	private CompletableFuture<WaveDetails> detailsFuture(String identifier, boolean priority) {
		WaveDetails d = get(identifier);
		if (!needsAnalysis(identifier)) return CompletableFuture.completedFuture(d);

		File f = fileFor(identifier);
		if (f == null) return CompletableFuture.completedFuture(d);
		return submit(identifier, f, priority);
	}

	/**
	 * The complete details of a file, once analysis has completed them (null when the file
	 * cannot be read).
	 *
	 * @param priority whether the analysis goes ahead of the background jobs
	 */
	public CompletableFuture<WaveDetails> getDetailsForFile(String file, boolean priority) {
		String id = identify(file);
		if (id == null) return CompletableFuture.completedFuture(null);

		if (!needsAnalysis(id)) return CompletableFuture.completedFuture(get(id));
		return submit(id, new File(file), priority);
	}

	/** The details of a file as far as they are known now. */
	public Optional<WaveDetails> getDetailsForFileNow(String file) {
		return getDetailsForFileNow(file, false);
	}

	/**
	 * The details of a file; when {@code compute} is set and they are not complete, they are
	 * computed on the calling thread and added to the library first.
	 */
	public Optional<WaveDetails> getDetailsForFileNow(String file, boolean compute) {
		String id = identify(file);
		if (id == null) return Optional.empty();

		WaveDetails d = get(id);
		if (compute && !factory.isComplete(d)) {
			try {
				d = analyse(id, new File(file));
			} catch (RuntimeException e) {
				report(e);
			}
		}

		return Optional.ofNullable(d);
	}

	/** The identifier of a file, remembering files outside the tree. */
	private String identify(String file) {
		if (file == null) return null;

		String id = new FileWaveDataProvider(file).getIdentifier();
		if (id != null && !identifierPaths.containsKey(id)) externalPaths.put(id, file);
		return id;
	}

	/**
	 * Reindexes the files and queues an analysis of every indexed sound whose details are not
	 * complete.
	 *
	 * @return a future completed when those analyses are done
	 */
	public CompletableFuture<Void> refresh() {
		if (stopped) return CompletableFuture.completedFuture(null);

		return CompletableFuture.supplyAsync(() -> {
			indexFiles();

			List<CompletableFuture<WaveDetails>> jobs = new ArrayList<>();
			identifierPaths.forEach((id, path) -> {
				if (needsAnalysis(id)) {
					jobs.add(submit(id, new File(path), false));
				}
			});

			return jobs;
		}, refresher).thenCompose(jobs -> CompletableFuture.allOf(jobs.toArray(new CompletableFuture[0])));
	}

	/**
	 * Removes the details of sounds whose files are no longer in the library, except those whose
	 * identifier {@code preserve} accepts.
	 */
	public void cleanup(Predicate<String> preserve) {
		indexFiles();

		for (String id : List.copyOf(details.keySet())) {
			if (identifierPaths.containsKey(id) || externalPaths.containsKey(id)) continue;
			if (preserve != null && preserve.test(id)) continue;

			details.remove(id);
			embeddings.remove(id);
			if (store != null) store.delete(id);
		}
	}

	/** Pauses background analysis; jobs asked for by the user still run. */
	public void pause() { paused = true; }

	/** Resumes background analysis. */
	public void resume() {
		paused = false;
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	public boolean isPaused() { return paused; }

	/** The jobs queued or running. */
	public int getPendingJobs() { return pendingJobs.get(); }

	/** The jobs queued since the queue was last empty. */
	public int getTotalJobs() { return totalJobs.get(); }

	/** The share of those jobs that are done, from 0 to 1; 1 when there are none. */
	public double getProgress() {
		int total = totalJobs.get();
		return total <= 0 ? 1.0 : (total - pendingJobs.get()) / (double) total;
	}

	/**
	 * Whether sounds analysed by an earlier feature model lack features of the current one, so
	 * that the library is being analysed again.
	 */
	public boolean isReanalysisNeeded() {
		String model = currentModelId();
		if (model == null) return false;
		return details.values().stream()
				.anyMatch(d -> d.getFeatures(model) == null && d.hasOtherModelFeatures(model));
	}

	/** The identifier of the current feature model, or null when there is none. */
	public String currentModelId() { return factory.getModelIdentifier(); }

	/** A report of the features held for models other than the current one. */
	public WaveFeatureCleanup otherModelFeatures() {
		return WaveFeatureCleanup.report(this, currentModelId());
	}

	/** The prototype index of this library, or null when none has been computed. */
	public PrototypeIndexData getPrototypeIndex() {
		if (!prototypeIndexLoaded) {
			if (store != null) prototypeIndex = store.getPrototypeIndex();
			prototypeIndexLoaded = true;
		}
		return prototypeIndex;
	}

	/** Keeps (and stores) the prototype index. */
	public void setPrototypeIndex(PrototypeIndexData index) {
		prototypeIndex = index;
		prototypeIndexLoaded = true;
		if (store != null) store.setPrototypeIndex(index);
	}

	/**
	 * Whether the prototype index must be computed again: there is none, or it was computed for
	 * another feature model or another number of sounds.
	 */
	public boolean isPrototypeIndexStale() {
		PrototypeIndexData index = getPrototypeIndex();
		return index == null
				|| !Objects.equals(index.modelIdentifier(), currentModelId())
				|| index.librarySize() != details.size();
	}

	/**
	 * The identifiers of the sounds most similar to the given one, most similar first, leaving
	 * out the excluded ones and those that cannot be compared.
	 */
	public List<String> getSimilar(String identifier, int count, Set<String> exclude) {
		WaveDetails target = get(identifier);
		double[] e = target == null ? null : embedding(target);
		if (e == null) return List.of();

		record Scored(String id, double similarity) { }
		List<Scored> scored = new ArrayList<>();
		for (WaveDetails d : details.values()) {
			String id = d.getIdentifier();
			if (id.equals(identifier) || (exclude != null && exclude.contains(id))) continue;

			double[] other = embedding(d);
			if (other == null || other.length != e.length) continue;
			scored.add(new Scored(id, WaveDetailsFactory.cosine(e, other)));
		}

		return scored.stream()
				.sorted(Comparator.comparingDouble(Scored::similarity).reversed().thenComparing(Scored::id))
				.limit(count)
				.map(Scored::id)
				.toList();
	}

	private double[] embedding(WaveDetails d) {
		String model = currentModelId();
		Embedding cached = embeddings.get(d.getIdentifier());
		if (cached != null && Objects.equals(cached.model(), model)) return cached.vector();

		double[] e = factory.embedding(d);
		if (e != null) embeddings.put(d.getIdentifier(), new Embedding(model, e));
		return e;
	}

	private record Embedding(String model, double[] vector) { }

	/**
	 * Stops the analysis, waiting up to {@code timeout} seconds for the running job; queued jobs
	 * are cancelled.
	 *
	 * @return true when the analysis has stopped
	 */
	public boolean stop(int timeout) {
		stopped = true;
		refresher.shutdownNow();
		worker.interrupt();

		try {
			worker.join(TimeUnit.SECONDS.toMillis(Math.max(0, timeout)) + 1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		synchronized (queued) {
			for (Job job : queued.values()) job.future.cancel(false);
			queued.clear();
			queue.clear();
			pendingJobs.set(0);
		}

		return !worker.isAlive();
	}

	/** Queues an analysis, or returns the one already queued (raising its priority if asked). */
	private CompletableFuture<WaveDetails> submit(String identifier, File file, boolean priority) {
		Job job;

		synchronized (queued) {
			if (stopped) return CompletableFuture.completedFuture(get(identifier));

			job = queued.get(identifier);
			if (job != null) {
				// A job already queued is moved ahead when the user now asks for it.
				if (priority && !job.priority && queue.remove(job)) {
					job.priority = true;
					queue.add(job);
				}
			} else {
				if (pendingJobs.get() == 0) totalJobs.set(0);
				job = new Job(identifier, file, priority, jobSequence.incrementAndGet());
				queued.put(identifier, job);
				totalJobs.incrementAndGet();
				pendingJobs.incrementAndGet();
				queue.add(job);
			}
		}

		// A paused worker is woken, so that a request asked for by the user starts at once.
		if (priority) {
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}

		return job.future;
	}

	private void work() {
		while (!stopped) {
			Job job;

			try {
				if (paused) {
					Job head = queue.peek();
					if (head == null || !head.priority) {
						synchronized (pauseLock) {
							if (paused) pauseLock.wait(POLL_MILLIS);
						}
						continue;
					}
					job = queue.poll();
				} else {
					job = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
					// A pause that came while the worker was already waiting holds the job back.
					if (job != null && paused && !job.priority) {
						queue.add(job);
						continue;
					}
				}
			} catch (InterruptedException e) {
				if (stopped) return;
				continue;
			}

			if (job == null) continue;

			WaveDetails result = null;
			String tried = providers();
			try {
				result = analyse(job.identifier, job.file);
			} catch (RuntimeException e) {
				report(e);
				result = get(job.identifier);
			} finally {
				// Recorded only once the analysis is over, so that a request made while it runs
				// waits for this job instead of taking the sound as tried with no details yet.
				attempts.put(job.identifier, tried);
				synchronized (queued) {
					if (queued.get(job.identifier) == job) {
						queued.remove(job.identifier);
						pendingJobs.decrementAndGet();
					}
				}

				job.future.complete(result);
				notifyProgress();
			}
		}
	}

	/** Completes the details of the sound from its file and keeps them. */
	private WaveDetails analyse(String identifier, File file) {
		WaveDetails existing = get(identifier);
		if (factory.isComplete(existing)) return existing;

		FileWaveDataProvider provider = new FileWaveDataProvider(file);
		WaveDetails d = factory.forProvider(provider, existing);
		// The audio stays in its file; holding it for every sound would fill memory.
		d.setData(null);
		include(d);
		return d;
	}

	private void notifyProgress() {
		DoubleConsumer listener = progressListener;
		if (listener != null) {
			try {
				listener.accept(getProgress());
			} catch (RuntimeException e) {
				warn("Progress listener failed", e);
			}
		}
	}

	private void report(Exception e) {
		Consumer<Exception> listener = errorListener;
		if (listener != null) {
			listener.accept(e);
		} else {
			warn("Analysis failed: " + e.getMessage());
		}
	}

	/** A queued analysis; user requests first, then the order of queueing. */
	private static final class Job implements Comparable<Job> {
		private final String identifier;
		private final File file;
		private final long sequence;
		private final CompletableFuture<WaveDetails> future = new CompletableFuture<>();
		private volatile boolean priority;

		Job(String identifier, File file, boolean priority, long sequence) {
			this.identifier = identifier;
			this.file = file;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public int compareTo(Job o) {
			if (priority != o.priority) return priority ? -1 : 1;
			return Long.compare(sequence, o.sequence);
		}
	}
}
