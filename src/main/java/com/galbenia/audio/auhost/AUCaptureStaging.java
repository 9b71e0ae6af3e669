/*
 * Stores captured AU layers on disk under one staging root, with one directory per session, and
 * reads them back for listing and display. beginSession opens a session; StagingSession.addLayer
 * writes one WAV per layer and collects its descriptor in memory; finalizeSession writes all
 * descriptors as a single protobuf group file. StagedGroup.tryLoad later parses that file back.
 * The session key links both sides: it is the directory name, and StagedGroup recovers the label
 * and capture time from it. Deletion always removes whole session directories.
 */
package com.galbenia.audio.auhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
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
import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.io.SystemUtils;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.studio.persistence.AudioLayerPitch;
import org.galbenia.util.KeyUtils;

/**
 * Shared staging area for captured AU parameter setups.
 *
 * <p>Tools that render captured layers all write into the <em>same</em> staging tree, under
 * {@link #STAGING_DIRNAME} in {@link SystemUtils#getLocalDestination()}, so a single
 * {@link #listGroups() listing} finds everything regardless of which tool produced it. A
 * <em>group</em> is one set of captured layers, persisted as a single {@code group.audiolayer}
 * protobuf ({@link Audio.AudioLayerGroup}).
 *
 * <p>This class is I/O-only and has no dependency on the AU hosting layer: it can be used
 * without loading any plugin.
 */
public final class AUCaptureStaging {

	/** Relative location of the staging tree inside {@link SystemUtils#getLocalDestination()}. */
	public static final String STAGING_DIRNAME = "au-captures";

	/** Name of the per-group protobuf descriptor file. */
	public static final String GROUP_FILENAME = "group.audiolayer";

	/** Extension for per-layer rendered WAV files. */
	public static final String WAV_EXTENSION = ".wav";

	/**
	 * Fifteen characters once formatted. getCapturedAt uses the pattern's own length to cut this
	 * prefix back out of a key.
	 */
	private static final String KEY_TIME_FORMAT = "yyyyMMdd-HHmmss";

	/**
	 * Only static entry points and the nested types are used; the class is never instantiated.
	 */
	private AUCaptureStaging() { }

	/**
	 * The staging root: {@code <localdestination>/au-captures/}, created if missing.
	 */
	public static Path getStagingRoot() {
		Path root = SystemUtils.getLocalDestination().resolve(STAGING_DIRNAME);
		return SystemUtils.ensureDirectoryExists(root);
	}

	/**
	 * Starts a new staging session and returns a handle used to write its per-layer WAVs and
	 * persist the resulting {@link Audio.AudioLayerGroup}.
	 *
	 * @param label  a human label folded into the group key and directory name
	 */
	public static StagingSession beginSession(String label) {
		// The directory is named after the key, so a StagedGroup loaded later can recover the key
		// from the directory name alone.
		String key = makeSessionKey(label);
		Path dir = getStagingRoot().resolve(key);
		SystemUtils.ensureDirectoryExists(dir);
		return new StagingSession(key, label, dir);
	}

	/**
	 * All staged groups found under the staging root, newest first (keys sort chronologically
	 * because they lead with a {@code yyyyMMdd-HHmmss} timestamp). Directories without a
	 * readable {@link #GROUP_FILENAME} are skipped.
	 */
	public static List<StagedGroup> listGroups() {
		Path root = getStagingRoot();
		// Only the immediate subdirectories are examined. Directories that tryLoad rejects drop
		// out, so one unreadable group does not fail the whole listing.
		try (Stream<Path> entries = Files.list(root)) {
			return entries
					.filter(Files::isDirectory)
					.map(StagedGroup::tryLoad)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.sorted(Comparator.comparing(StagedGroup::getKey).reversed())
					.toList();
		} catch (IOException e) {
			throw new RuntimeException("Could not list AU capture staging directory at " + root, e);
		}
	}

	/**
	 * Resolves the on-disk WAV for a layer's logical {@code stemName} inside a group's session
	 * directory.
	 */
	public static File resolveWav(String sessionKey, String stemName) {
		// Builds the path only; it neither checks nor creates the file. The stem name must already
		// be the underscore-safe form used by addLayer.
		return getStagingRoot().resolve(sessionKey).resolve(stemName + WAV_EXTENSION).toFile();
	}

