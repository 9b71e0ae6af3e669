/*
 * Shared mixin of default helpers for the audio library UI, built on ExecutionFeatures, whose warn
 * methods it uses for every non-fatal failure. One group reads the bundled tag vocabulary file
 * from a resources directory and parses the same lines two ways: into a TagVocabulary of labels
 * and captions, and into a label-to-group map. A second group turns library objects (wave
 * providers, note audio, generated patterns, genomic networks, model outputs) into short display
 * strings. These dispatch by runtime type and share shortKey, displayBpm, displayDuration and
 * displayRelativeTime. The rest are small file-name, path, size, tree, asset-listing and
 * drag-and-drop utilities, with progress updates posted to the JavaFX application thread.
 */
package com.galbenia.audio.ui;

import com.galbenia.audio.pattern.GeneratedPattern;
import com.galbenia.ui.ExecutionFeatures;

import io.galbenia.uml.Named;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
import org.galbenia.ml.clap.TagVocabulary;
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

public interface LibraryFeatures extends ExecutionFeatures {
    /**
     * These are plain relative names with no directory; nothing in this interface joins the model
     * and pattern names to a path.
     */
    String modelConfigFile = "models.json";
    String modelDataFile = "models.bin";
    String modelOutputsFile = "model-patterns.json";
    String patternsFile = "patterns.pb";
    String legacyPatternsFile = "patterns.xml";
    String patternStoreDirectory = "patterns";

    /** Bundled SkyTnt MIDI resource directory. */
    String skyTntMidi = "skytnt-midi";
    /** Bundled Stable Audio 3 DiT resource directory. */
    String stableAudio3Dit = "stable-audio-3-dit";
    /** Bundled Stable Audio 3 conditioner resource directory. */
    String stableAudio3Conditioner = "stable-audio-3-conditioner";
    /** Bundled Stable Audio 3 prompt-encoder: T5Gemma text encoder. */
    String stableAudio3PromptEncoder = "stable-audio-3-t5gemma";
    /** Bundled Stable Audio 3 autoencoder resource directory. */
    String stableAudio3Autoencoder = "stable-audio-3-autoencoder";
    /** Bundled Stable Audio 3 tokenizer resource directory. */
    String stableAudio3Tokenizer = "stable-audio-3-tokenizer";
    /** Bundled Stable Audio 3 full autoencoder resource directory. */
    String stableAudio3AutoencoderFeatures = "stable-audio-3-autoencoder-full";

    /** Bundled CLAP descriptor vocabulary resource directory. */
    String tagVocabularyDirectory = "tag-vocabulary";
    /** TagDB vocabulary file (a version line, then one tag per line). */
    String tagVocabularyFile = "vocabulary.txt";

    /** Directory under resources/ for CLAP model assets. */
    String taggingModel = "clap2";
    /** Identifier of the tagging model. */
    String taggingModelIdentifier = "clap2-small";
    /** The CLAP tokenizer vocabulary file. */
    String clap2TokenizerFile = "r50k_base.tiktoken";
    /**
     * The CLAP weight resource directory under {@link #taggingModel}.
     */
    String clap2WeightsFile = "weights";
    /** The CLAP prompt token ceiling. */
    int clap2MaxTextLength = 64;

    /**
     * Resolves the bundled CLAP descriptor vocabulary in the given resources
     * directory, if available.
     *
     * @param resourcesDir Application resources directory
     * @return {@link TagVocabulary} from the bundled TagDB export,
     * or empty if it is unavailable
     */
    default Optional<TagVocabulary> getBundledTagVocabulary(String resourcesDir) {
        // The file is read fresh on every call. A missing file, an unreadable file, and a
        // vocabulary with no version or no tags all collapse to empty, each logging its own
        // warning.
        return readBundledTagVocabulary(resourcesDir).flatMap(this::parseTagVocabulary);
    }

    /**
     * Reads the bundled tag grouping (a label-to-group assignment per tag,
     * in the enriched vocabulary file), if available.
     *
     * @param resourcesDir Application resources directory
     * @return Label-to-group map, or empty when there is no grouping data
     */
    default Map<String, String> getBundledTagGroups(String resourcesDir) {
        // Reads the file again, independently of getBundledTagVocabulary, so calling both logs a
        // missing-file warning twice. An absent file yields an immutable empty map.
        return readBundledTagVocabulary(resourcesDir)
                .map(this::parseTagGroups)
                .orElse(Map.of());
    }

