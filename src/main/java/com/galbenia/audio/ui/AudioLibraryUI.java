/*
 * Coordinates the audio sample library for the UI. setRoot tears down the previous wave-details
 * store, group store, pattern library and AudioLibrary, then builds new ones on the new root and
 * wires them into the browser tree. The source encoder, the feature provider built on it and the
 * tagging model are created lazily under one lock and handed to the library's details factory.
 * Selections from tree nodes, notes, files, model outputs or timeseries are resolved to sound data
 * and details, then published to the data hubs on the FX thread through a sequencer ticket. Model
 * outputs and generated patterns persist to local files. Imports, hand-offs and cleanup move audio
 * files in and out of the library root, and files that are referenced or retained are kept.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.audio.pattern.GeneratedPatternStore;
import com.galbenia.audio.pattern.ui.RetiredAssetCleanup;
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
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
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
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDataFeatureProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTagProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.audio.sources.StatelessSource;
import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;
import org.galbenia.ml.StateDictionary;
import org.galbenia.ml.clap.Clap2;
import org.galbenia.ml.clap.Clap2Tokenizer;
import org.galbenia.ml.clap.TagVocabulary;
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
 * The main UI-facing controller for the audio library, acting as the central
 * coordinator between the audio library browser and the rest of the application.
 *
 * <p>Manages:</p>
 * <ul>
 *   <li>Library root ({@link LibraryTreeItem}) for the file-system-backed sample library</li>
 *   <li>Generated pattern library ({@link GeneratedPattern})</li>
 *   <li>Model output history ({@link AudioModelOutput} items shown in the output panel)</li>
 *   <li>Feature provisioning for AI-based similarity search (via {@link ConformingAutoEncoderFeatureProvider})</li>
 * </ul>
 *
 */
public class AudioLibraryUI implements AssetInfoProvider, FXFeatures, LibraryFeatures, ConsoleFeatures {
	/**
	 * When {@code true}, validation warnings are printed to the console.
	 * Disabled by default to reduce noise when scanning large libraries.
	 */
	public static boolean enableValidationWarnings = false;

	/** How often (in seconds) to persist library progress to disk during analysis. */
	public static int saveFrequency = 180;

	/**
	 * Seconds to wait for the analysis thread to stop before reloading the root.
	 * If the thread is still active the previous store is left open.
	 */
	public static int rootChangeTimeout = 5;

	/**
	 * Seconds to wait for the analysis thread to stop before saving the library
	 * on application quit. Anything still unanalysed is picked up on the next launch.
	 */
	public static int quitTimeout = 30;

	/** Audio sample rate in Hz used for all loading and processing. */
	private int sampleRate;

	/** Root of the sample browser tree. */
	private LibraryTreeItem root;

	/** Optional predicate for filtering library entries by filename. */
	private Predicate<String> filter;

	/**
	 * Predicate for filtering patterns out of the tree by file name. Defaults to
	 * accepting everything.
	 */
	private Predicate<String> patternNameFilter = name -> true;

	/** Invoked with fractional library-load progress (0–1). */
	private DoubleConsumer progressListener;

	/**
	 * Invoked whenever the library's analysis status may have changed, so the
	 * status footer redraws.
	 */
	private volatile Runnable statusRepaintListener;

	/** Provides asset group lookups by name. */
	private AssetInfoProvider assetProvider;

	/** Feature provider stack used for AI-based similarity scoring. */
	private WaveDataFeatureProvider featureProvider;
	/**
	 * Encoder created on first need by getSourceEncoder. It is read and written only while
	 * encoderLock is held, and dispose releases it and sets it back to null.
	 */
	private SharedStableAudio3Encoder sourceEncoder;
	/**
	 * Tagging model created on first need by getTaggingModel. It stays null while its assets are
	 * missing or creation fails, so each later call tries to build it again.
	 */
	private Clap2 clap2;
	/**
	 * Single monitor for the encoder, the feature provider and the tagging model. Concurrent
	 * callers therefore build each one at most once, and dispose cannot interleave with a build in
	 * progress.
	 */
	private final Object encoderLock = new Object();
	/** Notified whenever a selection's details start or finish loading. */
	private final List<Consumer<Boolean>> detailsPendingListeners = new ArrayList<>();
	/**
	 * Number of selections whose details are still loading. updatePendingSelections keeps it from
	 * going below zero, and listeners learn only whether it is above zero.
	 */
	private final AtomicInteger pendingSelections = new AtomicInteger();
	/**
	 * Hands out one ticket per public select call. Every publish goes through that ticket, so the
	 * sequencer decides whether a given selection's result reaches the hubs.
	 */
	private final SelectionSequencer selections = new SelectionSequencer();
	/**
	 * Tracks files held by running operations. Deleting a removed model output's file waits until
	 * those holds are released, and cleanup skips any file that is still retained.
	 */
	private final FileRetention fileRetention = new FileRetention();
	/**
	 * Maps the identifier of each file copied in by importFiles to its copy. libraryCopyOf falls
	 * back to this map when the library index has no file for an identifier, and setRoot clears
	 * it.
	 */
	private final Map<String, File> importedCopies = new ConcurrentHashMap<>();

	/** The audio library. **/
	private AudioLibrary library;

	/** The user's explicit pause choice, independent of whether a library is loaded. */
	private boolean analysisPaused;
	/**
	 * Wave-details store of the current root. When it is non-null, load skips the legacy
	 * destination and saveLibrary flushes this store instead of serialising the library.
	 */
	private ProtobufWaveDetailsStore store;

	/** Persistent store for user-curated audio layer groups. */
	private ProtobufLayerGroupStore groupStore;

	/** Manager composing {@link #library} and {@link #groupStore} into the group API. */
	private AudioLayerGroupLibrary groupLibrary;
	/**
	 * Pattern files of the current root. setRoot closes it and builds a new one, and the browser
	 * tree is given the same instance.
	 */
	private PatternLibrary patternLibrary;

	/** Audio model assets and invocation engine. */
	private GeneratedSourceLibrary models;

	/** Root node of the generated pattern tree. */
	private GeneratedPattern generatedPatternRoot;

	/**
	 * Created on first use by getPatternStore, with the local patterns.pb and patterns.xml paths.
	 * It is kept across root changes because it is not tied to the library root.
	 */
	private GeneratedPatternStore patternStore;

	/** Model outputs to display in the output panel (ordered newest-to-oldest). */
	private ObservableList<AudioModelOutput> modelOutputs;

	/** Manager for background execution tasks (e.g. periodic library saves). */
	private ExecutionManager execution;

	/** Cache of resolved waveform details keyed by identifier. */
	private FrequencyCache<String, SpatialWaveDetails> detailsCache;

	/** Timestamp of the last library save; used to throttle auto-save behaviour. */
	private Instant lastSave;

	/** Result of the most recent legacy data migration, or null if none attempted. */
	private volatile LegacyLibraryMigrator.Result migrationResult;

	/** Cleanup report for features left behind by a superseded understanding model. */
	private volatile WaveFeatureCleanup otherModelFeatures;
	/**
	 * Set by setTagVocabulary. While it is null there is no tag provider, no tagger, no stale-tag
	 * report and no category suggestion.
	 */
	private volatile TagVocabulary tagVocabulary;
	/** Group assignment for tag terms. */
	private volatile Map<String, String> tagGroups = Map.of();
	/**
	 * Built from the fixed model name clap2-small and the vocabulary's own version, or null when
	 * there is no vocabulary. refreshOtherTags and the suggestion methods compare against it.
	 */
	private volatile TagModelVersion currentTagVersion;
	/**
	 * Latest report from refreshOtherTags. It is cleared when the vocabulary is removed and by
	 * clearCleanupState.
	 */
	private volatile WaveFeatureCleanup otherModelTags;
	/**
	 * Latest scan from refreshRetiredAssets. Unlike the library reports it does not depend on the
	 * current root.
	 */
	private volatile RetiredAssetCleanup retiredAssets;
	/**
	 * Used by both refreshCategoryCandidates and refreshTagMatches. It can be replaced through its
	 * setter but never set to null.
	 */
	private volatile CategorySuggestionFactory categorySuggestions =
			CategorySuggestionFactory.withDefaults();
	/**
	 * Cached result of refreshCategoryCandidates. It is reset to empty on every setRoot, because
	 * its entries refer to the old library's files.
	 */
	private volatile List<CategorySuggestion> categoryCandidates = List.of();
	/**
	 * Cached result of refreshTagMatches, reset on every setRoot for the same reason as the
	 * category candidates.
	 */
	private volatile Map<String, Set<String>> tagMatches = Map.of();

	/** What the library analysis is doing at any given moment. */
	private volatile LibraryAnalysisStatus analysisStatus;

	/**
	 * Constructs the library UI controller.
	 *
	 * @param sampleRate The audio sample rate in Hz.
	 */
	public AudioLibraryUI(int sampleRate) {
		// Only the cache and the execution manager exist after construction. The library, the
		// stores and the tree stay null until setRoot is called.
		this.sampleRate = sampleRate;
		detailsCache = new FrequencyCache<>(400, 0.2);
		execution = new ExecutionManager();
	}

	/** Returns the current library entry filter, or {@code null} if none is set. */
	public Predicate<String> getFilter() { return filter; }

	/**
	 * Sets a filter for library entries and reloads the library root (if already set)
	 * to apply the new filter immediately.
	 *
	 * @param filter The predicate to apply when scanning the library directory, or
	 *               {@code null} to show all files.
	 */
	public void setFilter(Predicate<String> filter) {
		this.filter = filter;

		// The library is reloaded only when a root already exists. Before that, the new filter
		// simply takes effect at the first setRoot.
		Path rootPath = getRootPath();
		if (rootPath != null) {
			warn("Reassignment of filter requires reloading library root");
			setRoot(rootPath.toFile());
		}
	}

