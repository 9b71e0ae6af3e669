/*
 * Finds the MIDI input devices of the machine through javax.sound.midi and opens them. An input
 * device is one that can transmit messages and is neither a sequencer nor a synthesizer (those
 * come with Java itself and play no keyboard). A machine without MIDI hardware has no inputs.
 */
package org.galbenia.audio.midi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.galbenia.io.ConsoleFeatures;

/**
 * MIDI inputs and the connections opened on them.
 */
public class MidiDeviceManager implements ConsoleFeatures {
	/**
	 * The MIDI input devices, in the order the MIDI system lists them.
	 *
	 * @return the devices' descriptions; empty when there are none
	 */
	public List<MidiDevice.Info> getAvailableInputDevices() {
		List<MidiDevice.Info> inputs = new ArrayList<>();

		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if (device instanceof Sequencer || device instanceof Synthesizer) continue;
				if (device.getMaxTransmitters() != 0) inputs.add(info);
			} catch (MidiUnavailableException e) {
				warn("MIDI device " + info.getName() + " is unavailable", e);
			}
		}

		return inputs;
	}

	/**
	 * Opens an input device.
	 *
	 * @param info the device's description
	 * @return the connection, receiving the device's notes
	 * @throws MidiUnavailableException when the device cannot be opened
	 */
	public MidiInputConnection openInput(MidiDevice.Info info) throws MidiUnavailableException {
		return new MidiInputConnection(MidiSystem.getMidiDevice(info));
	}
}