    /**
     * Reads the raw vocabulary file lines, warning (and returning empty) when
     * it is absent or unreadable.
     */
    private Optional<List<String>> readBundledTagVocabulary(String resourcesDir) {
        // Resolves resourcesDir/tag-vocabulary/vocabulary.txt; isFile rejects both a missing path
        // and a directory with that name.
        File file = Path.of(resourcesDir, tagVocabularyDirectory, tagVocabularyFile).toFile();
        if (!file.isFile()) {
            warn("No bundled tag vocabulary found at " + file);
            return Optional.empty();
        }

        try {
            // readAllLines decodes as UTF-8 and loads the whole file into memory, which the two
            // parsers then walk line by line.
            return Optional.of(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            warn("Unable to read tag vocabulary from " + file, e);
            return Optional.empty();
        }
    }

    /**
     * Builds the label-to-group map from the enriched vocabulary lines:
     * {@code [group:<name>]} sections assign every tag line beneath them to
     * {@code <name>}. Tag lines with an empty label are skipped.
     */
    default Map<String, String> parseTagGroups(List<String> lines) {
        // LinkedHashMap keeps labels in file order. A label listed under two groups ends up mapped
        // to the later one, since put replaces.
        Map<String, String> groups = new LinkedHashMap<>();
        // group stays null until the first header, so tag lines above any header are left out of
        // the map.
        String group = null;
        boolean versionSeen = false;

        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;

            // The first meaningful line is the version token and is skipped here, matching
            // parseTagVocabulary, which stores it instead.
            if (!versionSeen) {
                versionSeen = true;
                continue;
            }

            // A bracketed line that does not name a group, such as [group:] or [other], is not a
            // header and falls through to be read as a tag line.
            Optional<String> declared = tagGroupName(line);
            if (declared.isPresent()) {
                group = declared.get();
                continue;
            }

            String label = tagLabel(line);
            // Example: after [group: Drums], the line kick=kick drum|bass drum stores kick ->
            // Drums.
            if (group != null && !label.isEmpty()) {
                groups.put(label, group);
            }
        }

        return groups;
    }

    /** Returns the group name of a {@code [group:<name>]} line, if that is what this is. */
    private static Optional<String> tagGroupName(String line) {
        // Both brackets are required, and the inner text is stripped before and after the prefix,
        // so [ group: Drums ] gives Drums. The prefix match is case-sensitive.
        if (line.startsWith("[") && line.endsWith("]")) {
            String body = line.substring(1, line.length() - 1).strip();
            if (!body.startsWith("group:")) return Optional.empty();
            String name = body.substring("group:".length()).strip();
            return name.isEmpty() ? Optional.empty() : Optional.of(name);
        }
        return Optional.empty();
    }

    /** Reads the label of a tag line ({@code label=caption|caption} or bare label). */
    private static String tagLabel(String line) {
        int eq = line.indexOf('=');
        // Everything before the first '=' is the label, so a=b=c has label a; a line without '='
        // is its own label.
        return (eq < 0 ? line : line.substring(0, eq)).strip();
    }

