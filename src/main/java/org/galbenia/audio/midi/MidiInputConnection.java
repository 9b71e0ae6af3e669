/*
 * An open MIDI input device and the listeners its notes go to. Each short message the device
 * sends is read as note-on (status 0x90, velocity above 0) or note-off (status 0x80, or 0x90
 * with velocity 0) and handed to every listener in the order they were added; other messages
 * are ignored. A listener that throws does not keep the note from the others. close releases
 * the device.
 */
package org.galbenia.audio.midi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import org.galbenia.io.ConsoleFeatures;

/**
 * The notes of an opened MIDI input, delivered to listeners.
 */
public class MidiInputConnection implements Receiver, ConsoleFeatures {
	private final MidiDevice device;
	private final Transmitter transmitter;
	private final List<MidiInputListener> listeners;

	/**
	 * Opens a device and starts receiving its messages.
	 *
	 * @param device the input device
	 * @throws MidiUnavailableException when the device cannot be opened or has no transmitter
	 */
	public MidiInputConnection(MidiDevice device) throws MidiUnavailableException {
		this.device = device;
		this.listeners = new CopyOnWriteArrayList<>();

		if (!device.isOpen()) device.open();
		try {
			this.transmitter = device.getTransmitter();
		} catch (MidiUnavailableException e) {
			device.close();
			throw e;
		}

		transmitter.setReceiver(this);
	}

	/**
	 * Adds a listener for the notes that arrive.
	 *
	 * @param listener the listener
	 */
	public void addListener(MidiInputListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener added before.
	 *
	 * @param listener the listener
	 */
	public void removeListener(MidiInputListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Hands a note-on or note-off message to the listeners.
	 *
	 * @param message   the message from the device
	 * @param timeStamp its time, unused
	 */
	@Override
	public void send(MidiMessage message, long timeStamp) {
		if (!(message instanceof ShortMessage sm)) return;

		int command = sm.getCommand();
		boolean on = command == ShortMessage.NOTE_ON && sm.getData2() > 0;
		boolean off = command == ShortMessage.NOTE_OFF || (command == ShortMessage.NOTE_ON && sm.getData2() == 0);
		if (!on && !off) return;

		for (MidiInputListener listener : listeners) {
			try {
				if (on) {
					listener.noteOn(sm.getChannel(), sm.getData1(), sm.getData2());
				} else {
					listener.noteOff(sm.getChannel(), sm.getData1(), sm.getData2());
				}
			} catch (RuntimeException e) {
				warn("MIDI listener failed", e);
			}
		}
	}

	/** Stops receiving, removes the listeners and closes the device. */
	@Override
	public void close() {
		listeners.clear();
		transmitter.close();
		device.close();
	}
}
