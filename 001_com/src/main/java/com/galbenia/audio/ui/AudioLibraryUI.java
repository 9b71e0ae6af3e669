/*
 * Gives a user interface a single front over an audio sample library that is rooted at one
 * directory at a time. setRoot tears down any previous index and stores, then builds the on-disk
 * stores under a local "library-store" directory, the browser tree, the indexing library and the
 * group library, and starts an asynchronous legacy migration. Indexing progress goes to a listener
 * and also triggers a throttled save on the "library-save" executor. The select methods turn
 * files, notes and model outputs into details asynchronously and publish them to the spatial and
 * sound data hubs on the FX thread, while a counter tracks lookups still outstanding. The class
 * also builds a shared encoder and feature provider lazily under one lock, persists generated
 * patterns and model outputs to local files, and imports files into the root without overwriting
 * existing ones.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.GeneratedPatternStore;
import com.galbenia.ui.ExecutionManager;
import com.galbenia.ui.FXFeatures;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.galbenia.lifecycle.Destroyable;
import io.galbenia.util.FrequencyCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.WavFile;
import org.galbenia.audio.WaveFeatureCleanup;
import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.AudioDataProvider;
import org.galbenia.audio.data.DelegateWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProviderFilter;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataFeatureProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.sources.StatelessSource;
import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;
import org.galbenia.music.notes.AudioProviderNode;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.persist.assets.Asset;
import org.galbenia.persist.assets.AssetGroup;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.spatial.SoundData;
import org.galbenia.spatial.SoundDataHub;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.spatial.series.SoundDataTimeseries;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.persistence.AudioLayerGroupLibrary;
import org.galbenia.studio.persistence.GeneratedSourceLibrary;
import org.galbenia.studio.persistence.LegacyLibraryMigrator;
import org.galbenia.studio.persistence.LibraryDestination;
import org.galbenia.studio.persistence.ProtobufLayerGroupStore;
import org.galbenia.studio.persistence.ProtobufWaveDetailsStore;

/**
 * Most operations dereference library, root or the stores directly, so setRoot must run before
 * refresh, pause, add, cleanup or any select that reaches the library.
 */
public class AudioLibraryUI implements AssetInfoProvider, FXFeatures, LibraryFeatures, ConsoleFeatures {
	/**
	 * When true, validate logs the exception message for each file it fails to open as a WAV;
	 * otherwise those files are rejected silently.
	 */
	public static boolean enableValidationWarnings = false;
	/**
	 * Minimum number of seconds between saves triggered from updateProgress.
	 */
	public static int saveFrequency = 180;

	private int sampleRate;

	private LibraryTreeItem root;
	/**
	 * Passed to LibraryTreeItem.of only when the tree is built, so a new filter has no effect
	 * until setFilter rebuilds the root.
	 */
	private Predicate<String> filter;

	private DoubleConsumer progressListener;

	private AssetInfoProvider assetProvider;
	private WaveDataFeatureProvider featureProvider;
	private SharedStableAudio3Encoder sourceEncoder;
	/**
	 * Guards featureProvider and sourceEncoder so that lazy creation in getFeatureProvider and
	 * getSourceEncoder cannot interleave with their release in dispose.
	 */
	private final Object encoderLock = new Object();
	private Consumer<Boolean> detailsPendingListener;
	/**
	 * Number of selections whose details lookup has not yet called back; updatePendingSelections
	 * keeps it at zero or above.
	 */
	private final AtomicInteger pendingSelections = new AtomicInteger();

	private AudioLibrary library;
	private ProtobufWaveDetailsStore store;
	private ProtobufLayerGroupStore groupStore;
	private AudioLayerGroupLibrary groupLibrary;
	private PatternLibrary patternLibrary;
	private GeneratedSourceLibrary models;

	private GeneratedPattern generatedPatternRoot;
	private GeneratedPatternStore patternStore;
	private ObservableList<AudioModelOutput> modelOutputs;

	private ExecutionManager execution;
	/**
	 * Holds the details that getDetails(File) has received, keyed by the provider identifier.
	 */
	private FrequencyCache<String, SpatialWaveDetails> detailsCache;

	/**
	 * Null until load or a completed save, so the first progress callback before then always
	 * attempts a save.
	 */
	private Instant lastSave;

	/**
	 * These fields are volatile because the migration callback and the refresh and clear methods
	 * may write them on threads other than the readers.
	 */
	private volatile LegacyLibraryMigrator.Result migrationResult;
	private volatile WaveFeatureCleanup otherModelFeatures;
	private volatile LibraryAnalysisStatus analysisStatus;

	public AudioLibraryUI(int sampleRate) {
		this.sampleRate = sampleRate;
		this.detailsCache = new FrequencyCache<>(400, 0.2);
		this.execution = new ExecutionManager();
	}

	public Predicate<String> getFilter() { return filter; }

	/**
	 * The tree captured the old predicate, so when a root is already set everything is rebuilt
	 * through setRoot on the same path; before any root exists this only stores the predicate.
	 */
	public void setFilter(Predicate<String> filter) {
		this.filter = filter;

		Path rootPath = getRootPath();
		if (rootPath != null) {
			warn("Reassignment of filter requires reloading library root");

			setRoot(rootPath.toFile());
		}
	}

