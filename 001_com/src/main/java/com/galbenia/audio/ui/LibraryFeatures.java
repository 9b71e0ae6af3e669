package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.ui.ExecutionFeatures;

import io.galbenia.uml.Named;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeItem;
import javafx.scene.input.TransferMode;

import org.galbenia.audio.data.DelegateWaveDataProvider;
import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDataProvider;
import org.galbenia.audio.notes.NoteAudio;
import org.galbenia.audio.notes.NoteAudioProvider;
import org.galbenia.io.SystemUtils;
import org.galbenia.persist.assets.Asset;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.persist.assets.ExplicitAssetProvider;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.spatial.GenomicTimeseries;
import org.galbenia.spatial.SpatialData;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.spatial.SpatialTimeseries;
import org.galbenia.spatial.series.AudioModelOutput;
import org.galbenia.util.KeyUtils;

/**
 * Shared display and library helpers for UI components.
 */
public interface LibraryFeatures extends ExecutionFeatures {

	/**
	 * File name for the serialized model config.
	 */
	String modelConfigFile = "models.json";

	/**
	 * File name for the serialized model data.
	 */
	String modelDataFile = "models.bin";

	/**
	 * File name for generated pattern metadata stored alongside model outputs.
	 */
	String modelOutputsFile = "model-patterns.json";

	/**
	 * File name for the protobuf-serialized pattern data.
	 */
	String patternsFile = "patterns.pb";

	/**
	 * File name for the legacy XML-serialized pattern data.
	 */
	String legacyPatternsFile = "patterns.xml";

	/**
	 * Directory name for the pattern store.
	 */
	String patternStoreDirectory = "patterns";

	/**
	 * Asset directory name for SkyTNT MIDI.
	 */
	String skyTntMidi = "skytnt-midi";

	/**
	 * Asset directory name for the Stable Audio 3 diffusion transformer.
	 */
	String stableAudio3Dit = "stable-audio-3-dit";

	/**
	 * Asset directory name for the Stable Audio 3 conditioner.
	 */
	String stableAudio3Conditioner = "stable-audio-3-conditioner";

	/**
	 * Asset directory name for the Stable Audio 3 prompt encoder.
	 */
	String stableAudio3PromptEncoder = "stable-audio-3-t5gemma";

	/**
	 * Asset directory name for the Stable Audio 3 autoencoder.
	 */
	String stableAudio3Autoencoder = "stable-audio-3-autoencoder";

	/**
	 * Asset directory name for the Stable Audio 3 tokenizer.
	 */
	String stableAudio3Tokenizer = "stable-audio-3-tokenizer";

	/**
	 * Asset directory name for the full Stable Audio 3 autoencoder used for features.
	 */
	String stableAudio3AutoencoderFeatures = "stable-audio-3-autoencoder-full";

	/**
	 * Updates the provided {@link ProgressBar} to the given progress value and manages
	 * the visibility of the progress bar.
	 *
	 * @param bar The {@link ProgressBar} to be updated. Cannot be null.
	 * @param progress The progress value to set on the progress bar.
	 */
	default void updateProgress(ProgressBar bar, double progress) {
		Platform.runLater(() -> {
			bar.setProgress(progress);
			// Hidden once progress reaches 1.0 or more.
			bar.setVisible(progress < 1.0);
		});
	}

	/**
	 * Retrieves the directory where generated outputs are stored. If the directory
	 * does not yet exist, an attempt is made to create it.
	 *
	 * @return The {@link File} object representing the "generated" output directory.
	 */
	default File getGeneratedOutput() {
		File out = new File(SystemUtils.getLocalDestination("generated"));
		// The result of mkdir is ignored; the returned directory may still not exist.
		if (!out.exists()) out.mkdir();
		return out;
	}

	/**
	 * Returns a truncated version of a key string, limited to {@code 6} characters.
	 * If the input key is {@code null}, an empty string is returned.
	 *
	 * @param key The key string to be truncated. May be {@code null}.
	 * @return The truncated key string, or an empty string if the input is {@code null}.
	 */
	default String shortKey(String key) {
		if (key == null) {
			return "";
		}

		// Keys shorter than six characters are returned whole.
		return key.substring(0, Math.min(key.length(), 6));
	}