	/**
	 * Sets the predicate that filters patterns out of the tree by file name. It
	 * takes effect the next time the library root is set.
	 *
	 * @param patternNameFilter The predicate, or {@code null} to accept everything.
	 */
	public void setPatternNameFilter(Predicate<String> patternNameFilter) {
		// Null is replaced with an accept-all predicate, so setRoot always passes a non-null
		// pattern filter to LibraryTreeItem.
		this.patternNameFilter =
				patternNameFilter == null ? name -> true : patternNameFilter;
	}

	/**
	 * Sets a new root directory for the audio library, tearing down the existing
	 * library and creating a fresh one on the new path.
	 *
	 * @param root The new library root directory to set.
	 */
	public synchronized void setRoot(File root) {
		// Starts true so that, when there is no previous library, an existing store is still
		// closed below.
		boolean terminated = true;
		// The suggestions, matches and imported copies all describe the old root, so they are
		// dropped before anything new is built.
		categoryCandidates = List.of();
		tagMatches = Map.of();
		importedCopies.clear();

		if (library != null) {
			// Analysis must stop before its store can be closed. The wait is bounded by
			// rootChangeTimeout, and the library is saved whether or not it stopped in time.
			terminated = stopAndSaveLibrary(rootChangeTimeout);
			library = null;
		}

		if (store != null) {
			// The store is only closed once its analysis has stopped
			if (terminated) {
				store.close();
			} else {
				warn("Leaving the previous library store open: its analysis has not stopped");
			}

			// The field is cleared either way, so the new root always gets a fresh store.
			store = null;
		}

		if (groupStore != null) {
			// Unlike the wave-details store, the group store is closed unconditionally.
			groupStore.close();
			groupStore = null;
		}
		// The group library wraps the old library and group store, so it is dropped along with
		// them.
		groupLibrary = null;

		if (patternLibrary != null) {
			patternLibrary.close();
			patternLibrary = null;
		}

		// New objects are built in dependency order: first the stores, then the tree that reads
		// groups and patterns, then the library over the tree and store, and last the group
		// library over both.
		store = new ProtobufWaveDetailsStore(getStoreDirectory());
		groupStore = new ProtobufLayerGroupStore(getGroupStoreDirectory());
		patternLibrary = new PatternLibrary(getPatternStoreDirectory(), root);
		// GroupsInLibrary reads groupLibrary and library at each call rather than at construction.
		// The tree can therefore be built here even though both fields are assigned after it.
		this.root = LibraryTreeItem.of(root, this::validate, filter,
				patternNameFilter, new GroupsInLibrary(), patternLibrary,
				this::resolveMember);
		library = new AudioLibrary(this.root, sampleRate, store);
		// A pause the user chose while no library was loaded carries over to the new library.
		if (analysisPaused) library.pause();
		library.setProgressListener(this::updateProgress);
		// The feature provider may be null when the autoencoder assets are missing.
		// retryAudioUnderstanding can install it later without reloading the root.
		library.getWaveDetailsFactory().setFeatureProvider(getFeatureProvider());
		// Tags are attached only when both a vocabulary and a scorer are available. Otherwise the
		// factory keeps whatever tag provider it had.
		getTagProvider().ifPresent(library.getWaveDetailsFactory()::setTagProvider);
		analysisStatus = new LibraryAnalysisStatus(library);
		groupLibrary = new AudioLayerGroupLibrary(library, groupStore, root);
		// From now on, drags of files from outside are redirected to their copy in this root's
		// library when one exists.
		DragSupport.setExternalFileResolver(this::libraryCopyOf);
		// Migration is started only after the store and the library exist, because the migrator is
		// given both.
		startLegacyMigrationIfNeeded();
	}

	/**
	 * Returns the copy of {@code file} that lives in this library, or {@code file}
	 * itself when there is none.
	 *
	 * <p>The copy is found by the file's identifier rather than its location,
	 * first in the library index and then among the files imported into it.</p>
	 *
	 * @param file The file a drag is carrying, or {@code null}.
	 * @return The file to carry instead.
	 */
	public File libraryCopyOf(File file) {
		AudioLibrary lib = getLibrary();
		// A null file, a path that is not a regular file, or having no library all return the
		// input unchanged, so callers can always carry the result.
		if (lib == null || file == null || !file.isFile()) return file;

		// A null identifier means the file cannot be matched, so the original is returned.
		String identifier = new FileWaveDataProvider(file).getIdentifier();
		if (identifier == null) return file;

		File copy = lib.indexedFileFor(identifier);
		// The library index is tried first. The copies recorded by importFiles are used only when
		// the index has no file for the identifier.
		if (copy == null) copy = importedCopies.get(identifier);
		// A recorded copy that has since been deleted or replaced by a directory is ignored, and
		// the dragged file is returned instead.
		return copy != null && copy.isFile() ? copy : file;
	}

	/**
	 * Triggers legacy data migration in the background if legacy library data is found.
	 */
	private void startLegacyMigrationIfNeeded() {
		LibraryDestination legacyDest = getLibraryDestination();
		// When there is no legacy data, no migration runs and migrationResult stays null.
		if (!LegacyLibraryMigrator.hasLegacyData(legacyDest)) {
			return;
		}

		log("Legacy library data found, starting migration");
		LegacyLibraryMigrator migrator = new LegacyLibraryMigrator(
				library, legacyDest, store, 512);

		// The result is stored from the thread that completes the migration. The volatile field
		// lets UI readers see it, and a failure is only logged, leaving the result null.
		migrator.migrateAsync().thenAccept(result -> {
			migrationResult = result;
			log("Legacy migration complete: " + result.migratedCount() + " records migrated");
		}).exceptionally(ex -> {
			log("Legacy migration failed: " + ex);
			return null;
		});
	}

	/**
	 * Returns the result of the most recent legacy data migration, or {@code null}
	 * if migration hasn't been attempted.
	 *
	 * @return The migration result, or null.
	 */
	public LegacyLibraryMigrator.Result getMigrationResult() {
		return migrationResult;
	}

	/**
	 * The most recent report of features left behind by a superseded understanding
	 * model, or {@code null} when none has been scanned for the current root.
	 */
	public WaveFeatureCleanup getOtherModelFeatures() { return otherModelFeatures; }

	/** Scans the current root for superseded feature generations and retains the result. */
	public WaveFeatureCleanup refreshOtherModelFeatures() {
		AudioLibrary lib = library;
		// Without a library or a feature provider there is nothing to compare stored features
		// against, so the report is null rather than empty.
		otherModelFeatures = lib == null || lib.getWaveDetailsFactory().getFeatureProvider() == null
				? null : lib.otherModelFeatures();
		return otherModelFeatures;
	}

	/** The most recent scan for retired installed models, or {@code null}. */
	public RetiredAssetCleanup getRetiredAssets() { return retiredAssets; }

	/** Scans the installed models for retired ones and retains the result. */
	public RetiredAssetCleanup refreshRetiredAssets() {
		retiredAssets = RetiredAssetCleanup.scanInstalled();
		return retiredAssets;
	}

	/** Forgets the library cleanup scans and rescans for retired models. */
	public void clearCleanupState() {
		migrationResult = null;
		otherModelFeatures = null;
		otherModelTags = null;
		// The library reports stay null until they are refreshed again, but the retired-model
		// report is rebuilt at once.
		refreshRetiredAssets();
	}

	public void setTagVocabulary(TagVocabulary vocabulary) {
		tagVocabulary = vocabulary;
		// A vocabulary with a different version yields a different TagModelVersion. Tags recorded
		// under the earlier one then no longer match getCurrentTagVersion.
		currentTagVersion = vocabulary == null ? null :
				new TagModelVersion("clap2-small", vocabulary.getVersion());
		// The stale-tag report cannot be computed without a current version, so it is dropped.
		// Setting a new vocabulary keeps the old report until refreshOtherTags runs.
		if (vocabulary == null) otherModelTags = null;
	}

	/** The vocabulary and model version tags in this library are compared against. */
	public TagModelVersion getCurrentTagVersion() { return currentTagVersion; }

	public TagVocabulary getTagVocabulary() { return tagVocabulary; }

	public void setTagGroups(Map<String, String> groups) {
		// Copied, so later changes to the caller's map do not reach the suggestions. Map.copyOf
		// also rejects null keys and values.
		tagGroups = Map.copyOf(Objects.requireNonNull(groups, "groups"));
	}

	public Optional<VocabularyTagger> createTagger(TagScorer scorer) {
		// The volatile vocabulary is read once, so a concurrent setTagVocabulary cannot set it to
		// null between the check and its use.
		TagVocabulary vocabulary = tagVocabulary;
		if (vocabulary == null) return Optional.empty();
		return Optional.of(new VocabularyTagger("clap2-small", vocabulary, scorer));
	}

	/** The most recent scan for tags produced by a superseded vocabulary or model. */
	public WaveFeatureCleanup getOtherTags() { return otherModelTags; }

	/** Scans the current root for superseded tags and retains the result. */
	public WaveFeatureCleanup refreshOtherTags() {
		AudioLibrary lib = library;
		TagModelVersion current = currentTagVersion;
		// Either a missing library or a missing current version gives null rather than an empty
		// report.
		otherModelTags = lib == null || current == null ? null : WaveFeatureCleanup.report(lib, current);
		return otherModelTags;
	}