	/**
	 * Synchronized together with saveLibrary, so a periodic save cannot run in the middle of a
	 * teardown. The old library is stopped and saved before its stores are closed, because
	 * saveLibrary flushes store and groupStore and needs them open.
	 */
	public synchronized void setRoot(File root) {
		if (library != null) {
			library.stop();
			saveLibrary();
			library = null;
		}

		if (store != null) {
			store.close();
			store = null;
		}

		if (groupStore != null) {
			groupStore.close();
			groupStore = null;
		}

		// The group library has no close of its own; while it is null, GroupsInLibrary reports no
		// groups and no claimed paths.
		groupLibrary = null;

		if (patternLibrary != null) {
			patternLibrary.close();
			patternLibrary = null;
		}

		// The stores must exist before the library that is built on store. The tree also needs
		// patternLibrary, and its GroupsInLibrary reads groupLibrary on each call, so the tree can
		// be created before groupLibrary is assigned.
		store = new ProtobufWaveDetailsStore(getStoreDirectory());
		groupStore = new ProtobufLayerGroupStore(getGroupStoreDirectory());
		patternLibrary = new PatternLibrary(getPatternStoreDirectory(), root);

		this.root = LibraryTreeItem.of(root, this::validate, filter,
				new GroupsInLibrary(), patternLibrary, this::resolveMember);
		// From here on store is non-null, so load skips the LibraryDestination path and
		// saveLibrary flushes the stores instead of writing through the destination.
		this.library = new AudioLibrary(this.root, sampleRate, store);
		this.library.setProgressListener(this::updateProgress);
		// This may be null when the autoencoder assets are missing; refreshOtherModelFeatures
		// checks for exactly this case.
		this.library.getWaveDetailsFactory().setFeatureProvider(getFeatureProvider());
		this.analysisStatus = new LibraryAnalysisStatus(this.library);
		this.groupLibrary = new AudioLayerGroupLibrary(this.library, groupStore, root);

		// This call comes last because the migrator is constructed with the new library and store.
		startLegacyMigrationIfNeeded();
	}

	/**
	 * Returns at once when the "library" destination holds no legacy data. Otherwise the migration
	 * runs asynchronously and its result lands in migrationResult; on failure it only logs, and
	 * the result stays as it was.
	 */
	private void startLegacyMigrationIfNeeded() {
		LibraryDestination legacyDest = getLibraryDestination();
		if (!LegacyLibraryMigrator.hasLegacyData(legacyDest)) return;
		log("Legacy library data found, starting migration");
		LegacyLibraryMigrator migrator = new LegacyLibraryMigrator(library, legacyDest, store, 512);
		migrator.migrateAsync().thenAccept(result -> {
			this.migrationResult = result;
			log("Legacy migration complete: " + result.migratedCount() + " records migrated");
		}).exceptionally(ex -> { log("Legacy migration failed: " + ex); return null; });
	}

	public LegacyLibraryMigrator.Result getMigrationResult() { return migrationResult; }

	public WaveFeatureCleanup getOtherModelFeatures() { return otherModelFeatures; }

	/**
	 * Recompute the other-model features, or null when no feature provider
	 * is available for this library.
	 */
	public WaveFeatureCleanup refreshOtherModelFeatures() {
		AudioLibrary lib = library;

		// library is copied to a local first, so that a concurrent setRoot cannot swap it between
		// the null check and the call.
		if (lib == null || lib.getWaveDetailsFactory().getFeatureProvider() == null) {
			// Nothing to analyze features with
			otherModelFeatures = null;
		} else {
			otherModelFeatures = lib.otherModelFeatures();
		}

		return otherModelFeatures;
	}

	/**
	 * Both getters report null afterwards, until a migration completes or
	 * refreshOtherModelFeatures runs again.
	 */
	public void clearCleanupState() {
		migrationResult = null;
		otherModelFeatures = null;
	}

	public LibraryAnalysisStatus getAnalysisStatus() {
		return analysisStatus;
	}

	public LibraryTreeItem getRoot() { return root; }

	/** The underlying indexing library. */
	public AudioLibrary getLibrary() { return library; }

	/**
	 * Null before setRoot; setFilter, importFiles and getAvailableFile use this to detect that no
	 * root has been set.
	 */
	public Path getRootPath() {
		if (getRoot() == null) return null;
		return Paths.get(getRoot().getCanonicalPath());
	}

	/**
	 * Resolve a member's identifier to its file on disk via the indexing
	 * library.
	 */
	public File resolveMember(String identifier) {
		return library == null ? null : library.fileFor(identifier);
	}

	/** Resolves the durable groups found in a browser directory, as virtual sources. */
	private class GroupsInLibrary implements LibraryGroups {
		@Override
		public List<Audio.AudioLayerGroup> groupsIn(File directory) {
			return groupLibrary == null ? List.of() : groupLibrary.groupsIn(directory);
		}

