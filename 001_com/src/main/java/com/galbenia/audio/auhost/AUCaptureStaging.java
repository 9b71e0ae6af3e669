package com.galbenia.audio.auhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveData;
import org.galbenia.io.SystemUtils;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.util.KeyUtils;

/**
 * Static-only host for the local {@code au-captures} staging area.
 *
 * <p>A staging session is a directory under the local destination that holds:</p>
 * <ul>
 *   <li>One or more per-stem {@code <stemKey>.wav} files.</li>
 *   <li>A {@code group.audiolayer} file — an
 *       {@link Audio.AudioLayerGroup} carrying the per-stem
 *       {@link Audio.AudioLayer} proto specs; each layer's
 *       {@code layer_id} matches the corresponding {@code .wav} basename.</li>
 *   <li>Optionally a {@link CapturedPatternStore} snapshot of pattern elements.</li>
 * </ul>
 *
 * <p>This class is purely about <em>finding</em> what's on disk.</p>
 *
 * @see CapturedPatternStore
 */
public final class AUCaptureStaging {

	/** Local-destination subdirectory the recorder writes to. */
	public static final String STAGING_DIRNAME = "au-captures";

	/** Bundle filename for the AudioLayerGroup proto. */
	public static final String GROUP_FILENAME = "group.audiolayer";

	/** File extension for the per-stem WAVs. */
	public static final String WAV_EXTENSION = ".wav";

	private AUCaptureStaging() {}

	/**
	 * Returns the local staging root directory under
	 * {@link SystemUtils#getLocalDestination()}, creating it if absent.
	 */
	public static Path getStagingRoot() {
		// The directory is created on every call, so listing or deleting against a missing root
		// yields an empty root rather than failing.
		Path root = SystemUtils.getLocalDestination().resolve(STAGING_DIRNAME);
		return SystemUtils.ensureDirectoryExists(root);
	}

	/**
	 * Begins a new staging session under the staging root. Each layer's
	 * WAV is written inside the session directory under {@code <stemKey>.wav}.
	 */
	public static StagingSession beginSession(String label) {
		// The key is timestamp, cleaned label and an 8-character random suffix. Two sessions
		// started in the same second with the same label still get distinct directories.
		String key = makeSessionKey(label);
		Path dir = getStagingRoot().resolve(key);
		// The directory exists from this point on. Until finalizeSession writes the group file,
		// listGroups skips it, but deleteAllSessions still removes it.
		SystemUtils.ensureDirectoryExists(dir);

		return new StagingSession(key, label, dir);
	}

	/** Lists every staged session under the staging root, newest first. */
	public static List<StagedGroup> listGroups() {
		Path root = getStagingRoot();
		try (Stream<Path> entries = Files.list(root)) {
			// Directories without a readable group file are dropped silently. Because each key
			// starts with a fixed-width yyyyMMdd-HHmmss stamp, the reversed key sort puts the
			// newest first.
			return entries
					.filter(Files::isDirectory)
					.map(StagedGroup::tryLoad)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.sorted(Comparator.comparing(StagedGroup::getKey).reversed())
					.toList();
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not list AU capture staging directory at " + root, e);
		}
	}

	/** Returns the staged WAV file location for {@code (sessionKey, stemName)}. */
	public static File resolveWav(String sessionKey, String stemName) {
		// The path is built without checking that the file exists.
		return getStagingRoot().resolve(sessionKey)
				.resolve(stemName + WAV_EXTENSION).toFile();
	}

	/** Deletes the named session directory and everything in it. */
	public static boolean deleteSession(String sessionKey) {
		Path dir = getStagingRoot().resolve(sessionKey);
		// Returns false for a missing session or one that is not a directory.
		if (!Files.isDirectory(dir)) return false;
		try (Stream<Path> entries = Files.walk(dir)) {
			// Reverse path order puts children before their parent directory, so each directory is
			// empty by the time it is deleted. The first failure aborts the walk and leaves the
			// rest in place.
			entries.sorted(Comparator.reverseOrder()).forEach(p -> {
				try { Files.deleteIfExists(p); }
				catch (IOException e) { throw new RuntimeException(e); }
			});
			return true;
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not delete staging session " + sessionKey, e);
		}
	}

	/** Deletes every staged session. Irreversible. */
	public static int deleteAllSessions() {
		Path root = getStagingRoot();
		List<Path> sessions;
		try (Stream<Path> entries = Files.list(root)) {
			sessions = entries.filter(Files::isDirectory).toList();
		} catch (IOException e) {
			throw new RuntimeException(
					"Could not list AU capture staging directory at " + root, e);
		}

		// A failing session throws out of the loop, so sessions after it are not deleted.
		int deleted = 0;
		for (Path session : sessions) {
			if (deleteSession(session.getFileName().toString())) deleted++;
		}
		return deleted;
	}

	private static String makeSessionKey(String label) {
		String ts = new SimpleDateFormat(
				"yyyyMMdd-HHmmss", Locale.US).format(new Date());
		String safeLabel = sanitise(label);
		String suffix = KeyUtils.generateKey().substring(0, 8);
		// A label that cleans to nothing is left out, giving "<ts>_<suffix>".
		return safeLabel.isEmpty() ? ts + "_" + suffix : ts + "_" + safeLabel + "_" + suffix;
	}