	/**
	 * Recursively deletes a single staging session (its session directory and every one of its
	 * files). The parent {@link #getStagingRoot() au-captures root} is left untouched.
	 *
	 * @return {@code true} if the session directory existed and was deleted, {@code false} if
	 * there was nothing to delete
	 */
	public static boolean deleteSession(String sessionKey) {
		Path dir = getStagingRoot().resolve(sessionKey);
		if (!Files.isDirectory(dir)) return false;

		try (Stream<Path> entries = Files.walk(dir)) {
			// Sorting the walked paths in reverse puts every file and subdirectory before its
			// parent, so each directory is already empty when it is deleted.
			entries.sorted(Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.deleteIfExists(p);
				} catch (IOException e) {
					// An unchecked exception here leaves forEach and is not caught by the
					// IOException handler below, so the remaining paths are not deleted.
					throw new RuntimeException(e);
				}
			});
			return true;
		} catch (IOException e) {
			throw new RuntimeException("Could not delete staging session " + sessionKey, e);
		}
	}

	/**
	 * Deletes every staging session under the staging root, leaving the (now empty) root
	 * directory in place.
	 *
	 * @return the number of sessions deleted
	 */
	public static int deleteAllSessions() {
		Path root = getStagingRoot();
		List<Path> sessions;

		// The listing stream is collected and closed before any deletion starts, so the root is
		// not changed while it is being listed.
		try (Stream<Path> entries = Files.list(root)) {
			sessions = entries.filter(Files::isDirectory).toList();
		} catch (IOException e) {
			throw new RuntimeException("Could not list AU capture staging directory at " + root, e);
		}

		int deleted = 0;
		for (Path session : sessions) {
			// Only sessions whose deletion returned true are counted.
			if (deleteSession(session.getFileName().toString())) deleted++;
		}
		return deleted;
	}

	/**
	 * Produces "<timestamp>_<label>_<suffix>", or "<timestamp>_<suffix>" when the sanitised label
	 * is empty. The eight-character suffix keeps two sessions from the same second apart.
	 */
	private static String makeSessionKey(String label) {
		String ts = new SimpleDateFormat(KEY_TIME_FORMAT, Locale.US).format(new Date());
		String safeLabel = sanitise(label);
		String suffix = KeyUtils.generateKey().substring(0, 8);
		return safeLabel.isEmpty() ? ts + "_" + suffix : ts + "_" + safeLabel + "_" + suffix;
	}

	private static String sanitise(String label) {
		if (label == null) return "";
		// Each run of disallowed characters becomes one underscore, and leading and trailing
		// underscores are removed. For example, "Bass Pad!" becomes "Bass_Pad_" and then
		// "Bass_Pad". A null label gives an empty string.
		String cleaned = label.replaceAll("[^A-Za-z0-9._-]+", "_");
		while (cleaned.startsWith("_")) cleaned = cleaned.substring(1);
		while (cleaned.endsWith("_")) cleaned = cleaned.substring(0, cleaned.length() - 1);
		return cleaned;
	}

	/**
	 * A single in-progress staging session: writes per-layer WAVs and, on
	 * {@link #finalizeSession()}, persists the descriptor group.
	 */
	public static final class StagingSession {
		private final String key;
		private final String label;
		private final Path directory;
		/**
		 * Collects descriptors in the order they were added. Nothing is written to disk for them
		 * until finalizeSession.
		 */
		private final List<Audio.AudioLayer> layers;

		private StagingSession(String key, String label, Path directory) {
			this.key = key;
			this.label = label;
			this.directory = directory;
			this.layers = new ArrayList<>();
		}

		/** The group key (also the session directory name). */
		public String getKey() { return key; }

		/** The human label given at session start. */
		public String getLabel() { return label; }

		/** The session directory ({@code <staging root>/<key>/}). */
		public Path getDirectory() { return directory; }

		/**
		 * Writes a layer's rendered audio to {@code <directory>/<stemName>.wav} (with any
		 * {@code /} in the name replaced by {@code _}) and records the given layer descriptor,
		 * with its {@code layerId} set to that same name, in the group.
		 */
		public File addLayer(String stemName, WaveData data, Audio.AudioLayer layer) throws IOException {
			Objects.requireNonNull(layer, "layer");
			// Replacing slashes keeps the WAV directly inside the session directory. The same safe
			// name becomes the layerId, which resolveWavForLayer later uses to find the file.
			String safeName = stemName.replaceAll("/", "_");
			File wavFile = directory.resolve(safeName + WAV_EXTENSION).toFile();

			int rootNote = rootNote(layer);
			// When no captured pitch maps to a MIDI note, rootNote returns -1 and the one-argument
			// save is used.
			boolean saved = rootNote < 0 ? data.save(wavFile) : data.save(wavFile, rootNote);
			// When the write fails the layer is not recorded, so the group never lists a layer
			// without its WAV.
			if (!saved) {
				throw new IOException("Could not write WAV to " + wavFile);
			}

			layers.add(layer.toBuilder().setLayerId(safeName).build());
			return wavFile;
		}

		private int rootNote(Audio.AudioLayer layer) {
			KeyPosition<?> captured = AudioLayerPitch.capturedKeyPosition(layer);
			if (captured == null) return -1;
			// Tries each MIDI note 0 to 127 and returns the first whose key position equals the
			// captured one.
			for(int note = 0; note < 128; note++) {
				if (captured.equals(AudioLayerPitch.midiToKeyPosition(note))) {
					return note;
				}
			}
			return -1;
		}

		/**
		 * Writes the {@link Audio.AudioLayerGroup} proto to
		 * {@code <directory>/}{@link #GROUP_FILENAME} and returns it.
		 */
		public Audio.AudioLayerGroup finalizeSession() throws IOException {
			Audio.AudioLayerGroup group = Audio.AudioLayerGroup.newBuilder()
					.setKey(key)
					.addAllLayers(layers)
					.build();

			// Files.newOutputStream truncates an existing file, so calling this again replaces the
			// descriptor with all layers added so far.
			Path file = directory.resolve(GROUP_FILENAME);
			try (OutputStream out = Files.newOutputStream(file)) {
				group.writeTo(out);
			}
			return group;
		}

		/**
		 * Persists the given pattern elements in this session directory (see
		 * {@link CapturedPatternStore}). Independent of {@link #finalizeSession()}.
		 */
		public Path finalizePattern(List<PatternElement> elements) throws IOException {
			// Writes through CapturedPatternStore into the same directory, without touching the
			// layer list or the group file.
			return new CapturedPatternStore(directory).write(elements);
		}

		/** The number of layers written so far. */
		public int layerCount() { return layers.size(); }
	}

	/**
	 * A descriptor group discovered on disk under the staging root.
	 */
	public static final class StagedGroup {
		/**
		 * Taken from the directory name, not from the key stored in the protobuf.
		 */
		private final String key;
		private final Path directory;
		private final Audio.AudioLayerGroup group;

		private StagedGroup(String key, Path directory, Audio.AudioLayerGroup group) {
			this.key = key;
			this.directory = directory;
			this.group = group;
		}

		/** The group key (also the session directory name). */
		public String getKey() { return key; }

		/** The session directory ({@code <staging root>/<key>/}). */
		public Path getDirectory() { return directory; }

		/** The parsed group descriptor. */
		public Audio.AudioLayerGroup getGroup() { return group; }

		/** The AU state of the first layer that carries one, if any. */
		public Optional<Audio.AudioUnitParameterState> getAudioUnitState() {
			return group.getLayersList().stream()
					.filter(Audio.AudioLayer::hasAuState)
					.map(Audio.AudioLayer::getAuState)
					.findFirst();
		}

		/**
		 * A one-line display name for the instrument this session was captured from, in
		 * decreasing order of specificity: {@code "<AU display name> · <label>"} when the AU is
		 * known and the label adds something beyond it, just the AU display name when the label
		 * is identical to it or empty, just the label (or the key, if there is no label) when no
		 * AU display name was captured. Pure, cheap, and file-free.
		 */
		public String getInstrumentName() {
			// For example, a unit named "Bass Pad" and a key label "Bass_Pad" give "Bass Pad". A
			// label "Bass_Pad_take" gives "Bass Pad · Bass Pad take".
			String label = getLabelFromKey();
			Optional<String> unit = getAudioUnitState()
					.filter(Audio.AudioUnitParameterState::hasDisplayName)
					.map(Audio.AudioUnitParameterState::getDisplayName);

			// Staging keys sanitise spaces to underscores (see makeSessionKey), so the label
			// segment must be reversed back to readable words for display.
			String shownLabel = label.replace('_', ' ');

			if (unit.isEmpty()) return label.isEmpty() ? key : shownLabel;
			// The unit name is sanitised before comparing because the label in the key was
			// sanitised the same way when the session began.
			if (label.isEmpty() || label.equals(sanitise(unit.get()))) return unit.get();
			return unit.get() + " · " + shownLabel;
		}

		/**
		 * When this session was captured, preferring the {@code createdAtMillis} stamped into
		 * layer descriptors (see {@link Audio.AudioLayer#getCreatedAtMillis()}) and falling back
		 * to the timestamp prefix encoded in {@link #getKey()}.
		 */
		public Optional<Date> getCapturedAt() {
			// The first layer that has the field decides the date; any later stamps are ignored.
			Optional<Date> rendered = group.getLayersList().stream()
					.filter(Audio.AudioLayer::hasCreatedAtMillis)
					.map(l -> new Date(l.getCreatedAtMillis()))
					.findFirst();
			if (rendered.isPresent()) return rendered;

			try {
				// Keys shorter than the pattern make substring throw IndexOutOfBoundsException,
				// which is caught below like a parse failure.
				return Optional.of(new SimpleDateFormat(KEY_TIME_FORMAT, Locale.US)
						.parse(key.substring(0, KEY_TIME_FORMAT.length())));
			} catch (ParseException | IndexOutOfBoundsException e) {
				return Optional.empty();
			}
		}

		/**
		 * The session's captured pitch span as display notes (e.g. {@code "C2 – C3"}, or just
		 * {@code "C3"} when every layer captured the same note), or empty when no layer carries
		 * a resolvable captured pitch.
		 */
		public Optional<String> getPitchRange() {
			List<Audio.AudioLayer> pitched = group.getLayersList().stream()
					.filter(l -> AudioLayerPitch.capturedNoteName(l).isPresent())
					.sorted(Comparator.comparingInt(l -> AudioLayerPitch.capturedKeyPosition(l).position()))
					.toList();
			if (pitched.isEmpty()) return Optional.empty();

			String low = AudioLayerPitch.capturedNoteName(pitched.get(0)).orElseThrow();
			String high = AudioLayerPitch.capturedNoteName(pitched.get(pitched.size() - 1)).orElseThrow();
			return Optional.of(low.equals(high) ? low : (low + " – " + high));
		}

		/**
		 * A one-line layer summary: {@code "<N> layer(s)"}, plus {@code " · <pitch range>"} when
		 * {@link #getPitchRange()} is non-empty.
		 */
		public String getLayerSummary() {
			// Counts every layer, including ones without a captured pitch, while the pitch range
			// covers only pitched layers.
			int layers = group.getLayersCount();
			String count = layers + (layers == 1 ? " layer" : " layers");
			return getPitchRange().map(range -> count + " · " + range).orElse(count);
		}

		private String getLabelFromKey() {
			// key format: <timestamp>_<label>_<suffix>
			String[] parts = key.split("_", 2);
			if (parts.length < 2) return "";
			int suffix = parts[1].lastIndexOf('_');
			return suffix < 0 ? "" : parts[1].substring(0, suffix);
		}

		/**
		 * Resolves the on-disk WAV for a given layer within this group's directory, or
		 * {@code null} if the identifier is missing or the file is absent.
		 */
		public File resolveWavForLayer(Audio.AudioLayer layer) {
			// The audio identifier must be present and non-empty, but the file is looked up by
			// layerId, the name addLayer gave the WAV.
			if (layer.hasAudio() && !layer.getAudio().getIdentifier().isEmpty()) {
				File byLayerId = directory.resolve(layer.getLayerId() + WAV_EXTENSION).toFile();
				if (byLayerId.isFile()) return byLayerId;
			}
			return null;
		}

		private static Optional<StagedGroup> tryLoad(Path dir) {
			Path groupFile = dir.resolve(GROUP_FILENAME);
			// A directory without a group file is skipped without logging; only read or parse
			// failures are reported.
			if (!Files.isRegularFile(groupFile)) return Optional.empty();

			try (InputStream in = Files.newInputStream(groupFile)) {
				// Protobuf parse errors are IOExceptions, so a corrupt file is handled by the same
				// catch as a read error.
				Audio.AudioLayerGroup group = Audio.AudioLayerGroup.parseFrom(in);
				return Optional.of(new StagedGroup(dir.getFileName().toString(), dir, group));
			} catch (IOException e) {
				System.err.println("[AUCaptureStaging] Could not read group at " + groupFile + ": " + e.getMessage());
				return Optional.empty();
			}
		}
	}
}