		@Override
		public boolean isClaimed(String canonicalPath) {
			return groupLibrary != null
					&& groupLibrary.claimedPaths().contains(canonicalPath);
		}

		@Override
		public long generation() {
			// Reports 0 while no library exists.
			return library == null ? 0L : library.getIndexGeneration();
		}
	}

	@Override
	public ExecutionManager getExecutionManager() { return execution; }

	public DoubleConsumer getProgressListener() { return progressListener; }
	public void setProgressListener(DoubleConsumer progressListener) {
		this.progressListener = progressListener;
	}

	public void setDetailsPendingListener(Consumer<Boolean> detailsPendingListener) {
		this.detailsPendingListener = detailsPendingListener;
	}

	public boolean isDetailsPending() {
		return pendingSelections.get() > 0;
	}

	private void beginPendingSelection() {
		updatePendingSelections(1);
	}

	private void endPendingSelection() {
		updatePendingSelections(-1);
	}

	/**
	 * updateAndGet applies the clamp atomically, so an extra end never drives the count below
	 * zero. The listener receives whether any lookups remain; for example +1 and then -1 gives 0
	 * and reports false. The listener runs on the caller's thread, which may be a details callback
	 * thread.
	 */
	private void updatePendingSelections(int delta) {
		int pending = pendingSelections.updateAndGet(count -> Math.max(0, count + delta));
		if (detailsPendingListener != null) {
			detailsPendingListener.accept(pending > 0);
		}
	}

	public AssetInfoProvider getAssetProvider() { return assetProvider; }

	public void setAssetProvider(AssetInfoProvider assetProvider) {
		this.assetProvider = assetProvider;
	}

	public LibraryDestination getLibraryDestination() {
		// Each call returns a new "library" destination; it is used for migration, the fallback
		// load and save, cleanup and SoundData creation.
		return new LibraryDestination("library");
	}

	/**
	 * The group and pattern stores live in subdirectories of this directory.
	 */
	protected File getStoreDirectory() {
		return new File(SystemUtils.getLocalDestination("library-store"));
	}

	protected File getGroupStoreDirectory() {
		return new File(getStoreDirectory(), "groups");
	}

	protected File getPatternStoreDirectory() {
		return new File(getStoreDirectory(), "patterns");
	}

	public LibraryDestination getModelDestination() {
		return new LibraryDestination("models");
	}

	@Override
	public Optional<AssetGroup> getAssetGroup(String name) {
		// Delegates without a null check, so setAssetProvider must be called before any asset
		// lookup.
		return assetProvider.getAssetGroup(name);
	}

	/**
	 * With a minimum of 1, a group that has zero assets becomes empty and logs a warning; a group
	 * that is absent becomes empty without a warning.
	 */
	public Optional<AssetGroup> getAssetGroup(String name, int minimumAssets) {
		Optional<AssetGroup> group = getAssetGroup(name);
		if (group.isPresent() && group.get().getAllAssets().size() < minimumAssets) {
			warn("Insufficient assets found for " + name);
			return Optional.empty();
		}

		return group;
	}

	public Optional<AssetGroup> getStableAudio3DitAssets() {
		return getAssetGroup("stable-audio-3-dit", 1);
	}

	public Optional<AssetGroup> getStableAudio3ConditionerAssets() {
		return getAssetGroup("stable-audio-3-conditioner", 1);
	}

	public Optional<AssetGroup> getStableAudio3PromptEncoderAssets() {
		return getAssetGroup("stable-audio-3-t5gemma", 1);
	}

	public Optional<AssetGroup> getStableAudio3AutoencoderAssets() {
		return getAssetGroup("stable-audio-3-autoencoder", 1);
	}

	public Optional<AssetGroup> getStableAudio3TokenizerAssets() {
		return getAssetGroup("stable-audio-3-tokenizer", 1);
	}

	/**
	 * Combines the five component groups into one; if any of them is missing, the whole result is
	 * empty, so a partial set is never returned.
	 */
	public Optional<AssetGroup> getStableAudio3Assets() {
		List<Optional<AssetGroup>> groups = List.of(
				getStableAudio3DitAssets(),
				getStableAudio3ConditionerAssets(),
				getStableAudio3PromptEncoderAssets(),
				getStableAudio3AutoencoderAssets(),
				getStableAudio3TokenizerAssets());

		if (groups.stream().anyMatch(Optional::isEmpty)) {
			return Optional.empty();
		}

		List<Asset> all = new ArrayList<>();
		groups.forEach(group -> all.addAll(group.get().getAllAssets()));
		return Optional.of(new AssetGroup(all));
	}

	public Optional<AssetGroup> getSkyTntAssets() {
		return getAssetGroup("skytnt-midi", 1);
	}