	/** The most recent category suggestions. */
	public List<CategorySuggestion> getCategoryCandidates() { return categoryCandidates; }

	public void setCategorySuggestionFactory(CategorySuggestionFactory factory) {
		categorySuggestions = Objects.requireNonNull(factory, "factory");
	}

	/** Recomputes candidates from the current vocabulary and active tag generation. */
	public List<CategorySuggestion> refreshCategoryCandidates() {
		AudioLibrary lib = library;
		TagVocabulary vocabulary = tagVocabulary;
		TagModelVersion current = currentTagVersion;
		// Any missing input gives an empty list, never null.
		if (lib == null || vocabulary == null || current == null) categoryCandidates = List.of();
		else {
			// The index is rebuilt first so that lib::indexedFileFor, which is passed to the
			// factory, maps identifiers against the current files.
			lib.indexFiles();
			categoryCandidates = categorySuggestions.suggest(vocabulary, tagGroups, current,
					lib.allDetails(), lib::indexedFileFor);
		}
		return categoryCandidates;
	}

	/** The most recently computed tag matches. */
	public Map<String, Set<String>> getTagMatches() { return tagMatches; }

	/** Recomputes tag matches from the current vocabulary and active tag generation. */
	public Map<String, Set<String>> refreshTagMatches() {
		AudioLibrary lib = library;
		TagVocabulary vocabulary = tagVocabulary;
		TagModelVersion current = currentTagVersion;
		// Mirrors refreshCategoryCandidates: missing inputs give an empty map, and otherwise the
		// index is rebuilt before the matches are computed.
		if (lib == null || vocabulary == null || current == null) tagMatches = Map.of();
		else {
			lib.indexFiles();
			tagMatches = categorySuggestions.matches(vocabulary, tagGroups, current,
					lib.allDetails(), lib::indexedFileFor);
		}
		return tagMatches;
	}

	/**
	 * The running state of the library analysis, created when the library is loaded.
	 */
	public LibraryAnalysisStatus getAnalysisStatus() { return analysisStatus; }

	/**
	 * Returns the root of the sample browser tree.
	 *
	 * @return The {@link LibraryTreeItem} root node.
	 */
	public LibraryTreeItem getRoot() { return root; }

	/**
	 * Returns the audio library, which may be {@code null} if the library has not
	 * been initialized yet.
	 *
	 * @return The audio library, or {@code null}.
	 */
	public AudioLibrary getLibrary() { return library; }

	/**
	 * Looks up the audio data for a library entry given its identifier.
	 *
	 * @param identifier  The library entry identifier.
	 * @param sampleRate  The desired sample rate in Hz for the returned data.
	 * @param timeout     Maximum time to wait for details to be loaded.
	 * @return The {@link WaveData}, or {@code null} if not found or details are unavailable.
	 */
	public WaveData getAudioAwait(String identifier, int sampleRate, long timeout) {
		// The provider route is tried first because it returns audio without waiting. Only when
		// that gives nothing does the method wait, up to timeout, for the details.
		AudioLibrary lib = getLibrary();
		WaveDataProvider provider = lib.find(identifier);
		if (provider != null) {
			// Uses the requested rate parameter, which shadows the field sampleRate.
			WaveData audio = provider.get(sampleRate);
			if (audio != null) return audio;
		}

		WaveDetails details = lib.getDetailsAwait(identifier, timeout);
		// Details that exist but carry no data still give null.
		return details != null && details.getData() != null ? details.getWaveData() : null;
	}

	/**
	 * Returns the canonical file system path of the library root directory.
	 *
	 * @return A {@link Path} for the root directory, or {@code null} if no root is set.
	 */
	public Path getRootPath() {
		if (getRoot() == null) return null;

		// The canonical form lets isInLibrary compare against canonical file paths with
		// startsWith.
		return Paths.get(getRoot().getCanonicalPath());
	}

	/**
	 * Resolves a library member reference to the audio file it names, or
	 * {@code null} when no library is loaded.
	 */
	public File resolveMember(String identifier) {
		// Passed to the tree as its member resolver. It always reads the current library, so it
		// follows root changes.
		return library == null ? null : library.fileFor(identifier);
	}

	/**
	 * {@link LibraryGroups} backed by the current group library and audio library.
	 */
	private class GroupsInLibrary implements LibraryGroups {
		@Override
		public List<Audio.AudioLayerGroup> groupsIn(File directory) {
			return groupLibrary == null ? List.of() : groupLibrary.groupsIn(directory);
		}

		@Override
		public boolean isClaimed(String canonicalPath) {
			return groupLibrary != null && groupLibrary.claimedPaths().contains(canonicalPath);
		}

		@Override
		public long generation() {
			// Generation 0 stands for having no library. The generation otherwise comes from the
			// library's index.
			return library == null ? 0L : library.getIndexGeneration();
		}

		@Override
		public List<File> membersOf(Audio.AudioLayerGroup group) {
			return groupLibrary == null ? List.of() : groupLibrary.membersOf(group);
		}
	}

	/**
	 * Returns the execution manager used to run background library tasks.
	 *
	 * @return The {@link ExecutionManager}.
	 */
	@Override
	public ExecutionManager getExecutionManager() { return execution; }

	/**
	 * Returns the progress listener invoked during library loading.
	 *
	 * @return The listener, or {@code null} if none is set.
	 */
	public DoubleConsumer getProgressListener() { return progressListener; }

	/**
	 * Sets the listener to be notified during library loading operations.
	 *
	 * @param progressListener A 0-1 progress callback, or {@code null} to remove.
	 */
	public void setProgressListener(DoubleConsumer progressListener) { this.progressListener = progressListener; }

	/**
	 * Sets the callback to run when library analysis status changes, so the
	 * status footer redraws.
	 */
	public void setStatusRepaintListener(Runnable statusRepaintListener) {
		this.statusRepaintListener = statusRepaintListener;
	}

	/** Runs the status repaint callback, if one is set. */
	private void repaintStatus() {
		// Copied to a local so a concurrent setter cannot set it to null between the check and the
		// call.
		Runnable listener = statusRepaintListener;
		if (listener != null) listener.run();
	}

	/**
	 * Registers a callback to run whenever a selection's details start or finish
	 * loading. It receives {@code true} while any selection is still pending.
	 * Listeners accumulate; {@code null} is ignored.
	 */
	public void addDetailsPendingListener(Consumer<Boolean> detailsPendingListener) {
		if (detailsPendingListener != null) detailsPendingListeners.add(detailsPendingListener);
	}

	/** True while any selection's details are still loading. */
	public boolean isDetailsPending() { return pendingSelections.get() > 0; }

	private void beginPendingSelection() { updatePendingSelections(1); }
	private void endPendingSelection() { updatePendingSelections(-1); }

	/** Adjusts the pending count, never below zero, and notifies every listener. */
	private void updatePendingSelections(int delta) {
		// Clamping at zero means an extra end call cannot make the count negative. For example, a
		// count of 0 with delta -1 stays 0, and every listener receives false.
		int pending = pendingSelections.updateAndGet(count -> Math.max(0, count + delta));
		boolean anyPending = pending > 0;
		// Listeners run on the thread that changed the count. For a finished detail load this is
		// the thread that completed its future, not necessarily the FX thread.
		for (Consumer<Boolean> listener : detailsPendingListeners) {
			listener.accept(anyPending);
		}
	}

	/**
	 * Returns the provider used to look up asset groups by name.
	 *
	 * @return The {@link AssetInfoProvider}, or {@code null} if none is set.
	 */
	public AssetInfoProvider getAssetProvider() { return assetProvider; }

	/**
	 * Sets the provider that supplies asset groups for feature extraction.
	 *
	 * @param assetProvider The asset info provider.
	 */
	public void setAssetProvider(AssetInfoProvider assetProvider) { this.assetProvider = assetProvider; }

	/**
	 * Returns the destination at which library data is persisted.
	 * Subclasses may override to use an alternate storage location.
	 *
	 * @return The default library {@link LibraryDestination}.
	 */
	public LibraryDestination getLibraryDestination() {
		// A new destination object is created on every call. Overriding this changes where load,
		// save, cleanup and the legacy migration look.
		return new LibraryDestination("library");
	}

	/**
	 * Local directory where the protobuf-backed WaveDetails store is located.
	 *
	 * @return The store directory file.
	 */
	protected File getStoreDirectory() {
		// The group and pattern directories are nested under this one, so overriding it moves all
		// three stores.
		return new File(SystemUtils.getLocalDestination("library-store"));
	}

	protected File getGroupStoreDirectory() {
		return new File(getStoreDirectory(), "groups");
	}

	protected File getPatternStoreDirectory() {
		return new File(getStoreDirectory(), "patterns");
	}

	/**
	 * Returns the destination at which model data is persisted.
	 * Subclasses may override to use an alternate storage location.
	 *
	 * @return The default model {@link LibraryDestination}.
	 */
	public LibraryDestination getModelDestination() {
		return new LibraryDestination("models");
	}

	/**
	 * Returns the asset group with the given name from the registered asset provider.
	 *
	 * @param name The group name.
	 * @return The group, or {@link Optional#empty()} if not found.
	 */
	@Override
	public Optional<AssetGroup> getAssetGroup(String name) {
		// Requires an asset provider to be set. The lazy builders below check for one before
		// reaching this call.
		return assetProvider.getAssetGroup(name);
	}

