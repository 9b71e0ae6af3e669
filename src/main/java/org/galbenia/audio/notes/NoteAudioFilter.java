/*
 * A filter applied to the audio of a note, such as an envelope that shapes its volume or its
 * tone over the note's length. Pattern notes carry one, and patterns are saved with it; the
 * first commit names the type and its envelope-driven implementation but calls none of its
 * members.
 */
package org.galbenia.audio.notes;

/**
 * A filter over the audio of a note.
 */
public interface NoteAudioFilter {
}