    /**
     * Parses the TagDB vocabulary line format: a version token first, then one
     * {@code label=caption|caption|...} line per tag. Tag lines with an empty
     * label are skipped; an absent version or empty tag list yields empty.
     */
    default Optional<TagVocabulary> parseTagVocabulary(List<String> lines) {
        // version doubles as the first-line flag: the first non-empty, non-comment line is taken
        // as the version whatever it contains.
        String version = null;
        List<TagVocabulary.Tag> tags = new ArrayList<>();

        for (String raw : lines) {
            String line = raw.strip();
            // Blank lines and lines starting with # are ignored everywhere, including before the
            // version.
            if (line.isEmpty() || line.startsWith("#")) continue;

            if (version == null) {
                version = line;
                continue;
            }

            // Group headers carry no tag, so they are dropped here; the grouping is read
            // separately by parseTagGroups.
            if (tagGroupName(line).isPresent()) {
                continue;
            }

            int eq = line.indexOf('=');
            String label = tagLabel(line);
            if (label.isEmpty()) continue;

            // Captions come from the text after the first '=', split on '|' and stripped, with
            // empty pieces dropped: kick= kick drum || bass drum gives [kick drum, bass drum].
            List<String> captions = new ArrayList<>();
            if (eq >= 0) {
                for (String caption : line.substring(eq + 1).split("\\|")) {
                    String trimmed = caption.strip();
                    if (!trimmed.isEmpty()) captions.add(trimmed);
                }
            }
            // A bare label, or one whose captions were all blank (snare or snare=), falls back to
            // the label as its only caption, so every tag has at least one caption.
            if (captions.isEmpty()) captions.add(label);

            // Duplicate labels are not merged; each line adds its own Tag in file order.
            tags.add(new TagVocabulary.Tag(label, captions));
        }

        // A file holding only a version line, or nothing meaningful at all, lands here.
        if (version == null || tags.isEmpty()) {
            warn("Bundled tag vocabulary is empty");
            return Optional.empty();
        }

        return Optional.of(new TagVocabulary(version, tags));
    }

    /**
     * Updates the value of the specified {@link ProgressBar}.
     *
     * @param bar {@link ProgressBar} to update
     * @param progress Progress value
     */
    default void updateProgress(ProgressBar bar, double progress) {
        // The update is queued on the JavaFX application thread, so this may be called from worker
        // threads. The bar is hidden once progress reaches 1.0 or more and shown again for any
        // lower value, including negative (indeterminate) ones.
        Platform.runLater(() -> {
            bar.setProgress(progress);
            bar.setVisible(progress < 1.0);
        });
    }

    /**
     * Returns the output directory for generated audio.
     *
     * @return {@link File} representing the output directory.
     */
    default File getGeneratedOutput() {
        // The directory is created on first use if absent; mkdir makes only the final path level.
        File out = new File(SystemUtils.getLocalDestination("generated"));
        if (!out.exists()) out.mkdir();
        return out;
    }

    /**
     * Returns a shortened key used for display in the library tree.
     * Truncates the key to 6 characters; shorter keys are returned unchanged.
     *
     * @param key Full channel key
     * @return Shortened key (at most 6 characters)
     */
    default String shortKey(String key) {
        if (key == null) return "";
        // Example: a1b2c3d4e5 gives a1b2c3. A null key gives an empty string rather than null.
        return key.substring(0, Math.min(key.length(), 6));
    }

    /**
     * Returns a display name for the specified {@link WaveDataProvider}.
     *
     * @param provider A {@link WaveDataProvider}
     * @return A display name for the specified {@link WaveDataProvider}
     */
    default String displayName(WaveDataProvider provider) {
        // File-backed providers show their shortened resource path. A delegate shows its inner
        // provider's name plus its own duration, recursing through nested delegates. Any other
        // provider shows its short key and duration. A null provider returns null, unlike the
        // NoteAudio overloads, which return an empty string.
        if (provider instanceof FileWaveDataProvider) {
            return AudioLibraryUI.shortName(((FileWaveDataProvider) provider).getResourcePath());
        } else if (provider instanceof DelegateWaveDataProvider) {
            return displayName(((DelegateWaveDataProvider) provider).getDelegate()) + " (" +
                    ((DelegateWaveDataProvider) provider).getDuration() + "s)";
        } else if (provider != null) {
            return shortKey(provider.getKey()) + " (" + provider.getDuration() + "s)";
        }
        return null;
    }

    /**
     * Returns a display name for the specified {@link NoteAudio}.
     *
     * @param item A {@link NoteAudio} implementation
     * @return A display name for the specified {@link NoteAudio}
     */
    default String displayName(NoteAudio item) {
        if (item == null) {
            return "";
        } else if (item instanceof NoteAudioProvider) {
            // Only NoteAudioProvider is supported; any other implementation throws, naming its
            // class.
            return displayName((NoteAudioProvider) item);
        } else {
            throw new UnsupportedOperationException(item.getClass().getSimpleName());
        }
    }

