package com.galbenia.audio.auhost;

import java.io.IOException;

/**
 * The MIDI-capture capability of a host that runs AU plugins.
 *
 * @see AUHostManager
 * @see AUPerformanceCaptureCoordinator
 */
public interface AUMidiRecordingHost {

    /**
     * Begin capturing the events a loaded plugin emits.
     *
     * @param pluginId           The plugin the capture sees.
     * @param connectMidiSources Whether MIDI sources are connected for the recording.
     * @return How faithfully the captured events will locate on the timeline.
     * @throws IOException if the host cannot begin the capture.
     */
    AUMidiRecording.Clock startMidiRecording(String pluginId, boolean connectMidiSources) throws IOException;

    /**
     * Stop the capture and return what it produced.
     *
     * @param pluginId The plugin whose capture ends.
     * @return The recording, with events oldest first.
     * @throws IOException if the host cannot end the capture.
     */
    AUMidiRecording stopMidiRecording(String pluginId) throws IOException;
}
