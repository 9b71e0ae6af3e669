/*
 * Supplies a note audio choice whose valid-note list has a chosen number of entries that carry no
 * audio. This lets code that only checks for valid notes, such as MidiToPatternConverter, run
 * without real samples. The list is built once in the constructor and handed out unchanged. Every
 * audio query on an entry fails with UnsupportedOperationException.
 */
package com.galbenia.audio.ml;

import io.galbenia.relation.Factor;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleFunction;

import org.galbenia.audio.tone.KeyPosition;
import org.galbenia.collect.PackedCollection;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.PatternNoteAudio;

/**
 * A {@link NoteAudioChoice} that provides valid pattern notes but carries no
 * audio. Any attempt to read audio from its notes throws
 * {@link UnsupportedOperationException}.
 *
 * <p>The number of placeholder {@link PatternNoteAudio} entries is the
 * caller-supplied {@code validNoteCount}, which defaults to {@code 1}.</p>
 *
 * @see MidiToPatternConverter
 */
public class PlaceholderNoteAudioChoice extends NoteAudioChoice {

    /**
     * Built once in the constructor and wrapped as unmodifiable, so callers cannot add or remove
     * entries.
     */
    private final List<PatternNoteAudio> notes;

    /**
     * Creates a placeholder choice with a single valid note.
     */
    public PlaceholderNoteAudioChoice() {
        this(1);
    }

    /**
     * Creates a placeholder choice.
     *
     * @param validNoteCount  Number of placeholder notes. Must be &gt;= 0.
     */
    public PlaceholderNoteAudioChoice(int validNoteCount) {
        // Every instance uses the same name, "placeholder".
        super("placeholder");
        // A negative count makes the ArrayList constructor throw IllegalArgumentException. A count
        // of zero gives an empty list, which MidiToPatternConverter treats as "no valid notes" and
        // answers with no elements.
        List<PatternNoteAudio> placeholders = new ArrayList<>(validNoteCount);
        for (int i = 0; i < validNoteCount; i++) {
            // Each entry is its own instance, so the list holds validNoteCount distinct objects.
            placeholders.add(new PlaceholderPatternNoteAudio());
        }
        this.notes = Collections.unmodifiableList(placeholders);
    }

    @Override
    public List<PatternNoteAudio> getValidPatternNotes() {
        // The same unmodifiable list is returned on every call.
        return notes;
    }

    /**
     * A {@link PatternNoteAudio} that refuses every audio query: each accessor
     * throws {@link UnsupportedOperationException} rather than returning a
     * fabricated value.
     */
    private static final class PlaceholderPatternNoteAudio implements PatternNoteAudio {
        @Override
        public int getSampleRate(KeyPosition<?> target,
                                 DoubleFunction<PatternNoteAudio> audioSelection) {
            throw unsupported("getSampleRate");
        }

        @Override
        public double getDuration(KeyPosition<?> target,
                                  DoubleFunction<PatternNoteAudio> audioSelection) {
            throw unsupported("getDuration");
        }

        @Override
        public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
                                                   DoubleFunction<PatternNoteAudio> audioSelection) {
            throw unsupported("getAudio");
        }

        @Override
        public Producer<PackedCollection> getAudio(KeyPosition<?> target, int channel,
                                                   double noteDuration, Factor<PackedCollection> automationLevel,
                                                   DoubleFunction<PatternNoteAudio> audioSelection,
                                                   PackedCollection offset, int frameCount) {
            throw unsupported("getAudio");
        }

        /**
         * Returns the exception rather than throwing it, so each accessor can write "throw
         * unsupported(...)" and the compiler sees that it never completes normally.
         */
        private static UnsupportedOperationException unsupported(String method) {
            return new UnsupportedOperationException(
                    "placeholder note has no audio: " + method + " is not available");
        }
    }
}