    /**
     * Returns a display name for the specified {@link NoteAudioProvider}.
     *
     * @param item A {@link NoteAudioProvider}
     * @return A display name for the specified {@link NoteAudioProvider}
     */
    default String displayName(NoteAudioProvider item) {
        // A Named provider's own name wins even when it also has a wave provider; otherwise the
        // wave provider's name is used, then toString.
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
     * Returns a display name for the specified {@link GenomicTimeseries}.
     *
     * @param timeseries A {@link GenomicTimeseries} implementation
     * @return A display name for the specified {@link GenomicTimeseries}
     */
    default String displayName(GenomicTimeseries timeseries) {
        // GeneratedPattern is tested first, so a type that is both is shown as a pattern; any
        // other type yields null.
        if (timeseries instanceof GeneratedPattern) {
            return displayName((GeneratedPattern) timeseries);
        } else if (timeseries instanceof GenomicNetwork) {
             return displayName((GenomicNetwork) timeseries);
        } else {
            return null;
        }
    }

    /**
     * Returns the pattern key of a {@link GeneratedPattern}, derived from its
     * WAV file name. Randomly generated keys are shortened with
     * {@link #shortKey(String)}; any other file stem is returned in full.
     *
     * @param pattern the {@link GeneratedPattern}
     * @return the pattern key
     */
    default String patternKey(GeneratedPattern pattern) {
        // The stem comes from the pattern's WAV file. When it is a random key only its first six
        // characters are kept, matching the prefix displayName puts in front of the channel name.
        String stem = new SampleFileName(pattern.getWavFile()).stem();
        return GeneratedFileName.isRandomKey(stem) ? shortKey(stem) : stem;
    }

    /**
     * Returns a display name for the specified {@link GeneratedPattern}.
     *
     * <p>The name is followed by the tempo, the duration and, for sparse
     * patterns, a sparse marker, for example {@code (120 bpm, 8.00s, sparse)}.</p>
     *
     * @param pattern A {@link GeneratedPattern}
     * @return A display name for the specified {@link GeneratedPattern}
     */
    default String displayName(GeneratedPattern pattern) {
        if (pattern == null) return null;
        String stem = new SampleFileName(pattern.getWavFile()).stem();
        // Example: a random stem a1b2c3d4 on channel Drums at 120 bpm lasting 8 s gives a1b2c3
        // Drums (120 bpm, 8.00s). A non-random stem is used whole, with no channel name.
        String name = GeneratedFileName.isRandomKey(stem) ? shortKey(stem) + " " + pattern.getChannelName() : stem;
        return name + " (" + displayBpm(pattern.getBpm()) + " bpm, "
                + displayDuration(pattern.getDuration()) + (pattern.isSparse() ? ", sparse" : "") + ")";
    }

    /**
     * Returns the column-header text for a {@link GeneratedPattern}, which is
     * its display name together with the number of variations (children) it
     * has. Without variations this is just the display name.
     *
     * @param pattern the column's parent {@link GeneratedPattern}
     * @return the column header
     */
    default String patternColumnName(GeneratedPattern pattern) {
        if (pattern == null) return "";

        // Variations are the pattern's children; with none, the header is the plain display name.
        int variations = pattern.getChildren().size();
        if (variations == 0) return displayName(pattern);

        // Place the variation count directly after the key when the name
        // begins with it, otherwise append it.
        String key = patternKey(pattern);
        String name = displayName(pattern);
        String count = " \u00b7 " + variations + (variations == 1 ? " variation" : " variations");
        // Example: key a1b2c3 and name a1b2c3 Drums (120 bpm, 8.00s) with 2 children give a1b2c3 ·
        // 2 variations Drums (120 bpm, 8.00s). If the name does not start with the key, the count
        // goes at the end.
        return name.startsWith(key) ? key + count + name.substring(key.length()) : name + count;
    }

    /**
     * Formats a tempo without the binary-floating-point noise that
     * {@link Double#toString(double)} prints for awkward tempos
     * ({@code 137.99999999999997}). Values that are whole after rounding to two
     * places collapse to an integer; the rest show at most two places.
     *
     * @param bpm the tempo in beats per minute
     * @return the display text
     */
    default String displayBpm(double bpm) {
        // toPlainString matters here: after stripTrailingZeros, 120.00 becomes 1.2E+2, which
        // toString would print in scientific form, whereas this prints 120. Likewise 120.456
        // rounds to 120.46, and 120.5 stays 120.5.
        return BigDecimal.valueOf(bpm).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    /**
     * Returns a display name for the specified {@link GenomicNetwork}.
     *
     * @param network A {@link GenomicNetwork}
     * @return A display name for the specified {@link GenomicNetwork}
     */
    default String displayName(GenomicNetwork network) {
        // The genome signature is hashed and cut to 16 characters; a network without a genome is
        // labelled unknown.
        String signature = network.getGenome() == null ? "unknown" : KeyUtils.hash(network.getGenome().signature()).substring(0, 16);
        if (network.getHealthScore() == null) {
            return signature + " (audio pending)";
        }
        // The score is scaled to a percentage and truncated, not rounded: 0.857 gives 85%. Without
        // a health score, only the signature and audio pending are shown.
        String score = (int) (network.getHealthScore().getScore() * 100.0) + "%";
        String duration = network.getHealthScore().getDuration() + "s";
        return  signature + " " + duration + " (" + score + ")";
    }

    /**
     * Formats an epoch-millis timestamp as a short relative-time string
     * suitable for a library column:
     * "5 min ago", "3 hr ago", "yesterday", "2 days ago", or "Mar 12" for older.
     * Returns an empty string for a zero timestamp.
     *
     * @param epochMillis epoch time in milliseconds ({@code 0} = never recorded)
     * @return relative-time display string
     */
    default String displayRelativeTime(long epochMillis) {
        if (epochMillis == 0L) return "";
        // Age is measured from now in whole seconds; a future timestamp gives a negative age and
        // so reads just now.
        long seconds = (System.currentTimeMillis() - epochMillis) / 1000L;
        if (seconds < 60) return "just now";
        if (seconds < 3600) return (seconds / 60) + " min ago";
        if (seconds < 86400) return (seconds / 3600) + " hr ago";
        // Thresholds are under 60 s, under an hour (minutes), under a day (hours), under two days
        // (yesterday) and under a week (days). Example: 3 days 5 hours is 277200 s, which divided
        // by 86400 gives 3 days ago.
        if (seconds < 172800) return "yesterday";
        if (seconds < 604800) return (seconds / 86400) + " days ago";
        // From a week on, the absolute date is shown in the system time zone and default locale,
        // without a year.
        LocalDate date = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault()).toLocalDate();
        return date.format(DateTimeFormatter.ofPattern("MMM d"));
    }

    /**
     * Returns a display name for the specified {@link LibraryNode.PatternNode}.
     *
     * @param node A {@link LibraryNode.PatternNode}
     * @return A display name for the specified {@link LibraryNode.PatternNode}
     */
    default String displayName(LibraryNode.PatternNode node) {
        return node == null ? null : node.getName();
    }

    /**
     * Returns a short display name for an {@link AudioModelOutput}. When the
     * output's key is not a randomly generated key it is used as-is; otherwise
     * the name is built from the first 6 characters of the key and the model
     * name. The relative creation time is appended when it is known.
     *
     * @param output the {@link AudioModelOutput}
     * @return a short display name for the specified {@link AudioModelOutput}
     */
    default String displayName(AudioModelOutput output) {
        if (output == null) return null;
        // A null key is treated like a random key, so shortKey makes it empty and the name is a
        // space followed by the model name.
        String prefix = (output.getKey() != null && !GeneratedFileName.isRandomKey(output.getKey()))
                ? output.getKey()
                : shortKey(output.getKey()) + " " + output.getModelName();
        String time = displayRelativeTime(output.getCreatedAt());
        // Example: a random key a1b2c3d4 from output created 5 minutes ago gives a1b2c3, the model
        // name, then - 5 min ago. A zero creation time drops the suffix.
        return time.isEmpty() ? prefix : prefix + " - " + time;
    }

    /**
     * Returns a display string for the specified duration in seconds,
     * appending the suffix "s".
     *
     * @param seconds Duration in seconds
     * @return A display string of the specified duration, appending the suffix "s".
     */
    default String displayDuration(double seconds) { return displayDuration(seconds, true); }

    /**
     * Returns a display string for the specified duration in seconds,
     * appending either the suffix "s" or " seconds" depending on
     * the specified boolean flag.
     *
     * @param seconds Duration in seconds
     * @param abbreviated Use the suffix "s".
     * @return A display string of the specified duration, appending the
     * appropriate suffix based on whether abbreviated is true
     */
    default String displayDuration(double seconds, boolean abbreviated) {
        // Always two decimals: 8 gives 8.00s or 8.00 seconds. String.format uses the default
        // locale, so the decimal separator can differ.
        return String.format("%.2f", seconds) + (abbreviated ? "s" : " seconds");
    }

    /**
     * Returns a display string for the specified number of measures.
     *
     * @param seconds Duration in seconds
     * @param secondsPerMeasure Number of seconds per measure
     */
    default String displayMeasures(double seconds, double secondsPerMeasure) { return displayMeasures(seconds, secondsPerMeasure, true); }

    /**
     * Returns a display string for the specified number of measures.
     *
     * @param measures Number of measures
     * @param abbreviated Use the suffix "m".
     */
    default String displayMeasures(double measures, boolean abbreviated) { return displayMeasures(measures, 1.0, abbreviated); }

    /**
     * Returns a display string for the specified number of measures.
     *
     * @param seconds Duration in seconds
     * @param secondsPerMeasure Number of seconds per measure
     * @param abbreviated Use the suffix "m".
     * @return A display string of the specified duration in measures, appending the
     * appropriate suffix based on whether abbreviated is true
     */
    default String displayMeasures(double seconds, double secondsPerMeasure, boolean abbreviated) {
        // Example: 10 s at 2.5 s per measure gives 4.0m. The two-argument measures overload passes
        // 1.0, so a measure count prints directly.
        return String.format("%.1f", seconds / secondsPerMeasure) + (abbreviated ? "m" : " measures");
    }

    /**
     * Cuts the name at the first separator, checked in the order space, underscore, hyphen, dot.
     * Kick 01.wav gives Kick, kick_01.wav gives kick_, kick-01.wav gives kick- and kick.wav gives
     * kick. An underscore or hyphen is kept in the result; a space or dot is not.
     */
    default String prefixForFile(File f) {
        String n = f.getName();
        if (n.contains(" ")) {
            return n.substring(0, n.indexOf(" "));
        } else if (n.contains("_")) {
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
     * Cuts at the last occurrence of the first separator kind present, in the same order as
     * prefixForFile. Kick 01.wav gives 01.wav, kick_01.wav gives _01.wav and kick.wav gives wav; a
     * name without separators is returned whole.
     */
    default String suffixForFile(File f) {
        String n = f.getName();
        if (n.contains(" ")) {
            return n.substring(n.lastIndexOf(" ") + 1);
        } else if (n.contains("_")) {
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
     * A case-insensitive substring test. A null or blank search matches everything, even null
     * text, while a non-blank search never matches null text.
     */
    default boolean matchesSearch(String search, String text) {
        if (search == null || search.isBlank()) return true;
        return text != null && text.toLowerCase().contains(search.toLowerCase());
    }

    /**
     * The item itself is always expanded; with recursive set, the walk goes depth-first through
     * every descendant, expanding each.
     */
    default void expand(TreeItem<?> item, boolean recursive) {
        item.setExpanded(true);
        if (recursive) {
            item.getChildren().forEach(t -> expand(t, true));
        }
    }

    default boolean match(File fileA, File fileB) {
        return match(fileA, fileB, false);
    }

    /**
     * Canonical paths resolve relative parts and links, so two spellings of one file match. If
     * either lookup fails, both fall back to absolute paths so the comparison stays like for like.
     * ignoreExtension strips the text after the last dot of each whole path.
     */
    default boolean match(File fileA, File fileB, boolean ignoreExtension) {
        if (fileA == null || fileB == null) return false;

        String pathA;
        String pathB;

        try {
            pathA = fileA.getCanonicalPath();
            pathB = fileB.getCanonicalPath();
        } catch (IOException e) {
            warn("Unable to retrieve canonical path", e);
            pathA = fileA.getAbsolutePath();
            pathB = fileB.getAbsolutePath();
        }

        return ignoreExtension ? Objects.equals(removeExtension(pathA), removeExtension(pathB)) : Objects.equals(pathA, pathB);
    }

    default String removeExtension(String name) {
        if (name == null) return null;

        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name whose only dot is its first character, such as .hidden, unchanged.
        if (dot > 0) {
            return name.substring(0, dot);
        } else {
            return name;
        }
    }

    default String formatBytes(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of 1024 not above the value: 1536 gives exp 1, Ki and 1.5 KiB.
        // Values under 1024, negatives included, print as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "i";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    default EventHandler<ActionEvent> publish(int index, Supplier<SpatialTimeseries> data) {
        // The supplier is read when the action fires, not when the handler is built, and a null
        // result publishes nothing. Otherwise the series goes to the current hub tagged with
        // index.
        return e -> {
            SpatialTimeseries timeseries = data.get();
            if (timeseries == null) return;
            SpatialDataHub.getCurrent().publish(new SpatialData<>(index, timeseries));
        };
    }

    /**
     * Returns an {@link AssetInfoProvider} for the Stable Audio 3 Autoencoder model.
     *
     * @param resourcesDir The resources directory
     * @return An {@link AssetInfoProvider} for the Stable Audio 3 Autoencoder model.
     */
    default AssetInfoProvider getBundledStableAudio3Autoencoder(String resourcesDir) {
        return getBundledAssets(resourcesDir, stableAudio3Autoencoder);
    }

    /**
     * Returns an {@link AssetInfoProvider} for the CLAP tagging model.
     *
     * @param resourcesDir The resources directory
     * @return An {@link AssetInfoProvider} for the CLAP2 model.
     */
    default AssetInfoProvider getBundledTaggingModel(String resourcesDir) {
        return getBundledAssets(resourcesDir, taggingModel);
    }

    /**
     * Returns an {@link AssetInfoProvider} for the visible files in the given
     * subfolder of the resources directory, or an empty
     * {@link CombinedAssetInfoProvider} when there are none.
     *
     * @param resourcesDir The resources directory
     * @param group The subfolder
     * @return An {@link AssetInfoProvider} for the given model directory.
     */
    default AssetInfoProvider getBundledAssets(String resourcesDir, String group) {
        // listFiles returns null when the folder is missing or not a directory, which is treated
        // as having no assets. Hidden files and subdirectories are never listed.
        File[] files = Path.of(resourcesDir, group).toFile()
                .listFiles(file -> file.isFile() && !file.isHidden());
        List<Asset> assets = files == null ? List.of() :
                Stream.of(files).map(Asset::new).collect(Collectors.toList());

        if (assets.isEmpty()) {
            warn("No bundled assets found for " + group + " in " + resourcesDir);
            // An empty combined provider is returned instead of null, so callers always get a
            // provider even without bundled files.
            return new CombinedAssetInfoProvider();
        } else {
            return new ExplicitAssetProvider(group, assets);
        }
    }

    /**
     * Adds a drag over handler to the specified node that copies files. The
     * handler only applies if the specified {@link BooleanSupplier} returns true.
     *
     * @param node The node to add the copy handler to.
     * @param available A BooleanSupplier that indicates if the copy handler is
     *                  supported
     * @param <T> The type of the node
     * @return The passed in node, after adding the copy handler
     */
    default <T extends Node> T copyOnDrag(T node, BooleanSupplier available) {
        if (node == null) {
            warn("Attempting to add copyOnDrag to null node");
            // A null node logs a warning and returns null rather than throwing.
            return null;
        }

        // available is asked on every drag-over event, so the handler follows state changes made
        // after it is installed. Only COPY is offered, and only for file drags; the event is
        // consumed either way, so ancestors never see it.
        node.setOnDragOver(event -> {
            if (event.getDragboard().hasFiles() && available.getAsBoolean())
                event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });

        return node;
    }
}