	/**
	 * Retrieves a user-friendly display name for the given {@link WaveDataProvider}.
	 * This method determines the display name based on the type of {@link WaveDataProvider}
	 * and any associated information relevant to the provider.
	 *
	 * @param provider the {@link WaveDataProvider} instance for which the display name is to be retrieved.
	 *                 May be {@code null}, in which case {@code null} is returned.
	 * @return A user-friendly display name for the given provider, or {@code null}
	 *         if the provider is {@code null}.
	 */
	default String displayName(WaveDataProvider provider) {
		if (provider instanceof FileWaveDataProvider) {
			return AudioLibraryUI.shortName(((FileWaveDataProvider) provider).getResourcePath());
		} else if (provider instanceof DelegateWaveDataProvider) {
			// Recurses into the delegate and appends this provider's own duration.
			return displayName(((DelegateWaveDataProvider) provider).getDelegate()) +
					" (" + ((DelegateWaveDataProvider) provider).getDuration() + "s)";
		} else if (provider != null) {
			return shortKey(provider.getKey()) +
					" (" + provider.getDuration() + "s)";
		}

		return null;
	}

	/**
	 * Generates and retrieves a user-friendly display name for the provided {@link NoteAudio} instance.
	 * The display name depends on the type of {@link NoteAudio} and its associated data.
	 *
	 * @param item The {@link NoteAudio} instance for which the display name is to be generated.
	 *             May be {@code null}, in which case an empty string is returned.
	 * @return A user-friendly display name for the provided {@link NoteAudio} instance.
	 * @throws UnsupportedOperationException if the provided {@link NoteAudio} instance is
	 *                                       of an unsupported type.
	 */
	default String displayName(NoteAudio item) {
		if (item == null) {
			return "";
		} else if (item instanceof NoteAudioProvider) {
			return displayName((NoteAudioProvider) item);
		} else {
			// Only NoteAudioProvider is supported; any other non-null type throws.
			throw new UnsupportedOperationException(item.getClass().getSimpleName());
		}
	}

	/**
	 * Generates and retrieves a user-friendly display name for the provided {@link NoteAudioProvider} instance.
	 * The display name is determined based on the type of the instance and its associated information, such as
	 * a name, provider, or string representation.
	 *
	 * @param item The {@link NoteAudioProvider} instance for which the display name is to be generated.
	 *             May be {@code null}, in which case an empty string is returned.
	 * @return A user-friendly display name for the provided {@link NoteAudioProvider} instance.
	 *         If no provider is set, the {@code toString()} of the item is returned.
	 */
	default String displayName(NoteAudioProvider item) {
		// Named takes precedence over a provider's display name.
		if (item instanceof Named) {
			return ((Named) item).getName();
		} else if (item != null && item.getProvider() != null) {
			return displayName(item.getProvider());
		} else if (item != null) {
			return item.toString();
		} else {
			return "";
		}
	}

	/**
	 * Generates a user-friendly display name for the provided {@link GenomicTimeseries} instance,
	 * based on its type and associated data.
	 *
	 * @param timeseries the {@link GenomicTimeseries} instance for which the display name is to be generated.
	 *                   Can be {@code null}, in which case this method will return {@code null}.
	 * @return A user-friendly display name for the given {@link GenomicTimeseries}, or {@code null}
	 *         if the provided instance is {@code null} or no suitable display name can be generated.
	 */
	default String displayName(GenomicTimeseries timeseries) {
		if (timeseries instanceof GeneratedPattern) {
			return displayName((GeneratedPattern) timeseries);
		} else if (timeseries instanceof GenomicNetwork) {
			return displayName((GenomicNetwork) timeseries);
		}

		return null;
	}

	/**
	 * Returns a user-friendly display name for the given {@link GeneratedPattern} instance.
	 * The name is constructed from the associated wav file's short name, the channel name,
	 * BPM, and duration.
	 *
	 * @param pattern the {@link GeneratedPattern} for which the display name is to be generated.
	 *                May be {@code null}, in which case this method will return {@code null}.
	 * @return A user-friendly display name for the given {@link GeneratedPattern}, or {@code null}
	 *         if the provided instance is {@code null}.
	 */
	default String displayName(GeneratedPattern pattern) {
		if (pattern == null) {
			return null;
		}

		String name = AudioLibraryUI.shortName(pattern.getWavFile());
		return shortKey(name) + " " +
				pattern.getChannelName() +
				" (" + displayBpm(pattern.getBpm()) + " bpm, " +
						displayDuration(pattern.getDuration()) + ")";
	}