	private static String sanitise(String label) {
		if (label == null) return "";
		// Each run of disallowed characters becomes a single "_", and underscores at either end
		// are then stripped. For example, " My Take! " becomes "My_Take", and "!!!" becomes "".
		String cleaned = label.replaceAll("[^A-Za-z0-9._-]+", "_");
		while (cleaned.startsWith("_")) cleaned = cleaned.substring(1);
		while (cleaned.endsWith("_")) cleaned = cleaned.substring(0, cleaned.length() - 1);
		return cleaned;
	}

	/**
	 * In-progress session handle returned by {@link #beginSession(String)}.
	 * Mutable — collects per-layer specs as they're emitted, then commits
	 * via {@link #finalizeSession()}.
	 */
	public static final class StagingSession {
		private final String key;
		private final String label;
		private final Path directory;
		private final List<Audio.AudioLayer> layers;

		private StagingSession(String key, String label, Path directory) {
			this.key = key;
			this.label = label;
			this.directory = directory;
			this.layers = new ArrayList<>();
		}

		/** Returns the unique key for this session. */
		public String getKey() { return key; }

		/** Returns the user-supplied label. */
		public String getLabel() { return label; }

		/** Returns the per-session staging directory. */
		public Path getDirectory() { return directory; }

		/**
		 * Writes the captured stem's WAV and appends its proto spec. Does
		 * not finalise — call {@link #finalizeSession()} when every stem
		 * has been recorded.
		 *
		 * @param stemName per-stem base name (also the on-disk WAV basename).
		 * @param data captured audio.
		 * @param layer stem spec.
		 * @return the on-disk WAV file.
		 * @throws IOException if the WAV cannot be written.
		 */
		public File addLayer(String stemName, WaveData data,
							 Audio.AudioLayer layer) throws IOException {
			Objects.requireNonNull(layer, "layer");
			// Only "/" is replaced, which keeps the WAV inside the session directory.
			String safeName = stemName.replaceAll("/", "_");

			File wavFile = directory.resolve(safeName + WAV_EXTENSION).toFile();
			// If the WAV cannot be saved, the layer is not recorded.
			if (!data.save(wavFile)) {
				throw new IOException("Could not write WAV to " + wavFile);
			}

			// The layer id is forced to the WAV basename so resolveWavForLayer can find the file.
			layers.add(layer.toBuilder().setLayerId(safeName).build());
			return wavFile;
		}

		/**
		 * Writes the {@code group.audiolayer} bundle to disk. After this,
		 * additional {@link #addLayer(String, WaveData, Audio.AudioLayer)}
		 * calls are still possible — the bundle simply gets re-written.
		 *
		 * @return the bundle proto that was persisted.
		 * @throws IOException on I/O error.
		 */
		public Audio.AudioLayerGroup finalizeSession() throws IOException {
			// Every layer collected so far goes into the bundle, and each call rewrites the whole
			// file.
			Audio.AudioLayerGroup group = Audio.AudioLayerGroup.newBuilder()
					.setKey(key)
					.addAllLayers(layers)
					.build();
			Path file = directory.resolve(GROUP_FILENAME);
			try (OutputStream out = Files.newOutputStream(file)) {
				group.writeTo(out);
			}
			return group;
		}

		/**
		 * Writes the given {@code elements} to the session's
		 * {@link CapturedPatternStore}.
		 *
		 * @param elements the {@link PatternElement} list to store.
		 * @return the path that was written.
		 * @throws IOException on I/O error.
		 */
		public Path finalizePattern(List<PatternElement> elements)
				throws IOException {
			return new CapturedPatternStore(directory).write(elements);
		}

		/** Returns the number of layers collected so far. */
		public int layerCount() { return layers.size(); }
	}

	/** One staging directory loaded back from disk. */
	public static final class StagedGroup {
		private final String key;
		private final Path directory;
		private final Audio.AudioLayerGroup group;

		private StagedGroup(String key, Path directory, Audio.AudioLayerGroup group) {
			this.key = key;
			this.directory = directory;
			this.group = group;
		}

		/** Returns the session key. */
		public String getKey() { return key; }

		/** Returns the per-session staging directory. */
		public Path getDirectory() { return directory; }

		/** Returns the parsed group proto. */
		public Audio.AudioLayerGroup getGroup() { return group; }

		/** Resolves the staged WAV for one of the group's layers (matched by {@code layer_id}), or {@code null}. */
		public File resolveWavForLayer(Audio.AudioLayer layer) {
			// A layer without an audio identifier gives null even if a matching WAV exists.
			if (!layer.hasAudio() || layer.getAudio().getIdentifier().isEmpty()) return null;
			File byLayerId = directory.resolve(layer.getLayerId() + WAV_EXTENSION).toFile();
			if (byLayerId.isFile()) return byLayerId;
			return null;
		}

		private static Optional<StagedGroup> tryLoad(Path dir) {
			Path groupFile = dir.resolve(GROUP_FILENAME);
			// Unfinished sessions have no group file and are skipped.
			if (!Files.isRegularFile(groupFile)) return Optional.empty();
			try (InputStream in = Files.newInputStream(groupFile)) {
				Audio.AudioLayerGroup group = Audio.AudioLayerGroup.parseFrom(in);
				return Optional.of(new StagedGroup(
						dir.getFileName().toString(), dir, group));
			} catch (IOException e) {
				// A corrupt bundle is logged and skipped so one bad session does not break
				// listing.
				System.err.println("[AUCaptureStaging] Could not read group at "
						+ groupFile + ": " + e.getMessage());
				return Optional.empty();
			}
		}
	}
}
