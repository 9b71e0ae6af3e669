package com.galbenia.audio.auhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.galbenia.audio.api.Audio;
import org.galbenia.music.pattern.PatternElement;
import org.galbenia.studio.persistence.PatternElementPersistence;

/**
 * Persists the performing session's transmitted automation as a single
 * {@code performance.pattern} file ({@code Audio.PatternData}). The performed
 * {@link PatternElement}s are serialized through their protobuf form via
 * {@link PatternElementPersistence}, so the recorded shape is preserved.
 */
public final class CapturedPatternStore {
    public static final String PATTERN_FILENAME = "performance.pattern";

    private final Path directory;

    public CapturedPatternStore(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    /** @return the {@code performance.pattern} path this store owns. */
    public Path file() {
        return directory.resolve(PATTERN_FILENAME);
    }

    /**
     * Writes the performed pattern shape.
     *
     * @param elements the transmitted pattern
     * @return the path written
     * @throws IOException on write failure
     */
    public Path write(List<PatternElement> elements) throws IOException {
        Objects.requireNonNull(elements, "elements");
        Audio.PatternData data = PatternElementPersistence.toPatternData(elements);
        Path file = file();
        // newOutputStream truncates an existing file; if writing fails partway, a partial file
        // remains.
        try (OutputStream out = Files.newOutputStream(file)) {
            data.writeTo(out);
        }
        return file;
    }

    /**
     * Reads the most recently captured pattern.
     *
     * @return the {@link PatternElement}s parsed from the file
     * @throws IOException on read or parse failure (including a missing file)
     */
    public List<PatternElement> read() throws IOException {
        try (InputStream in = Files.newInputStream(file())) {
            // A missing file surfaces as NoSuchFileException, which is an IOException; call
            // exists() first to tell absence apart from corruption.
            return PatternElementPersistence.fromPatternData(Audio.PatternData.parseFrom(in));
        }
    }

    /** True when a captured pattern file exists. */
    public boolean exists() {
        return Files.isRegularFile(file());
    }
}