	/**
	 * Formats a BPM value rounded to at most two decimals, without trailing zeros.
	 */
	default String displayBpm(double bpm) {
		return BigDecimal.valueOf(bpm).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * Generates and retrieves a user-friendly display name for the provided
	 * {@link GenomicNetwork} instance. The display name may include details such as
	 * the genome signature, duration, and health score.
	 *
	 * @param network the {@link GenomicNetwork} instance for which the display name is to be generated.
	 *                Must not be {@literal null}.
	 * @return A user-friendly display name for the given {@link GenomicNetwork}, or a name
	 *         containing "(audio pending)" if the health score is not computed yet.
	 */
	default String displayName(GenomicNetwork network) {
		String signature = network.getGenome() == null ? "unknown" :
				KeyUtils.hash(network.getGenome().signature()).substring(0, 16);
		if (network.getHealthScore() == null) {
			return signature + " (audio pending)";
		}

		// Truncated, not rounded: a score of 0.876 shows as "87%".
		String score = ((int) (100 * network.getHealthScore().getScore())) + "%";
		String duration = network.getHealthScore().getDuration() + "s";
		return signature + " " + duration + " (" + score + ")";
	}

	/**
	 * Converts an epoch-millisecond timestamp into a short, human-readable relative-time
	 * label such as "2 hr ago" or "3 days ago".
	 *
	 * @param epochMillis Epoch milliseconds, as accepted by {@link Instant#ofEpochMilli(long)}.
	 * @return A relative-time string, or an empty string when {@code epochMillis} is 0.
	 */
	default String displayRelativeTime(long epochMillis) {
		if (epochMillis == 0L) return "";
		// A timestamp in the future gives negative seconds and so reads "just now".
		long seconds = (System.currentTimeMillis() - epochMillis) / 1000L;
		if (seconds < 60) return "just now";
		if (seconds < 3600) return (seconds / 60) + " min ago";
		if (seconds < 86400) return (seconds / 3600) + " hr ago";
		// An elapsed time of 24 up to 48 hours reads "yesterday"; from a week on, a month and day
		// are shown.
		if (seconds < 172800) return "yesterday";
		if (seconds < 604800) return (seconds / 86400) + " days ago";
		LocalDate date = Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate();
		// Uses the default locale for the month abbreviation and the system time zone for the
		// date.
		return date.format(DateTimeFormatter.ofPattern("MMM d"));
	}

	/**
	 * Returns the display name for a {@link LibraryNode.PatternNode}: the pattern name itself.
	 *
	 * @param node the {@link LibraryNode.PatternNode} to display; may be {@literal null}
	 * @return The node's {@link LibraryNode.PatternNode#getName() name}, or {@literal null}
	 *         when {@code node} is {@literal null}
	 */
	default String displayName(LibraryNode.PatternNode node) {
		return node == null ? null : node.getName();
	}

	/**
	 * Returns a friendly label for a generated model output: the short audio key,
	 * the model name, and a relative timestamp.
	 *
	 * @param output the {@link AudioModelOutput} whose output to display
	 * @return A friendly label, or {@literal null} if {@code output} is
	 *         {@literal null}; when the relative time is empty the
	 *         relative-time segment is omitted
	 */
	default String displayName(AudioModelOutput output) {
		if (output == null) return null;
		String prefix = shortKey(output.getKey()) + " " + output.getModelName();
		String time = displayRelativeTime(output.getCreatedAt());
		// Only a createdAt of 0 omits the time part.
		return time.isEmpty() ? prefix : prefix + " - " + time;
	}

	/**
	 * Formats a duration in seconds as a two-decimal string with the
	 * abbreviated unit "s", e.g. {@code 3.50s}.
	 *
	 * @param seconds The duration in seconds to format.
	 * @return The formatted duration string.
	 */
	default String displayDuration(double seconds) {
		return displayDuration(seconds, true);
	}

	/**
	 * Formats a duration in seconds as a two-decimal string, using either
	 * the abbreviated unit "s" or the full word "seconds".
	 *
	 * @param seconds    The duration in seconds to format.
	 * @param abbreviate {@code true} to use the "s" unit, {@code false} to use
	 *                   "seconds".
	 * @return The formatted duration string.
	 */
	default String displayDuration(double seconds, boolean abbreviate) {
		// Uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f", seconds) + (abbreviate ? "s" : " seconds");
	}

	/**
	 * Converts a duration in seconds to measures using the given seconds-per-measure
	 * value and formats the result as a one-decimal string with the abbreviated unit "m".
	 *
	 * @param seconds          The duration in seconds to convert.
	 * @param secondsPerMeasure The number of seconds per measure (e.g. 2.0 for 120 bpm, 4/4 time).
	 * @return The formatted measure string, e.g. {@code 4.0m}.
	 */
	default String displayMeasures(double seconds, double secondsPerMeasure) {
		return displayMeasures(seconds, secondsPerMeasure, true);
	}

	/**
	 * Formats a duration already expressed in measures as a one-decimal string.
	 * No seconds-per-measure conversion is applied.
	 *
	 * @param measures   The duration in measures to format.
	 * @param abbreviate {@code true} to use the "m" unit, {@code false} to use
	 *                   "measures".
	 * @return The formatted measure string, e.g. {@code 4.0m}.
	 */
	default String displayMeasures(double measures, boolean abbreviate) {
		// A divisor of 1.0 leaves the measures value unchanged.
		return displayMeasures(measures, 1.0, abbreviate);
	}

	/**
	 * Converts a duration in seconds to measures using the given seconds-per-measure
	 * value and formats the result as a one-decimal string, using either the
	 * abbreviated unit "m" or the full word "measures".
	 *
	 * @param seconds          The duration in seconds to convert.
	 * @param secondsPerMeasure The number of seconds per measure (e.g. 2.0 for 120 bpm, 4/4 time).
	 * @param abbreviate       {@code true} to use the "m" unit, {@code false} to use
	 *                         "measures".
	 * @return The formatted measure string, e.g. {@code 4.0m}.
	 */
	default String displayMeasures(double seconds, double secondsPerMeasure, boolean abbreviate) {
		return String.format("%.1f", seconds / secondsPerMeasure) + (abbreviate ? "m" : " measures");
	}

	/**
	 * Returns the prefix (everything up to the first ' ', '_', '-', or '.') of
	 * a file name.
	 */
	default String prefixForFile(File f) {
		// Earlier separators take precedence over later ones, not earlier positions: "a-b c" gives
		// "a-b".
		String n = f.getName();
		if (n.contains(" ")) {
			return n.substring(0, n.indexOf(" "));
		} else if (n.contains("_")) {
			// The underscore and dash forms keep the separator, so "kick_01" gives "kick_"; the
			// space and dot forms drop it.
			return n.substring(0, n.indexOf("_") + 1);
		} else if (n.contains("-")) {
			return n.substring(0, n.indexOf("-") + 1);
		} else if (n.contains(".")) {
			return n.substring(0, n.indexOf("."));
		} else {
			return n;
		}
	}

	/**
	 * Returns the suffix (everything after the last ' ', '_', '-', or '.') of
	 * a file name.
	 */
	default String suffixForFile(File f) {
		String n = f.getName();
		if (n.contains(" ")) {
			return n.substring(n.lastIndexOf(" ") + 1);
		} else if (n.contains("_")) {
			// Same precedence as prefixForFile; the underscore and dash forms keep the separator,
			// so "kick_01" gives "_01".
			return n.substring(n.lastIndexOf("_"));
		} else if (n.contains("-")) {
			return n.substring(n.lastIndexOf("-"));
		} else if (n.contains(".")) {
			return n.substring(n.lastIndexOf(".") + 1);
		} else {
			return n;
		}
	}

	/**
	 * Expands a {@link TreeItem}, optionally recursively expanding all
	 * descendant nodes.
	 *
	 * @param item The tree item to expand. Must not be {@code null}.
	 * @param recursive If {@code true}, all descendant nodes are expanded.
	 */
	default void expand(TreeItem<?> item, boolean recursive) {
		item.setExpanded(true);

		if (recursive) {
			// Recursion depth follows the tree depth.
			item.getChildren().forEach(t -> expand(t, true));
		}
	}

	/** Compares files by canonical path; returns {@code false} if either is {@code null}. */
	default boolean match(File a, File b) { return match(a, b, false); }

	/**
	 * Compares files by canonical path.
	 * When {@code ignoreExtension} is {@code true} only the path without extension is compared.
	 *
	 * @param a               The first path to compare.
	 * @param b               The second path to compare.
	 * @param ignoreExtension If true, strip extensions before comparing.
	 * @return {@code true} if the paths represent the same location.
	 */
	default boolean match(File a, File b, boolean ignoreExtension) {
		if (a == null || b == null) return false;

		String pathA, pathB;
		try {
			pathA = a.getCanonicalPath();
			pathB = b.getCanonicalPath();
		} catch (IOException e) {
			warn("Unable to retrieve canonical path", e);
			// If canonicalisation fails, both paths fall back to absolute paths, so a symlink may
			// not match its target.
			pathA = a.getAbsolutePath();
			pathB = b.getAbsolutePath();
		}

		return ignoreExtension
				? Objects.equals(removeExtension(pathA), removeExtension(pathB))
				: Objects.equals(pathA, pathB);
	}

	/** Strips the file extension from a path; returns a path without extension. */
	default String removeExtension(String name) {
		if (name == null) return null;

		int dot = name.lastIndexOf('.');
		// A dot at index 0 is not an extension, but a dot in a directory name with no extension
		// after it is still cut.
		if (dot > 0) {
			return name.substring(0, dot);
		} else {
			return name;
		}
	}

	/**
	 * Formats a byte count using binary prefixes (e.g. {@code 1.4 MiB}).
	 *
	 * @param bytes The size in bytes to format.
	 * @return A human-readable byte size string.
	 */
	default String formatBytes(long bytes) {
		int unit = 1024;
		if (bytes < unit) return bytes + " B";
		// The exponent picks the unit: 1,500,000 bytes gives exp 2, "1.4 MiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = ("KMGTPE").charAt(exp - 1) + "i";
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Returns an {@link EventHandler} which publishes the data returned
	 * by the given supplier to the {@link SpatialDataHub#getCurrent()} instance.
	 *
	 * @param index The index of the stored data.
	 * @param data A supplier of spatial data to publish.
	 * @return An event handler which triggers storage when dispatched.
	 */
	default EventHandler<ActionEvent> publish(int index, Supplier<SpatialTimeseries> data) {
		return e -> {
			SpatialTimeseries timeseries = data.get();
			if (timeseries == null) return;

			SpatialDataHub.getCurrent().publish(new SpatialData<>(index, timeseries));
		};
	}

	/**
	 * Returns the bundled Stable Audio 3 autoencoder asset metadata found in the
	 * given resources directory.
	 */
	default AssetInfoProvider getBundledStableAudio3Autoencoder(String resourcesDir) {
		// listFiles returns null when the directory is missing, which is handled below.
		File[] files = Path.of(resourcesDir, "stable-audio-3-autoencoder").toFile().listFiles(file ->
				file.isFile() && !file.isHidden());

		var assets = files == null ? List.<Asset>of() :
				Stream.of(files).map(Asset::new).collect(Collectors.toList());
		if (assets.isEmpty()) {
			warn("No bundled assets found for stable-audio-3-autoencoder in " + resourcesDir);
			// Returns an empty combined provider instead of null when no assets are found.
			return new CombinedAssetInfoProvider();
		}

		return new ExplicitAssetProvider("stable-audio-3-autoencoder", assets);
	}

	/**
	 * Accepts file drags as copies on the given node while {@code availability} holds.
	 *
	 * @param <T>          The type of target node.
	 * @param node         The target node.
	 * @param availability Whether drops are currently accepted.
	 * @return The target node.
	 */
	default <T extends Node> T copyOnDrag(T node, BooleanSupplier availability) {
		if (node == null) {
			warn("Attempting to add copyOnDrag to null node");
			return null;
		}

		node.setOnDragOver(event -> {
			// Only files are accepted here; AUDIO_REF-only drags are refused, and no drop handler
			// is installed.
			if (event.getDragboard().hasFiles() && availability.getAsBoolean()) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			
			event.consume();
		});

		return node;
	}
}