	/**
	 * Called getSourceEncoder while holding encoderLock; Java monitors are reentrant, so it can
	 * take the same lock again. A null encoder returns null without caching anything, so later
	 * calls try again.
	 */
	protected WaveDataFeatureProvider getFeatureProvider() {
		synchronized (encoderLock) {
			if (featureProvider == null) {
				SharedStableAudio3Encoder encoder = getSourceEncoder();
				if (encoder == null) {
					return null;
				}

				featureProvider =
						new ConformingAutoEncoderFeatureProvider(
								encoder,
								null,
								"stable-audio-3-autoencoder-full",
								encoder.getChannels(),
								encoder.getAudioLength());
			}

			return featureProvider;
		}
	}

	/**
	 * Creation is attempted only when an asset provider is set and no encoder is cached. Missing
	 * assets warn on every call, and an IOException leaves the encoder null, so the next call
	 * retries.
	 */
	public SharedStableAudio3Encoder getSourceEncoder() {
		synchronized (encoderLock) {
			if (assetProvider != null && sourceEncoder == null) {
				AssetGroup assets = getStableAudio3AutoencoderAssets().orElse(null);
				if (assets == null) {
					warn("Could not find assets for stable-audio-3-autoencoder");
					return null;
				}

				try {
					sourceEncoder = createSourceEncoder(assets);
				} catch (IOException e) {
					warn("Unable to create Stable Audio 3 feature encoder", e);
				}
			}

			return sourceEncoder;
		}
	}

	/**
	 * An overridable hook, so a subclass can supply the encoder another way.
	 */
	protected SharedStableAudio3Encoder createSourceEncoder(AssetGroup assets) throws IOException {
		return SharedStableAudio3Encoder.of(assets);
	}

	/**
	 * The provider is destroyed before the encoder it was built on; both are nulled, so later
	 * getters rebuild them.
	 */
	public void dispose() {
		synchronized (encoderLock) {
			Destroyable.destroy(featureProvider);
			featureProvider = null;

			Destroyable.destroy(sourceEncoder);
			sourceEncoder = null;
		}
	}

	/**
	 * Called by the library as its progress listener. A save is attempted when none has been
	 * recorded or when saveFrequency seconds have passed, and it is skipped while one is already
	 * queued; with lastSave at t=0 and a value of 180, a callback at t=179s does nothing and one
	 * at t=181s queues a save.
	 */
	protected void updateProgress(double progress) {
		if (progressListener != null) {
			progressListener.accept(progress);
		}

		boolean attemptSave = lastSave == null ||
				Instant.now().isAfter(lastSave.plusSeconds(saveFrequency));

		if (attemptSave && !getExecutionManager().getExecutor("library-save").isQueued()) {
			submitImmediate("library-save", this::saveLibrary);
		}
	}

	/**
	 * The destination load runs only when no store is open, which after setRoot is never the case.
	 * Each step has its own catch, so a failing pattern load does not stop model outputs from
	 * loading.
	 */
	public void load() {
		if (store == null) {
			try {
				getLibraryDestination().load(library);
			} catch (Exception e) {
				recordError(e);
			}
		}

		// Resetting this makes the first periodic save wait a full saveFrequency after loading.
		lastSave = Instant.now();

		try {
			loadPatterns();
		} catch (Exception e) {
			recordError(e);
		}

		try {
			loadModelOutputs();
		} catch (Exception e) {
			recordError(e);
		}
	}

