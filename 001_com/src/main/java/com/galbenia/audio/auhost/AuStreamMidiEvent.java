package com.galbenia.audio.auhost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MIDI event scheduled for delivery during a streaming {@code render_stream}
 * call. Sample times are relative to the start of the block being rendered.
 */
public final class AuStreamMidiEvent {

    private static final int NOTE_ON  = 0x90;
    private static final int NOTE_OFF = 0x80;
    private static final int CHANNEL_MASK = 0x0F;

    private final long sampleTime;
    private final int status;
    private final int data1;
    private final int data2;

    public AuStreamMidiEvent(long sampleTime, int status, int data1, int data2) {
        this.sampleTime = sampleTime;
        // Out-of-range inputs are masked rather than rejected; for example, data1 = 130 becomes 2
        // and status 0x190 becomes 0x90.
        this.status = status & 0xFF;
        this.data1 = data1 & 0x7F;
        this.data2 = data2 & 0x7F;
    }

    /** Note-on event using the standard MIDI status byte ({@code 0x90 | channel}). */
    public static AuStreamMidiEvent noteOn(long sampleTime, int channel, int note, int velocity) {
        // The channel is masked to 0-15, so channel 17 becomes 1, giving status 0x91.
        return new AuStreamMidiEvent(sampleTime, NOTE_ON | (channel & CHANNEL_MASK), note, velocity);
    }

    /** Note-off event using the standard MIDI status byte ({@code 0x80 | channel}). */
    public static AuStreamMidiEvent noteOff(long sampleTime, int channel, int note) {
        return new AuStreamMidiEvent(sampleTime, NOTE_OFF | (channel & CHANNEL_MASK), note, 0);
    }

    public long getSampleTime() { return sampleTime; }
    public int getStatus() { return status; }
    public int getData1() { return data1; }
    public int getData2() { return data2; }

    Map<String, Object> toJson() {
        // LinkedHashMap keeps the field order stable in the serialized command.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("sample_time", sampleTime);
        json.put("status", status);
        json.put("data1", data1);
        json.put("data2", data2);
        return json;
    }
}