	/**
	 * Returns the named asset group, but only if it contains at least
	 * {@code minimumAssets} assets. Returns {@link Optional#empty()} when the group
	 * is missing or has fewer assets than required; the latter logs a warning.
	 *
	 * @param name          The group name.
	 * @param minimumAssets The minimum number of assets the group must contain.
	 * @return The group, or empty if it is missing or incomplete.
	 */
	public Optional<AssetGroup> getAssetGroup(String name, int minimumAssets) {
		Optional<AssetGroup> group = getAssetGroup(name);
		// For example, with minimumAssets 1 a group that is present but empty is reported as
		// empty, with a warning. A missing group returns empty without a warning.
		if (group.isPresent() && group.get().getAllAssets().size() < minimumAssets) {
			warn("Insufficient assets found for " + name);
			return Optional.empty();
		}
		return group;
	}

	public Optional<AssetGroup> getStableAudio3DitAssets() {
		// Each of these named groups must hold at least one asset to count as available.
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

	public Optional<AssetGroup> getStableAudio3Assets() {
		List<Optional<AssetGroup>> groups = List.of(
				getStableAudio3DitAssets(), getStableAudio3ConditionerAssets(),
				getStableAudio3PromptEncoderAssets(), getStableAudio3AutoencoderAssets(),
				getStableAudio3TokenizerAssets());
		// All five groups must be present. A single missing or empty group makes the combined
		// result empty.
		if (groups.stream().anyMatch(Optional::isEmpty)) return Optional.empty();

		List<Asset> all = new ArrayList<>();
		// The combined group holds every asset of the five groups, in the order listed above.
		groups.forEach(group -> all.addAll(group.get().getAllAssets()));
		return Optional.of(new AssetGroup(all));
	}

	public Optional<AssetGroup> getSkyTntAssets() {
		return getAssetGroup("skytnt-midi", 1);
	}

	/**
	 * Returns (and lazily creates) the waveform feature provider used for AI-based
	 * similarity scoring. Creation is attempted again on each call until it succeeds.
	 *
	 * @return The {@link WaveDataFeatureProvider}, or {@code null} if features are unavailable.
	 */
	protected WaveDataFeatureProvider getFeatureProvider() {
		synchronized (encoderLock) {
			// The provider stays null while the encoder is unavailable, so the next call tries
			// again.
			if (featureProvider == null) {
				SharedStableAudio3Encoder encoder = getSourceEncoder();
				if (encoder == null) return null;

				featureProvider = new ConformingAutoEncoderFeatureProvider(
						encoder, null, "stable-audio-3-autoencoder-full");
			}

			return featureProvider;
		}
	}

	/**
	 * Returns (and lazily creates) the encoder that produces source features for
	 * this UI, or {@code null} when its assets are unavailable.
	 */
	public SharedStableAudio3Encoder getSourceEncoder() {
		synchronized (encoderLock) {
			// Without an asset provider nothing is built and the current value, possibly null, is
			// returned. A failed build leaves sourceEncoder null, so later calls retry.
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
	 * Overridable factory. getSourceEncoder calls it while holding encoderLock, so an override
	 * must not wait on another thread that needs that lock.
	 */
	protected SharedStableAudio3Encoder createSourceEncoder(AssetGroup assets) throws IOException {
		return SharedStableAudio3Encoder.of(assets);
	}

	/**
	 * Returns the configured provider of zero-shot tags for this UI's vocabulary.
	 */
	public Optional<? extends WaveTagProvider> getTagProvider() {
		// The vocabulary is checked before the scorer, so the tagging model is not built when
		// there is nothing to tag with.
		if (tagVocabulary == null) return Optional.empty();
		TagScorer scorer = getTagScorer();
		return scorer == null ? Optional.empty() : createTagger(scorer);
	}

	/** Returns the scorer used for tag providers; overrideable for alternate deployments. */
	protected TagScorer getTagScorer() {
		Clap2 model = getTaggingModel();
		// A missing tagging model means no scorer, and getTagProvider then returns empty.
		return model == null ? null : new Clap2TagScorer(model);
	}

	/**
	 * Lazily constructs the CLAP2 tagging model from its asset group.
	 */
	public Clap2 getTaggingModel() {
		synchronized (encoderLock) {
			// Without an asset provider no build is attempted. A null result or an exception
			// leaves clap2 null, so the build is tried again on the next call.
			if (assetProvider != null && clap2 == null) {
				AssetGroup assets = getAssetGroup("clap2").orElse(null);
				if (assets == null) {
					warn("Could not find assets for clap2");
					return null;
				}

				try {
					clap2 = createTaggingModel(assets);
				} catch (Exception e) {
					warn("Unable to create CLAP2 tagging model", e);
				}
			}

			return clap2;
		}
	}

	/**
	 * Creates the CLAP2 tagging model from its asset group.
	 */
	protected Clap2 createTaggingModel(AssetGroup assets) throws IOException {
		// Without the tokenizer file no model is built, and getTaggingModel then sees null.
		String rankFile = assets.getAssetPath("r50k_base.tiktoken");
		if (rankFile == null) {
			warn("CLAP2 asset group has no tokenizer (r50k_base.tiktoken)");
			return null;
		}

		// The weights may be a single asset named weights or split across assets whose names begin
		// with weights_. All of them go into one state dictionary.
		List<Asset> weights = assets.getAllAssets().stream()
				.filter(a -> "weights".equals(a.getName()) || a.getName().startsWith("weights_"))
				.collect(Collectors.toList());
		return new Clap2(new StateDictionary(weights),
				new Clap2Tokenizer(Path.of(rankFile)), 64, 320000);
	}

	/**
	 * Releases the feature provider, the source encoder and the tagging model.
	 */
	public void dispose() {
		synchronized (encoderLock) {
			// Done under the lock so dispose cannot interleave with a lazy build. The fields are
			// set to null, so a later call builds each object again from its assets.
			Destroyable.destroy(featureProvider);
			featureProvider = null;
			Destroyable.destroy(sourceEncoder);
			sourceEncoder = null;
			Destroyable.destroy(clap2);
			clap2 = null;
		}
	}

	/**
	 * Called by the library as loading progresses. Periodically persists the current
	 * library state (up to once every {@link #saveFrequency} seconds) to avoid data loss
	 * if the application exits unexpectedly during a long import.
	 */
	protected void updateProgress(double progress) {
		if (progressListener != null) {
			progressListener.accept(progress);
		}

		// For example, with saveFrequency 180 a progress call 181 seconds after the last save
		// starts a save, while one at 179 seconds does not. A null lastSave always starts one.
		boolean attemptSave = lastSave == null || Instant.now().isAfter(lastSave.plusSeconds(saveFrequency));

		// No second save is submitted while one is already queued on the library-save executor, so
		// frequent progress calls do not pile up saves.
		if (attemptSave && !getExecutionManager().getExecutor("library-save").isQueued()) {
			submitImmediate("library-save", this::saveLibrary);
		}
	}

	/**
	 * Loads the audio library, generated patterns and model outputs from their
	 * configured persistence locations.
	 *
	 * <p>If a protobuf-backed {@link ProtobufWaveDetailsStore} is active, the library
	 * is not loaded here. Otherwise the library is deserialized from the legacy
	 * {@link LibraryDestination}.</p>
	 */
	public void load() {
		// The legacy destination is read only when no store exists. Otherwise the library is left
		// as setRoot built it.
		if (store == null) {
			try {
				getLibraryDestination().load(library);
			} catch (Exception e) {
				recordError(e);
			}
		}

		// Counting from load time delays the first progress-triggered save by saveFrequency
		// seconds.
		lastSave = Instant.now();

		// Each stage has its own try, so a failure in one is recorded and the remaining stages
		// still run.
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
	 * Saves the current library state to the configured persistence backend.
	 *
	 * <p>When a protobuf store is active, flushes it and the group store.
	 * Otherwise the library is serialized to the legacy {@link LibraryDestination}.
	 * Records the save time to throttle subsequent auto-save triggers.</p>
	 */
	protected synchronized void saveLibrary() {
		// synchronized, so a progress-triggered save and stopAndSaveLibrary never flush or
		// serialise at the same time. The reentrant lock lets stopAndSaveLibrary call it.
		if (library != null) {
			long start = System.currentTimeMillis();
			if (store != null) {
				// The group store is flushed only together with the wave-details store. In the
				// legacy path groups are not saved here.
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
	 * Saves the library and the generated-audio model data.
	 */
	public void save() {
		saveLibrary();
		saveModels();
	}

	/**
	 * Saves the current generated-audio model data to the configured model
	 * destination.
	 */
	protected void saveModels() {
		if (models != null) {
			try {
				models.save();
			} catch (IOException e) {
				// Save failures are rethrown unchecked, and saveOnQuit catches them so shutdown
				// continues.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Stops library analysis, waiting at most {@code timeout} seconds for it to
	 * stop, and then saves the library.
	 *
	 * @param timeout Seconds to wait for the analysis thread to stop.
	 * @return {@code true} when there is no library or its analysis stopped in
	 *         time; {@code false} otherwise.
	 */
	protected synchronized boolean stopAndSaveLibrary(int timeout) {
		if (library == null) return true;

		// The library is saved even when analysis has not stopped, so the work done so far is
		// kept.
		boolean terminated = library.stop(timeout);
		saveLibrary();

		return terminated;
	}

	/**
	 * Stops analysis and persists the library and model state for shutdown.
	 *
	 * @return {@code true}; shutdown should continue even when persistence fails.
	 */
	public boolean saveOnQuit() {
		try {
			// Models are saved after the library. A model failure is caught below, after the
			// library save has already happened.
			boolean terminated = stopAndSaveLibrary(quitTimeout);
			saveModels();

			if (terminated) {
				log("Saved audio library on exit");
			} else {
				warn("Saved audio library on exit, but analysis had not stopped; "
						+ "the item it was analysing will be analysed again on the next launch");
			}
		} catch (RuntimeException e) {
			warn("Unable to save audio library on exit", e);
		}

		// Always true, even after a caught failure, so the caller never cancels the quit.
		return true;
	}

	/**
	 * Returns the root of the generated pattern tree. Loads from disk on first access.
	 *
	 * @return The {@link GeneratedPattern} root.
	 */
	public GeneratedPattern getGeneratedPatternRoot() {
		// Loads once. Later calls return the same tree until loadPatterns or clearPatterns
		// replaces it.
		if (generatedPatternRoot == null) {
			loadPatterns();
		}

		return generatedPatternRoot;
	}

	/**
	 * Copies a legacy pattern file from the generated output directory to the local
	 * destination, or deletes it when a local pattern file already exists.
	 */
	protected void migratePatterns() {
		File legacy = new File(getGeneratedOutput() + "/patterns.xml");
		// A missing legacy file, or a directory with that name, means there is nothing to migrate.
		if (!legacy.exists() || legacy.isDirectory()) return;

		File patterns = new File(SystemUtils.getLocalDestination("patterns.pb"));
		File localLegacy = new File(SystemUtils.getLocalDestination("patterns.xml"));
		// The file is copied only when neither the new pattern file nor a local legacy copy
		// exists. Otherwise local data is already present and the generated-output copy is
		// deleted.
		if (!patterns.exists() && !localLegacy.exists()) {
			try {
				Files.copy(legacy.toPath(), localLegacy.toPath());
			} catch (IOException e) {
				// A failed copy leaves the source in place, so the next load tries again.
				warn("Unable to migrate patterns from " + legacy.getPath() + " to " + localLegacy.getPath(), e);
			}
		} else {
			legacy.delete();
		}
	}

	protected GeneratedPatternStore getPatternStore() {
		if (patternStore == null) {
			patternStore = new GeneratedPatternStore(
					Paths.get(SystemUtils.getLocalDestination("patterns.pb")),
					Paths.get(SystemUtils.getLocalDestination("patterns.xml")));
		}
		return patternStore;
	}

	/**
	 * Persists the current generated pattern tree to disk.
	 *
	 * <p>Does nothing if the pattern tree has not been loaded yet.</p>
	 */
	public void savePatterns() {
		// Nothing is written before the tree has been loaded or cleared. This keeps a never-loaded
		// tree from overwriting the stored one.
		if (generatedPatternRoot == null) return;
		try {
			getPatternStore().save(generatedPatternRoot);
		} catch (IOException e) {
			warn("Unable to save generated patterns", e);
		}
	}

	/**
	 * Loads the generated pattern tree from disk.
	 *
	 * @return The loaded {@link GeneratedPattern} root.
	 */
	public GeneratedPattern loadPatterns() {
		migratePatterns();
		// Migration runs first, so the store can find the local legacy file on this same load.
		generatedPatternRoot = getPatternStore().load();

		return generatedPatternRoot;
	}

	/**
	 * Removes all entries from the generated pattern tree and saves the now-empty tree.
	 *
	 * @return The cleared (empty) {@link GeneratedPattern} root.
	 */
	public GeneratedPattern clearPatterns() {
		// The empty tree replaces the loaded one and is written straight away, so the stored
		// patterns are cleared as well.
		generatedPatternRoot = new GeneratedPattern();
		savePatterns();
		return generatedPatternRoot;
	}

	/**
	 * Adds a new model output to the in-memory list and triggers background loading of
	 * its waveform details. Once details are ready, the output list is saved to disk
	 * and the UI is refreshed.
	 *
	 * @param output     The model output to add.
	 * @param onComplete Callback invoked (on the FX thread) after the output has been saved.
	 */
	public void addModelOutput(AudioModelOutput output, Runnable onComplete) {
		if (Platform.isFxApplicationThread()) {
			throw new IllegalArgumentException("Attempting to block UI thread");
		}

		// The output appears at the top of the list at once. Its details are attached later, when
		// loading finishes.
		Platform.runLater(() -> getModelOutputs().add(0, output));
		getDetails(soundDataForOutput(output), details -> {
			// The details become the output's delegate, so a later select publishes them directly
			// without loading again.
			output.setDelegate(details);
			Platform.runLater(() -> {
				// The same object is set back at its index so the observable list reports a change
				// and views redraw. If it was removed in the meantime, nothing is replaced but the
				// list is still saved.
				int index = getModelOutputs().indexOf(output);
				if (index >= 0) {
					getModelOutputs().set(index, output);
				}

				saveModelOutputs();
				// onComplete must not be null. It runs after the save attempt, whether or not
				// saving succeeded.
				onComplete.run();
			});
		});
	}

	/**
	 * Returns the observable list of generated model outputs shown in the output panel.
	 * Initialized lazily on first access.
	 *
	 * @return The {@link ObservableList} of model outputs.
	 */
	public ObservableList<AudioModelOutput> getModelOutputs() {
		if (modelOutputs == null) {
			modelOutputs = FXCollections.observableArrayList();
		}

		return modelOutputs;
	}

	/**
	 * Removes the given model outputs from the list and disposes of their
	 * audio files.
	 *
	 * <p>A file still referenced elsewhere is kept. The list is saved before
	 * anything is deleted, and when saving fails no file is deleted.</p>
	 *
	 * @param outputs The outputs to remove together.
	 * @return {@code true} when the removal was persisted.
	 */
	public boolean removeModelOutputs(Collection<AudioModelOutput> outputs) {
		// Copied before removeAll, so the deletion step below works on a stable list of the
		// removed outputs.
		List<AudioModelOutput> removed = new ArrayList<>(outputs);
		if (removed.isEmpty()) return true;

		getModelOutputs().removeAll(removed);

		// Saving comes before deletion, so the stored list never refers to a deleted file. When
		// saving fails every file is kept, although the outputs stay removed from the in-memory
		// list.
		if (!saveModelOutputs()) {
			warn("The Generated Audio list could not be saved, so the files of " +
					removed.size() + " removed clip(s) are kept");
			return false;
		}

		removed.stream()
				.map(this::fileForOutput)
				.map(File::new)
				.filter(f -> f.exists() && !isReferenced(f))
				.forEach(fileRetention::deleteWhenReleased);
		return true;
	}

	/**
	 * Keeps a file on disk until the returned release has been called.
	 *
	 * @param file File needed by an operation.
	 * @return An operation which releases the file.
	 */
	public Runnable retain(File file) { return fileRetention.retain(file); }

	/**
	 * Defers deletion until every current retention has been released.
	 *
	 * @param file File candidate to remove.
	 */
	public void deleteWhenReleased(File file) { fileRetention.deleteWhenReleased(file); }

	/** Whether a file is under the library root. */
	public boolean isInLibrary(File file) {
		Path rootPath = getRootPath();
		if (rootPath == null || file == null) return false;

		try {
			// Both sides are canonical, so symbolic links and .. segments compare correctly. A
			// path that cannot be resolved counts as outside the library.
			return file.getCanonicalFile().toPath().startsWith(rootPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Where files temporarily copied out of the library for dragging accumulate.
	 */
	protected File getHandOffDirectory() {
		return new File(SystemUtils.getLocalDestination("handoff"));
	}

	/**
	 * Copies a file into the hand-off directory under its own name, so that it can
	 * be carried by a drag. An existing copy with the same contents is reused.
	 *
	 * @param file The file to carry, or {@code null}.
	 * @return A copy of {@code file}, or {@code null} when it does not exist or cannot be copied.
	 */
	public File handOff(File file) {
		if (file == null || !file.exists()) return null;

		File copy = new File(getHandOffDirectory(), file.getName());
		try {
			// The hand-off directory is created on demand. Files with the same name from different
			// sources share one slot in it.
			Files.createDirectories(copy.toPath().getParent());

			// A same-named file with identical contents is reused. Any other is
			// overwritten.
			if (copy.exists() && copy.length() == file.length()
					&& Files.mismatch(copy.toPath(), file.toPath()) == -1L) {
				return copy;
			}

			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy;
		} catch (IOException e) {
			warn("Could not copy " + file + " for dragging", e);
			return null;
		}
	}

	/**
	 * Returns the file path used to persist model outputs.
	 *
	 * @return The model-patterns JSON file.
	 */
	protected File getModelOutputsFile() {
		return new File(SystemUtils.getLocalDestination("model-patterns.json"));
	}

	/**
	 * Saves the current model output list to disk as JSON on the calling thread.
	 *
	 * @return {@code false} when saving failed.
	 */
	public boolean saveModelOutputs() {
		// There is nothing to save before the list has first been created, and that counts as
		// success.
		if (modelOutputs == null) return true;

		try {
			// A snapshot of the list is written, not the observable list itself.
			ArrayList<AudioModelOutput> result = new ArrayList<>(modelOutputs);

			new ObjectMapper().writeValue(getModelOutputsFile(), result);

			return true;
		} catch (IOException e) {
			warn("Error saving audio patterns", e);
			return false;
		}
	}

	/**
	 * Loads model outputs from disk, sorts them newest-first, and populates the
	 * observable list on the FX thread. Does nothing if no persisted file exists.
	 */
	public void loadModelOutputs() {
		try {
			File file = getModelOutputsFile();
			if (!file.exists()) return;

			AudioModelOutput[] result = new ObjectMapper().readValue(file, AudioModelOutput[].class);

			// Sort descending
			List<AudioModelOutput> sorted = new ArrayList<>(List.of(result));
			// Outputs with createdAt 0 sort as the oldest. For example, creation times 5, 0 and 9
			// come out in the order 9, 5, 0.
			sorted.sort(Comparator.comparingLong(
					(AudioModelOutput o) -> o.getCreatedAt() == 0 ? Long.MIN_VALUE : o.getCreatedAt())
					.reversed());

			// The list is replaced on the FX thread because views observe it. Callers see the new
			// contents only after that posted task runs.
			Platform.runLater(() -> {
				getModelOutputs().clear();
				getModelOutputs().addAll(sorted);
			});
		} catch (IOException e) {
			warn("Error loading audio patterns", e);
		}
	}

	/**
	 * Synchronises the in-memory library tree with the file system by delegating to
	 * {@link AudioLibrary#refresh()} and then saving once the refresh completes.
	 *
	 * <p>Sets {@link LibraryAnalysisStatus#setChecking(boolean)} while the refresh
	 * is started.</p>
	 */
	public void refresh() {
		LibraryAnalysisStatus status = analysisStatus;
		// The checking flag is set and cleared around starting the refresh, not around its
		// completion, and the footer is redrawn after each change.
		if (status != null) status.setChecking(true);
		repaintStatus();
		try {
			// refresh returns a future right away. The save runs when that future completes, on
			// whichever thread completes it.
			CompletableFuture<Void> refreshed = library.refresh();
			Platform.runLater(root::getChildren);
			refreshed.thenRun(this::save);
		} finally {
			if (status != null) status.setChecking(false);
			repaintStatus();
		}
	}

	/**
	 * Whether the library's details factory has a feature provider, so audio
	 * details get their perceptual features.
	 */
	public boolean isAudioUnderstandingAvailable() {
		AudioLibrary lib = getLibrary();
		return lib != null && lib.getWaveDetailsFactory().getFeatureProvider() != null;
	}

	/**
	 * Obtains the feature provider and, when that succeeds, hands it to the
	 * library's details factory and creates a fresh analysis status.
	 *
	 * @return {@code true} when audio understanding is available after the retry.
	 */
	public boolean retryAudioUnderstanding() {
		// The lock is held so the provider cannot be built or disposed while it is being
		// installed.
		synchronized (encoderLock) {
			AudioLibrary lib = getLibrary();
			if (lib == null) return false;

			WaveDataFeatureProvider provider = getFeatureProvider();
			if (provider == null) return false;

			lib.getWaveDetailsFactory().setFeatureProvider(provider);
			// A new status is created so it reflects the library with its new feature provider.
			analysisStatus = new LibraryAnalysisStatus(lib);
			return true;
		}
	}

	/**
	 * Whether library analysis is paused. Without a loaded library this is the
	 * user's last pause choice.
	 */
	public boolean isPaused() {
		// With a library loaded, the library's own state is returned, not the remembered choice.
		return library == null ? analysisPaused : library.isPaused();
	}

	/**
	 * Pauses library analysis, and remembers the choice for libraries loaded later.
	 */
	public void pause() {
		// The choice is recorded even without a library, so setRoot can apply it when a library is
		// loaded.
		analysisPaused = true;
		if (library != null) library.pause();
	}

	/** Resumes library analysis paused by {@link #pause()}. */
	public void resume() {
		analysisPaused = false;
		if (library != null) library.resume();
	}

	/**
	 * Cleans up the library destination, deletes generated output files that are
	 * neither referenced nor retained, and then lets the library clean up
	 * everything except the remaining generated output.
	 */
	public void cleanup() {

		// The legacy destination is cleaned first, before any generated file is examined.
		getLibraryDestination().cleanup();

		File[] delete = getGeneratedOutput().listFiles();
		for (File f : delete) {
			// A generated file survives when a model output or a pattern still uses it, or when an
			// operation holds a retention on it.
			if (!isReferenced(f) && !fileRetention.isRetained(f)) {
				f.delete();
			}
		}

		// The directory is listed again after the deletions, so the identifiers cover only the
		// surviving files.
		Set<String> ids = Stream.of(getGeneratedOutput().listFiles())
				.map(File::getPath)
				.map(FileWaveDataProvider::new)
				.map(AudioDataProvider::getIdentifier)
				.collect(Collectors.toSet());

		// The library cleanup is given membership in those identifiers, so entries for surviving
		// generated output are treated differently from the rest.
		library.cleanup(ids::contains);
	}

	/**
	 * Returns the generative audio synthesizer compatible with the given note audio input.
	 * The model registry is initialised lazily on first access.
	 *
	 * @param input The note audio input the synthesizer must be compatible with.
	 * @return The matching {@link StatelessSource}, or {@code null} if none is available.
	 */
	public StatelessSource getSynthesizer(NoteAudio input) {
		// The model registry is created and loaded once, on the first synthesizer request.
		if (models == null) {
			models = new GeneratedSourceLibrary(getModelDestination());
			models.load();
		}

		return models.getSynthesizer(input);
	}

	/**
	 * Returns {@code true} if the given file is currently referenced by any model output
	 * or generated pattern, meaning it must not be deleted during cleanup.
	 *
	 * @param f The file to check.
	 * @return {@code true} if the file is referenced; {@code false} otherwise.
	 */
	public boolean isReferenced(File f) {
		if (f == null || !f.exists()) return false;

		// getGeneratedPatternRoot may load the patterns from disk on the first check.
		if (getGeneratedPatternRoot().children()
				.map(GenomicTimeseries::getDependentFiles)
				.flatMap(Collection::stream)
				.anyMatch(t -> match(t, f, true))) {
			return true;
		}

		// Compares against the file each model output would be saved to, whether or not that file
		// exists.
		return getModelOutputs().stream()
				.map(this::fileForOutput)
				.map(File::new)
				.anyMatch(t -> match(t, f, true));
	}

	/**
	 * Adds a file to the library by its path.
	 *
	 * @param file The absolute file path to add.
	 */
	public void add(String file) {
		library.getDetailsForFileNow(file, true);
	}

	/**
	 * Saves the given wave data to an available file named after {@code name}
	 * (resolved relative to the library root) and adds it to the library.
	 *
	 * @param name     File name (including extension) for the new library file.
	 * @param data     The audio data to save.
	 * @return The created {@link File}, or {@code null} if no file name can be derived.
	 */
	public File add(String name, WaveData data) {
		// A null name from SampleFileName means no usable file name could be derived, so nothing
		// is written.
		String fileName = new SampleFileName(name).fileName();
		if (fileName == null) {
			warn("Cannot add a sample to the library without a name");
			return null;
		}

		// Resolved against the tree root's resource path. A name that is already taken gets an
		// index suffix, so kick.wav becomes kick_0.wav.
		File f = getAvailablePath(fileName, Path.of(getRoot().getResourcePath()).resolve(fileName)).toFile();
		data.save(f);
		// The absolute path is used to add the file, so the library entry does not depend on the
		// working directory.
		add(f.getAbsolutePath());
		return f;
	}

	/**
	 * Adds a user-curated audio layer group to the library, with layer files
	 * named by the group library, and flushes the group store on success.
	 *
	 * @param group     The group to add.
	 * @param wavSource Provides the file of audio content for each layer.
	 * @return The group's library key, or empty when it could not be saved.
	 */
	public Optional<String> saveGroup(Audio.AudioLayerGroup group,
									  Function<Audio.AudioLayer, File> wavSource) {
		return saveGroup(group, wavSource, null);
	}

	/**
	 * Adds a user-curated audio layer group to the library, and flushes the group
	 * store on success.
	 *
	 * @param group     The group to add.
	 * @param wavSource Provides the file of audio content for each layer.
	 * @param naming    Provides each layer's file name, placed at an available path
	 *                  under the library root, or {@code null} for the default naming.
	 * @return The group's library key, or empty when it could not be saved.
	 */
	public Optional<String> saveGroup(Audio.AudioLayerGroup group,
									  Function<Audio.AudioLayer, File> wavSource,
									  Function<Audio.AudioLayer, String> naming) {
		if (groupLibrary == null) {
			warn("Cannot save a group before a library root is set");
			return Optional.empty();
		}

		// A custom naming function is wrapped so each layer's name becomes an available file at
		// the library root. Null leaves naming to the group library.
		Optional<String> key = groupLibrary.includeGroup(
				group, wavSource,
				naming == null ? null : layer -> memberFile(naming.apply(layer)));
		// The group store is flushed right away instead of waiting for the next periodic library
		// save.
		if (key.isPresent() && groupStore != null) {
			groupStore.flush();
		}
		return key;
	}

	/** File destination for a saved group member, at the library root. */
	private File memberFile(String name) {
		String fileName = new SampleFileName(name).fileName();
		// Null when no name can be derived or no library root is set.
		return fileName == null ? null : getAvailableFile(fileName);
	}

	/** All groups known to the library. */
	public List<Audio.AudioLayerGroup> allGroups() {
		return groupLibrary == null ? List.of() : groupLibrary.allGroups();
	}

	/** The group library, or {@code null} when no library root is set. */
	public AudioLayerGroupLibrary getGroupLibrary() { return groupLibrary; }

	/**
	 * Saves a pattern into the pattern library under the given name.
	 *
	 * @return The pattern's library path, or {@code null} when no library root is set.
	 */
	public String savePattern(String name, List<PatternElement> elements) {
		return saveIntoPatternLibrary(patterns -> patterns.save(name, elements));
	}

	/**
	 * Saves a pattern into the pattern library under the first free name derived
	 * from {@code requested}.
	 *
	 * @param requested A requested pattern name, possibly {@code null}.
	 * @return The saved pattern's library path, or {@code null} when no root is set.
	 */
	public String saveUnderAvailableName(String requested, List<PatternElement> elements) {
		return saveIntoPatternLibrary(patterns -> patterns.saveUnderAvailableName(requested, elements));
	}

	private String saveIntoPatternLibrary(Function<PatternLibrary, String> save) {
		// Read into a local so a concurrent setRoot cannot set the field to null between the check
		// and the call.
		PatternLibrary patterns = patternLibrary;
		if (patterns == null) {
			warn("Cannot save a pattern before a library root is set");
			return null;
		}
		return save.apply(patterns);
	}

	/** Reads a library pattern node's file into its placed elements. */
	public List<PatternElement> loadPattern(LibraryNode.PatternNode node) {
		// Delegates by the node's identifier. A null node gives null, just like having no pattern
		// library.
		return node == null ? null : loadPattern(node.identifier());
	}

	/** Reads the pattern with the given identifier into its placed elements. */
	public List<PatternElement> loadPattern(String identifier) {
		return patternLibrary == null ? null : patternLibrary.load(identifier);
	}

	/** The pattern library, or {@code null} when no library root is set. */
	public PatternLibrary getPatternLibrary() { return patternLibrary; }

	/**
	 * Copies the file of a sound into the library root under the given name.
	 *
	 * @return The copies made. Empty when no file could be located.
	 */
	public List<File> importSound(String name, SoundData sound) {
		// A sound without a file, or whose file no longer exists, imports nothing and returns an
		// empty list.
		if (sound == null || sound.getFile() == null) return List.of();

		File file = new File(sound.getFile());
		if (!file.exists()) return List.of();

		// Every imported file is given the requested name, whatever its original name was.
		return importFiles(List.of(file), path -> name);
	}

	public List<File> importFiles(List<File> files) {
		// Each file keeps its own name. There is no filter and no progress callback.
		return importFiles(files, path -> path.getFileName().toString());
	}

	public List<File> importFiles(List<File> files, Function<Path, String> naming) {
		return importFiles(null, files, naming, null);
	}

	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files) {
		return importFiles(filter, files, null);
	}

	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files, DoubleConsumer progress) {
		return importFiles(filter, files, path -> path.getFileName().toString(), progress);
	}

	public List<File> importFiles(FileWaveDataProviderFilter filter, List<File> files,
								  Function<Path, String> naming, DoubleConsumer progress) {
		Path root = getRootPath();
		// Returns null rather than an empty list when no root is set.
		if (root == null) return null;

		// The root also serves as the destination, so a filter coerces paths relative to the root
		// itself.
		return importFiles(root, root, filter, files, naming, progress);
	}

	/**
	 * Reserves a flat library path for {@code originalName}, renaming it when an
	 * existing file already has that name.
	 */
	public File getAvailableFile(String originalName) {
		Path root = getRootPath();
		if (root == null) return null;

		// Only the leaf of the name is used, so any directories in it are dropped. When there is
		// no leaf, untitled is used.
		String leafName = new SampleFileName(originalName).leaf();
		if (leafName == null) leafName = "untitled";

		Path targetPath = root.resolve(leafName).normalize();
		// Guards against leaf names such as .. that normalise to a path outside the root.
		if (!targetPath.startsWith(root)) {
			warn("Ignoring library name that resolves outside the library: " + originalName);
			return null;
		}

		return getAvailablePath(leafName, targetPath).toFile();
	}

	/**
	 * Finds a non-colliding path by suffixing an index before the file extension.
	 */
	public Path getAvailablePath(String originalName, Path targetPath) {
		// For example, if kick.wav is taken the method tries kick_0.wav, then kick_1.wav, and a
		// name without a dot such as kick tries kick_0. Each candidate is built from originalName,
		// so suffixes never stack, and a.b.wav becomes a.b_0.wav.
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

	/**
	 * Copies one or more audio files into the library, optionally reorganising
	 * them using a {@link FileWaveDataProviderFilter} to determine the target directory
	 * structure.
	 *
	 * <p>Duplicate names are resolved by appending an incrementing index suffix.
	 * Directories in the input list are recursed into. If the destination cannot be
	 * used as a directory, the files are imported into the library root instead.
	 * Progress is reported via {@code progress} if provided.</p>
	 *
	 * @param root        The root path of the library (used to compute relative paths).
	 * @param destination The directory to copy into.
	 * @param matching    Optional filter to determine the target path for each file,
	 *                    or {@code null} to place files directly in {@code destination}.
	 * @param files       The files to import.
	 * @param name        Function that produces the filename for each source path.
	 * @param progress    Optional 0–1 progress callback.
	 * @return The list of newly created library files.
	 */
	protected List<File> importFiles(Path root, Path destination, FileWaveDataProviderFilter matching,
									 List<File> files, Function<Path, String> name, DoubleConsumer progress) {
		// Held as a double so (i + 1) / count is a fraction. For example, the first of four files
		// reports 0.25.
		double count = files.size();

		File f = destination.toFile();
		// If the destination cannot be created, or is an existing file, the whole list is imported
		// at the library root instead through the public overload.
		if (!f.exists()) {
			if (!f.mkdir()) {
				return importFiles(matching, files, name, progress);
			}
		} else if (f.isFile()) {
			return importFiles(matching, files, name, progress);
		}

		if (progress != null) {
			progress.accept(0.0);
		}

		List<File> results = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			// A directory becomes a same-named subdirectory of the destination, and its children
			// are imported into it recursively, reporting progress as this entry's share.
			if (files.get(i).isDirectory()) {
				File[] children = files.get(i).listFiles();
				if (children != null) {
					double start = i;
					DoubleConsumer nested = progress == null ? null
							: p -> progress.accept((start + p) / count);
					results.addAll(importFiles(root, destination.resolve(files.get(i).getName()),
							matching, List.of(children), name, nested));
				}
			} else {
				Path sourcePath = files.get(i).toPath();
				String originalName = name.apply(sourcePath);

				Path targetPath = destination.resolve(originalName);
				if (matching != null) {
					// The filter receives the target relative to the library root and returns a
					// relative path, which is resolved against the destination.
					Path coerced = matching.coerceToMatch(root.relativize(targetPath));
					targetPath = destination.resolve(coerced);
				}

				// Collisions add an index suffix built from originalName, and the new file is
				// placed beside the chosen target.
				targetPath = getAvailablePath(originalName, targetPath);

				try {
					Files.createDirectories(targetPath.getParent());
					// Files.copy without options fails when the target exists, and
					// getAvailablePath has just chosen a free path.
					Files.copy(sourcePath, targetPath);
					File out = targetPath.toFile();
					add(out.getCanonicalPath());
					String identifier = new FileWaveDataProvider(out).getIdentifier();
					// The copy is recorded by identifier so libraryCopyOf can find it before the
					// library index lists it.
					if (identifier != null) importedCopies.put(identifier, out);
					results.add(out);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (progress != null) {
						progress.accept((i + 1) / count);
					}
				}
			}
		}

		if (progress != null) {
			progress.accept(1.0);
		}

		return results;
	}

	/**
	 * Validates that the given file is an openable WAV audio file.
	 *
	 * @param f The file to validate.
	 * @return {@code true} if the file is a valid audio file; {@code false} otherwise.
	 */
	public boolean validate(File f) {
		// The .DS_Store metadata file is rejected without being opened.
		if (".DS_Store".equals(f.getName())) {
			return false;
		}

		try {
			try (WavFile wav = WavFile.openWavFile(f)) {
				// A file that opens but reports a non-positive sample rate or no frames counts as
				// invalid. Try-with-resources closes it in either case.
				if (wav.getSampleRate() <= 0 || wav.getNumFrames() <= 0) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			// Any failure to open or read the file counts as invalid. The message is shown only
			// when enableValidationWarnings is set.
			if (enableValidationWarnings) warn(e.getMessage());
			return false;
		}
	}

	/**
	 * Selects the source of a library tree node in the {@link SoundDataHub}
	 * and the {@link SpatialDataHub}.
	 *
	 * @param node Library node.
	 * @return Operation which accepts the selected source.
	 */
	public CompletableFuture<Boolean> select(AudioProviderNode node) {
		// Each public select starts a new ticket. The private overloads carry that same ticket
		// through every conversion step down to publish.
		return select(node, selections.begin());
	}

	public CompletableFuture<Boolean> select(NoteAudioProvider note) {
		return select(note, selections.begin());
	}

	public CompletableFuture<Boolean> select(String file) {
		return select(file, selections.begin());
	}

	public CompletableFuture<Boolean> select(AudioModelOutput output) {
		return select(output, selections.begin());
	}

	public CompletableFuture<Boolean> select(SpatialTimeseries timeseries) {
		return select(timeseries, selections.begin());
	}

	private CompletableFuture<Boolean> select(AudioProviderNode node, SelectionSequencer.Ticket ticket) {
		// The identifier is tried first. The node's name is used as a file path only when the
		// library does not know the identifier.
		WaveDataProvider sample = find(node.getName(), node.getIdentifier());
		if (sample == null) {
			warn("Could not find sample for " + node.getName());
			ticket.fail();
			return ticket.result();
		}

		// Delegate nodes cover a slice of the sample, wrapped using the node's delegate offset and
		// length.
		if (node.isDelegate()) {
			sample = new DelegateWaveDataProvider(sample, node.getDelegateOffset(), node.getLength());
		}

		return select(new NoteAudioProvider(sample, null), ticket);
	}

	private CompletableFuture<Boolean> select(NoteAudioProvider note, SelectionSequencer.Ticket ticket) {
		// Whole files are selected by path, so their details load through the file route with the
		// pending count.
		if (note.getProvider() instanceof FileWaveDataProvider) {
			return select(((FileWaveDataProvider) note.getProvider()).getResourcePath(), ticket);
		}

		// A slice of a file uses the file's details narrowed to the slice. If those details are
		// not available right now, the selection fails instead of waiting.
		if (note.getProvider() instanceof DelegateWaveDataProvider &&
				((DelegateWaveDataProvider) note.getProvider()).getDelegate() instanceof FileWaveDataProvider) {
			FileWaveDataProvider provider = (FileWaveDataProvider)
					((DelegateWaveDataProvider) note.getProvider()).getDelegate();
			int offset = ((DelegateWaveDataProvider) note.getProvider()).getDelegateOffset();
			int length = note.getProvider().getCount();
			Optional<WaveDetails> details = library.getDetailsForFileNow(provider.getResourcePath());
			if (details.isEmpty()) {
				ticket.fail();
				return ticket.result();
			}

			return publish(SoundData.create(getLibraryDestination(), note),
					new SpatialWaveDetails(details.get(), offset, length), ticket);
		}

		// Any other provider is published as sound data only, with a null timeseries.
		return publish(SoundData.create(getLibraryDestination(), note), null, ticket);
	}

	private CompletableFuture<Boolean> select(String file, SelectionSequencer.Ticket ticket) {
		if (file == null) {
			ticket.fail();
			return ticket.result();
		}

		// The selection counts as pending until SoundFirstSelection reports that its details have
		// settled.
		beginPendingSelection();
		return new SoundFirstSelection(ticket, new SoundData(file)) {
			@Override
			protected CompletableFuture<SoundDataTimeseries> requestDetails() {
				return AudioLibraryUI.this.requestDetails(getSound());
			}

			@Override
			protected void detailsSettled() {
				AudioLibraryUI.this.endPendingSelection();
			}

			@Override
			protected void detailsFailed(Throwable failure) {
				warn("Could not resolve details for " + file + ": " + failure.getMessage());
			}
		}.publish();
	}

	private CompletableFuture<Boolean> select(AudioModelOutput output, SelectionSequencer.Ticket ticket) {
		// Details already attached are reused without loading them again.
		if (output.getDelegate() != null) {
			return select(output.getDelegate(), ticket);
		}

		beginPendingSelection();
		requestDetails(soundDataForOutput(output)).whenComplete((details, failure) -> {
			endPendingSelection();
			if (failure != null) {
				warn("Could not resolve details for generated audio: " + failure.getMessage());
				ticket.fail();
			} else {
				output.setDelegate(details);
				// The reselection is posted to the FX thread with the same ticket, so it still
				// counts as this selection.
				Platform.runLater(() -> select(output.getDelegate(), ticket));
			}
		});
		return ticket.result();
	}

	private CompletableFuture<Boolean> select(SpatialTimeseries timeseries, SelectionSequencer.Ticket ticket) {
		// A null or empty timeseries fails the ticket without publishing anything.
		if (timeseries == null || timeseries.isEmpty()) {
			ticket.fail();
			return ticket.result();
		}

		// The sound data carried by the timeseries is preferred, then one built from its key.
		// Otherwise only the timeseries is published, with no sound.
		if (timeseries instanceof SoundDataTimeseries) {
			return publish(((SoundDataTimeseries) timeseries).getSoundData(), timeseries, ticket);
		}

		if (timeseries.getKey() != null) {
			return publish(new SoundData(timeseries.getKey()), timeseries, ticket);
		}

		return publish(null, timeseries, ticket);
	}

	private CompletableFuture<Boolean> publish(SoundData sound, SpatialTimeseries timeseries,
			SelectionSequencer.Ticket ticket) {
		// ticket.publish receives the hub update, so the ticket decides whether it runs. The
		// spatial hub is always updated before the sound hub.
		runOnFxThread(() -> ticket.publish(() -> {
			SpatialDataHub.getCurrent().selected(timeseries);
			if (sound != null) SoundDataHub.getCurrent().selected(sound);
		}));
		return ticket.result();
	}

	/**
	 * Returns cached waveform details for the given file, requesting them from the
	 * library when they are not cached yet.
	 * Results are stored in {@link #detailsCache} keyed by the file's identifier.
	 * Returns {@code null} if the file is {@code null} or does not exist, or if the
	 * details are not available yet.
	 *
	 * @param f The audio file to retrieve details for.
	 * @return A {@link SpatialWaveDetails} spatial wave details instance, or {@code null}.
	 */
	public SpatialWaveDetails getDetails(File f) {
		if (f != null && f.exists()) {
			FileWaveDataProvider provider = new FileWaveDataProvider(f.getPath());
			String id = provider.getIdentifier();
			// A cache miss only starts loading, so this call may return null. The callback fills
			// the cache, and a later call then finds the details.
			if (!detailsCache.containsKey(id)) {
				library.getDetails(id, d -> detailsCache.put(id,
						new SpatialWaveDetails(d)), false);
			}

			return detailsCache.get(id);
		}
		return null;
	}

	/**
	 * Asynchronously retrieves or computes waveform details for the given audio data
	 * and delivers the result to {@code consumer}.
	 *
	 * @param key      The key of the audio data.
	 * @param data     The audio data.
	 * @param consumer Callback receiving the resolved {@link SoundDataTimeseries}.
	 */
	public void getDetails(String key, WaveData data, Consumer<SoundDataTimeseries> consumer) {
		getDetails(SoundData.create(getLibraryDestination(), key, data), consumer);
	}

	public void getDetails(SoundData data, Consumer<SoundDataTimeseries> consumer) {
		requestDetails(data).thenAccept(consumer);
	}

	/**
	 * Returns a future for the waveform timeseries of the given sound.
	 *
	 * @param data Timeseries owner and identified file.
	 * @return Future timeseries, completed with {@code null} when no file can be requested.
	 */
	public CompletableFuture<SoundDataTimeseries> requestDetails(SoundData data) {
		if (data == null || data.getFile() == null) {
			// Missing data or a missing file completes at once with null, so consumers must accept
			// a null result.
			return CompletableFuture.completedFuture(null);
		}

		// Null details from the library are passed on as null rather than wrapped.
		return library.getDetailsForFile(data.getFile(), true)
				.thenApply(details -> details == null ? null : new SoundDataTimeseries(data, details));
	}

	/**
	 * Finds a wave data provider in the library by its identifier.
	 *
	 * @param identifier The library identifier key.
	 * @return The provider, or {@code null} if not found.
	 */
	public WaveDataProvider find(String identifier) {
		// Requires a loaded library, like the other lookups that go through getLibrary.
		return getLibrary().find(identifier);
	}

	/**
	 * Finds a wave data provider by identifier, falling back to creating one directly
	 * from {@code file} if the library does not contain the identifier.
	 *
	 * @param file       The file path (used as fallback).
	 * @param identifier The library identifier key.
	 * @return The provider, or {@code null} if neither is available.
	 */
	public WaveDataProvider find(String file, String identifier) {
		WaveDataProvider sample = find(identifier);
		if (sample == null) {
			warn("Could not find sample for id " + identifier);
			// The fallback is used only for a file that exists on disk. The warning is logged even
			// when the fallback succeeds.
			if (new File(file).exists()) {
				sample = new FileWaveDataProvider(file);
			}
		}
		return sample;
	}

	/**
	 * Creates a {@link SoundData} instance for the audio referenced by the given
	 * provider identifier.
	 *
	 * @param identifier The library identifier key.
	 * @return The {@link SoundData}; when no provider is found, one wrapping the identifier itself.
	 */
	public SoundData getSoundData(String identifier) {
		WaveDataProvider provider = getLibrary().find(identifier);

		if (provider == null) {
			warn("Could not find provider for " + identifier);
			// The returned SoundData wraps the identifier itself, so its file is the identifier
			// string rather than a resolved path.
			return new SoundData(identifier);
		}

		return SoundData.create(provider);
	}

	/**
	 * Returns the file path for the generated audio file belonging to the given
	 * model output.
	 *
	 * @param pattern The model output whose key identifies the generated file.
	 * @return The path string to the generated {@code .wav} file.
	 */
	public String fileForOutput(AudioModelOutput pattern) {
		// Generated files are named after the output key. For example, key abc gives abc.wav
		// inside the generated output directory.
		return getGeneratedOutput() + "/" + pattern.getKey() + ".wav";
	}

	/**
	 * Creates a {@link SoundData} instance for the generated audio file belonging to
	 * the given model output.
	 *
	 * @param pattern The model output.
	 * @return A {@link SoundData} pointing to the generated file.
	 */
	public SoundData soundDataForOutput(AudioModelOutput pattern) {
		return new SoundData(fileForOutput(pattern));
	}

	/** Uses the console of {@link AudioScene}. */
	@Override
	public Console console() { return AudioScene.console; }

	/**
	 * Extracts the filename from a potentially nested path by taking the portion
	 * after the last path separator.
	 *
	 * @param path The path to shorten.
	 * @return The filename portion of the path.
	 */
	public static String shortName(String path) {
		// A null path yields the text null, so the result can go straight into messages. Only /
		// counts as a separator, so a/b/c.wav gives c.wav.
		if (path == null) return "null";
		if (path.contains("/")) {
			return path.substring(path.lastIndexOf("/") + 1);
		} else {
			return path;
		}
	}
}