	/**
	 * Synchronized with setRoot. With a store open it flushes the wave details store and then the
	 * group store; otherwise it writes the whole library through the destination. Without a
	 * library it does nothing.
	 */
	protected synchronized void saveLibrary() {
		if (library != null) {
			long start = System.currentTimeMillis();

			if (store != null) {
				store.flush();
				if (groupStore != null) groupStore.flush();
			} else {
				getLibraryDestination().save(library);
			}

			lastSave = Instant.now();
			log("Saved audio library in " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Models are saved only if getSynthesizer has loaded them; an IOException there is rethrown
	 * unchecked.
	 */
	public void save() {
		saveLibrary();

		if (models != null) {
			try {
				models.save();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Loads from the pattern store on first use.
	 */
	public GeneratedPattern getGeneratedPatternRoot() {
		if (generatedPatternRoot == null) {
			loadPatterns();
		}

		return generatedPatternRoot;
	}

	/**
	 * Copies patterns.xml from the generated output directory into the local destination. If a
	 * local protobuf or XML file already exists, the generated-output copy is deleted instead.
	 * After a successful copy the source remains until the next call, which finds localLegacy and
	 * deletes it.
	 */
	protected void migratePatterns() {
		File legacy = new File(getGeneratedOutput() + "/patterns.xml");
		if (!legacy.exists() || legacy.isDirectory()) return;

		File patterns = new File(SystemUtils.getLocalDestination("patterns.pb"));
		File localLegacy = new File(SystemUtils.getLocalDestination("patterns.xml"));

		if (patterns.exists() || localLegacy.exists()) {
			legacy.delete();
			return;
		}

		try {
			Files.copy(legacy.toPath(), localLegacy.toPath());
		} catch (IOException e) {
			warn("Unable to migrate patterns from " + legacy.getPath() + " to " + localLegacy.getPath(), e);
		}
	}

	/**
	 * The store is built once and given both the protobuf path and the XML path that
	 * migratePatterns copies into.
	 */
	protected GeneratedPatternStore getPatternStore() {
		if (patternStore == null) {
			patternStore = new GeneratedPatternStore(
					Paths.get(SystemUtils.getLocalDestination("patterns.pb")),
					Paths.get(SystemUtils.getLocalDestination("patterns.xml")));
		}

		return patternStore;
	}

	public void savePatterns() {
		if (generatedPatternRoot == null) return;

		try {
			getPatternStore().save(generatedPatternRoot);
		} catch (IOException e) {
			warn("Unable to save generated patterns", e);
		}
	}

	/**
	 * Migration runs before every load, so any copied XML is already in place when the store
	 * reads.
	 */
	public GeneratedPattern loadPatterns() {
		migratePatterns();
		generatedPatternRoot = getPatternStore().load();
		return generatedPatternRoot;
	}

	/**
	 * Persists the empty root at once, which overwrites the patterns stored before.
	 */
	public GeneratedPattern clearPatterns() {
		generatedPatternRoot = new GeneratedPattern();
		savePatterns();
		return generatedPatternRoot;
	}

	/**
	 * Must run off the FX thread, since it throws there. Details are resolved asynchronously. The
	 * list insertion, the save and onComplete run on the FX thread because modelOutputs is an
	 * observable list. Inserting at index 0 keeps the newest first, matching the order that
	 * loadModelOutputs produces.
	 */
	public void addModelOutput(AudioModelOutput output, Runnable onComplete) {
		if (Platform.isFxApplicationThread()) {
			throw new IllegalArgumentException("Attempting to block UI thread");
		}

		getDetails(soundDataForOutput(output), details -> {
			output.setDelegate(details);

			Platform.runLater(() -> {
				getModelOutputs().add(0, output);
				saveModelOutputs();
				onComplete.run();
			});
		});
	}

	public ObservableList<AudioModelOutput> getModelOutputs() {
		if (modelOutputs == null) {
			modelOutputs = FXCollections.observableArrayList();
		}

		return modelOutputs;
	}

	public void saveModelOutputs() {
		if (modelOutputs == null) return;

		try {
			// Serializes a snapshot copy of the observable list rather than the live list.
			ArrayList<AudioModelOutput> result = new ArrayList<>(modelOutputs);

			new ObjectMapper().writeValue(
					new File(SystemUtils.getLocalDestination("model-patterns.json")),
					result);
		} catch (IOException e) {
			warn("Error saving audio patterns", e);
		}
	}

	/**
	 * Sorts newest first by createdAt. A value of 0 is mapped to Long.MIN_VALUE, so it sorts last
	 * after the reversal; for example 5, 0 and 9 become 9, 5 and 0. The contents are replaced on
	 * the FX thread.
	 */
	public void loadModelOutputs() {
		try {
			File file = new File(SystemUtils.getLocalDestination("model-patterns.json"));
			if (!file.exists()) return;

			AudioModelOutput result[] = new ObjectMapper().readValue(file, AudioModelOutput[].class);

			List<AudioModelOutput> sorted = new ArrayList<>(List.of(result));
			sorted.sort(Comparator.comparingLong((AudioModelOutput o) -> o.getCreatedAt() == 0
							? Long.MIN_VALUE : o.getCreatedAt()).reversed());

			Platform.runLater(() -> {
				getModelOutputs().clear();
				getModelOutputs().addAll(sorted);
			});
		} catch (IOException e) {
			warn("Error loading audio patterns", e);
		}
	}

	/**
	 * Requires a root. The tree children are read on the FX thread, and a full save runs once the
	 * library's refresh future completes.
	 */
	public void refresh() {
		CompletableFuture<Void> refreshed = library.refresh();
		Platform.runLater(root::getChildren);
		refreshed.thenRun(this::save);
	}

	public boolean isPaused() { return library.isPaused(); }
	public void pause() { library.pause(); }
	public void resume() { library.resume(); }

	/**
	 * Removes data providers and other optional assets which are unused.
	 */
	public void cleanup() {
		// This first deletes generated-output files that no pattern or model output references.
		// Only after that does it gather identifiers from the files that remain, so deleted files
		// are not counted when the library decides what to keep.
		getLibraryDestination().cleanup();

		for (File f : getGeneratedOutput().listFiles()) {
			if (!isReferenced(f)) f.delete();
		}

		Set<String> ids = Stream.of(getGeneratedOutput().listFiles())
				.map(File::getPath)
				.map(FileWaveDataProvider::new)
				.map(AudioDataProvider::getIdentifier)
				.collect(Collectors.toSet());
		library.cleanup(ids::contains);
	}

	/**
	 * Loads the models on first use; save persists them only after this has run.
	 */
	public StatelessSource getSynthesizer(NoteAudio input) {
		if (models == null) {
			models = new GeneratedSourceLibrary(getModelDestination());
			models.load();
		}

		return models.getSynthesizer(input);
	}

	/**
	 * First checks the dependent files of each generated pattern child, then the expected WAV path
	 * of each model output. It may load patterns through getGeneratedPatternRoot. A missing or
	 * null file is never referenced.
	 */
	public boolean isReferenced(File f) {
		if (f != null && f.exists()) {
			if (getGeneratedPatternRoot().children()
					.map(GenomicTimeseries::getDependentFiles)
					.flatMap(Collection::stream)
					.anyMatch(t -> match(t, f, true))) {
				return true;
			}

			if (getModelOutputs().stream()
					.map(this::fileForOutput)
					.map(File::new)
					.anyMatch(t -> match(t, f, true))) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	public void add(String file) {
		library.getDetailsForFileNow(file, true);
	}

	/**
	 * A name that yields no file name logs a warning and returns null. Otherwise the data is
	 * written under the root resource path with a non-colliding name, and then indexed
	 * immediately.
	 */
	public File add(String name, WaveData data) {
		String fileName = new SampleFileName(name).fileName();

		if (fileName == null) {
			warn("Cannot add a sample to the library without a name");
			return null;
		}

		File f = getAvailablePath(fileName, Path.of(getRoot().getResourcePath()).resolve(fileName)).toFile();
		data.save(f);
		add(f.getAbsolutePath());
		return f;
	}

	public Optional<String> saveGroup(Audio.AudioLayerGroup group,
									   Function<Audio.AudioLayer, File> wavSource) {
		return saveGroup(group, wavSource, null);
	}

	/**
	 * Warns and returns empty when no root has been set. When a naming function is given, each
	 * layer's file is chosen through memberFile inside the root. The group store is flushed as
	 * soon as a key is returned, so the group does not wait for the periodic save.
	 */
	public Optional<String> saveGroup(Audio.AudioLayerGroup group,
									   Function<Audio.AudioLayer, File> wavSource,
									   Function<Audio.AudioLayer, String> naming) {
		if (groupLibrary == null) {
			warn("Cannot save a group before a library root is set");
			return Optional.empty();
		}

		Optional<String> key = groupLibrary.includeGroup(group, wavSource,
				naming == null ? null : layer -> memberFile(naming.apply(layer)));
		if (key.isPresent() && groupStore != null) groupStore.flush();
		return key;
	}

	/** An available file in the library for the given name. */
	private File memberFile(String name) {
		// Null when the name yields no file name or, through getAvailableFile, when no root is set
		// or the name resolves outside the root.
		String fileName = new SampleFileName(name).fileName();
		return fileName == null ? null : getAvailableFile(fileName);
	}

	public List<Audio.AudioLayerGroup> allGroups() {
		return groupLibrary == null ? List.of() : groupLibrary.allGroups();
	}

	public AudioLayerGroupLibrary getGroupLibrary() { return groupLibrary; }

	/** Persists the pattern elements under the given name. */
	public String savePattern(String name, List<PatternElement> elements) {
		if (patternLibrary == null) {
			warn("Cannot save a pattern before a library root is set");
			return null;
		}

		return patternLibrary.save(name, elements);
	}

	/** The elements of a pattern node, or null when it cannot be realized. */
	public List<PatternElement> loadPattern(LibraryNode.PatternNode node) {
		return node == null ? null : loadPattern(node.identifier());
	}

	/** The elements of a pattern by identifier, or null when it cannot be realized. */
	public List<PatternElement> loadPattern(String identifier) {
		return patternLibrary == null ? null : patternLibrary.load(identifier);
	}

	public PatternLibrary getPatternLibrary() { return patternLibrary; }

	/** Imports a sound's file under the given name. */
	public List<File> importSound(String name, SoundData sound) {
		// Returns an empty list when there is no sound, no file or the file is missing. Otherwise
		// the file is imported under the given name, whatever its own name is.
		if (sound == null || sound.getFile() == null) return List.of();

		java.io.File file = new java.io.File(sound.getFile());
		if (!file.exists()) return List.of();

		return importFiles(List.of(file), path -> name);
	}

	public List<File> importFiles(List<File> files) {
		// The default naming keeps each source file's own name.
		return importFiles(files, path -> path.getFileName().toString());
	}

	public List<File> importFiles(List<File> files, Function<Path, String> naming) {
		return importFiles(null, files, naming, null);
	}

	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files) {
		return importFiles(filter, files, (DoubleConsumer) null);
	}

	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files, DoubleConsumer progress) {
		return importFiles(filter, files,
				path -> path.getFileName().toString(), progress);
	}

	/**
	 * Imports files into the library root, naming each with the given function
	 * and coercing its path to match the filter when one is supplied.
	 */
	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files,
								   Function<Path, String> naming,
								   java.util.function.DoubleConsumer progress) {
		// Returns null, not an empty list, when no root is set; files go straight into the root.
		Path root = getRootPath();

		if (root == null) {
			return null;
		} else {
			return importFiles(root, root, filter, files, naming, progress);
		}
	}

	/** Prevents overwrite of files by appending an index. */
	public File getAvailableFile(String originalName) {
		// Falls back to "untitled" when no leaf can be taken from the name. After normalizing, any
		// target that is not under the root, such as one that climbs out with "..", logs a warning
		// and yields null.
		Path root = getRootPath();
		if (root == null) return null;

		String leafName = new SampleFileName(originalName).leaf();
		if (leafName == null) leafName = "untitled";

		Path targetPath = root.resolve(leafName).normalize();

		if (!targetPath.startsWith(root)) {
			warn("Ignoring library name that resolves outside the library: " + originalName);
			return null;
		}

		return getAvailablePath(leafName, targetPath).toFile();
	}

	/** Prevents overwrite of files by appending an index. */
	public Path getAvailablePath(String originalName, Path targetPath) {
		// Each candidate is built from originalName with an index before the last dot: if kick.wav
		// exists it tries kick_0.wav, then kick_1.wav, and a name with no dot such as "snare"
		// becomes "snare_0". The candidate stays in targetPath's directory, so a filter-coerced
		// directory is kept.
		int j = 0;

		while (Files.exists(targetPath)) {
			String name = originalName;
			String suffix = "";

			if (originalName.contains(".")) {
				int index = originalName.lastIndexOf(".");
				suffix = originalName.substring(index);
				name = name.substring(0, index);
			}

			targetPath = targetPath.resolveSibling(name + "_" + j + suffix);
			j++;
		}

		return targetPath;
	}

	protected List<File> importFiles(Path root, Path destination,
									  FileWaveDataProviderFilter filter,
									  List<File> files, Function<Path, String> naming,
									  DoubleConsumer progress) {
		// A nested directory reports its 0 to 1 run as this entry's share of the whole.
		double count = files.size();

		// Only one directory level is made here. If it cannot be made, or if a file sits at that
		// path, the same files are imported into the root instead.
		File destinationFile = destination.toFile();
		if (!destinationFile.exists()) {
			if (!destinationFile.mkdir()) {
				// Revert to root
				return importFiles(filter, files, naming, progress);
			}
		} else if (destinationFile.isFile()) {
			// Revert to root
			return importFiles(filter, files, naming, progress);
		}

		// Each nested call reports 0 and 1 at its ends, which the parent maps to this entry's
		// start and end.
		if (progress != null) progress.accept(0);
		List<File> results = new ArrayList<>();

		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).isDirectory()) {
				File children[] = files.get(i).listFiles();
				if (children != null) {
					double start = i;
					// For example, with 4 entries and a directory at index 1 reporting 0.5, the
					// overall value is (1 + 0.5) / 4 = 0.375.
					DoubleConsumer nested = progress == null ? null
							: p -> progress.accept((start + p) / count);
					results.addAll(importFiles(root, destination.resolve(files.get(i).getName()),
							filter, List.of(children), naming, nested));
				}
			} else {
				Path sourcePath = files.get(i).toPath();
				// The naming function sees the full source path, but only its result is used as
				// the target name.
				String originalName = naming.apply(sourcePath);
				Path targetPath = destination.resolve(originalName);

				if (filter != null) {
					// The filter receives the target path relative to the root, and the coerced
					// result is resolved against destination.
					Path coerced = filter.coerceToMatch(root.relativize(targetPath));
					targetPath = destination.resolve(coerced);
				}

				targetPath = getAvailablePath(originalName, targetPath);
				try {
					// Parents are created because coercion may add subdirectories that do not
					// exist yet.
					Files.createDirectories(targetPath.getParent());
					Files.copy(sourcePath, targetPath);
					File out = targetPath.toFile();
					// The copy is indexed by its canonical path at once, so it appears in the
					// library without waiting for a refresh.
					add(out.getCanonicalPath());
					results.add(out);
				} catch (IOException e) {
					// A failed copy is left out of the results, but the finally block still
					// advances progress.
					e.printStackTrace();
				} finally {
					if (progress != null) progress.accept((i + 1) / count);
				}
			}
		}

		if (progress != null) progress.accept(1);
		return results;
	}

	/**
	 * Used as the tree validator. A .DS_Store entry is rejected by name without opening it. Only
	 * files with a positive sample rate and frame count pass, and any failure to open or read
	 * counts as invalid.
	 */
	public boolean validate(File f) {
		if (".DS_Store".equals(f.getName())) return false;

		try (WavFile wav = WavFile.openWavFile(f)) {
			return wav.getSampleRate() > 0 && wav.getNumFrames() > 0;
		} catch (Exception e) {
			if (enableValidationWarnings) {
				warn(e.getMessage());
			}

			return false;
		}
	}

	public void select(AudioProviderNode node) {
		// A node that is not indexed falls back to its file when that file exists on disk.
		WaveDataProvider sample = find(node.getName(), node.getIdentifier());
		if (sample == null) {
			warn("Could not find sample for " + node.getName());
			return;
		}

		// For a delegate node, the sample is wrapped so that only the slice at that offset and
		// length is selected.
		if (node.isDelegate()) {
			sample = new DelegateWaveDataProvider(sample, node.getDelegateOffset(), node.getLength());
		}

		select(new NoteAudioProvider(sample, null));
	}

	public void select(NoteAudioProvider note) {
		// A plain file is selected by path through an asynchronous lookup. A slice of a file
		// fetches the file's details immediately and narrows them to the slice's offset and count,
		// selecting nothing if there are none. Any other provider is selected as sound data only,
		// with no timeseries.
		if (note.getProvider() instanceof FileWaveDataProvider provider) {
			select(provider.getResourcePath());
		} else if (note.getProvider() instanceof DelegateWaveDataProvider &&
				((DelegateWaveDataProvider) note.getProvider()).getDelegate() instanceof FileWaveDataProvider delegateFile) {
			int offset = ((DelegateWaveDataProvider) note.getProvider()).getDelegateOffset();
			int length = note.getProvider().getCount();
			library.getDetailsForFileNow(delegateFile.getResourcePath())
					.ifPresent(p -> select(SoundData.create(getLibraryDestination(), note), new SpatialWaveDetails(p, offset, length)));
		} else {
			select(SoundData.create(getLibraryDestination(), note), null);
		}
	}

	public void select(String file) {
		if (file == null) return;

		// The counter rises before the lookup and falls when its callback arrives, even if the
		// details are null.
		beginPendingSelection();
		getDetails(new SoundData(file), timeseries -> {
			endPendingSelection();
			Platform.runLater(() -> select(timeseries));
		});
	}

	public void select(AudioModelOutput output) {
		// Caches the looked-up details on the output, so later selections of the same output skip
		// the lookup.
		if (output.getDelegate() == null) {
			beginPendingSelection();
			getDetails(soundDataForOutput(output), details -> {
				endPendingSelection();
				output.setDelegate(details);
				select(output.getDelegate());
			});
		} else {
			select(output.getDelegate());
		}
	}

	public void select(SpatialTimeseries timeseries) {
		// A SoundDataTimeseries brings its own sound data; otherwise the key becomes one. With no
		// key, only the spatial hub is told.
		if (timeseries == null || timeseries.isEmpty()) {
			return;
		} else if (timeseries instanceof SoundDataTimeseries) {
			select(((SoundDataTimeseries) timeseries).getSoundData(), timeseries);
		} else if (timeseries.getKey() != null) {
			select(new SoundData(timeseries.getKey()), timeseries);
		} else {
			select(null, timeseries);
		}
	}

	private void select(SoundData sound, SpatialTimeseries timeseries) {
		Runnable r = () -> {
			SpatialDataHub.getCurrent().selected(timeseries);
			if (sound != null) SoundDataHub.getCurrent().selected(sound);
		};

		// The hubs are always updated on the FX thread, inline when the caller is already on it.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

	public SpatialWaveDetails getDetails(File f) {
		if (f == null || !f.exists()) return null;

		FileWaveDataProvider provider = new FileWaveDataProvider(f.getPath());
		String id = provider.getIdentifier();

		// On a cache miss the details are only requested, with a callback that fills the cache, so
		// this returns null unless that callback ran before library.getDetails returned.
		if (!detailsCache.containsKey(id)) {
			library.getDetails(id, d -> detailsCache.put(id, new SpatialWaveDetails(d)), false);
		}

		return detailsCache.get(id);
	}

	public void getDetails(String key, WaveData data, Consumer<SoundDataTimeseries> consumer) {
		getDetails(SoundData.create(getLibraryDestination(), key, data), consumer);
	}

	public void getDetails(SoundData data, Consumer<SoundDataTimeseries> consumer) {
		// The consumer always hears back: null for missing data or file, or when the library
		// returns no details.
		if (data == null || data.getFile() == null) {
			consumer.accept(null);
			return;
		}

		library.getDetailsForFile(data.getFile(), details ->
				consumer.accept(details == null ? null : new SoundDataTimeseries(data, details)), true);
	}

	public WaveDataProvider find(String identifier) {
		return getLibrary().find(identifier);
	}

	public WaveDataProvider find(String file, String identifier) {
		WaveDataProvider sample = find(identifier);

		if (sample == null) {
			warn("Could not find sample for id " + identifier);

			if (new File(file).exists()) {
				sample = new FileWaveDataProvider(file);
			}
		}

		return sample;
	}

	public SoundData getSoundData(String identifier) {
		WaveDataProvider provider = getLibrary().find(identifier);
		// An unknown identifier still yields a SoundData, built from the identifier itself, along
		// with a warning.
		if (provider == null) {
			warn("Could not find provider for " + identifier);
			return new SoundData(identifier);
		}

		return SoundData.create(provider);
	}

	public String fileForOutput(AudioModelOutput pattern) {
		// isReferenced and soundDataForOutput both rely on this WAV path in the generated output
		// directory, named by the output's key.
		return getGeneratedOutput() + "/" + pattern.getKey() + ".wav";
	}

	public SoundData soundDataForOutput(AudioModelOutput pattern) {
		return new SoundData(fileForOutput(pattern));
	}

	@Override
	public Console console() { return AudioScene.console; }

	/**
	 * For example "a/b/c.wav" gives "c.wav" and null gives "null"; only "/" counts as a separator.
	 */
	public static String shortName(String path) {
		if (path == null) return "null";
		if (path.contains("/")) return path.substring(path.lastIndexOf("/") + 1);
		return path;
	}
}
