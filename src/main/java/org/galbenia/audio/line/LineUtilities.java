/*
 * Opens the program's default output line. The device named by the setting AR_OUTPUT_DEVICE
 * (a name, optionally followed by ":pair") is used when it is present; otherwise the sound
 * system's default device. Where the machine has no sound device, the line is a stand-in that
 * takes buffers at real-time pace and plays them nowhere (PacedOutputLine), so playback runs as it
 * would on a device.
 */
package org.galbenia.audio.line;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * Opens output lines.
 */
public final class LineUtilities {
	/** The setting naming the default output device. */
	public static final String OUTPUT_DEVICE_SETTING = "AR_OUTPUT_DEVICE";

	private static final ConsoleFeatures console = Console.root().features(LineUtilities.class);

	private LineUtilities() { }

	/**
	 * Opens a started stereo line at {@link OutputLine#sampleRate}: on the device named by
	 * AR_OUTPUT_DEVICE when it is present, else on the default device, else on a stand-in that
	 * keeps real-time pace.
	 *
	 * @return the line
	 */
	public static OutputLine getLine() {
		String setting = SystemUtils.getProperty(OUTPUT_DEVICE_SETTING, "").trim();
		if (!setting.isEmpty()) {
			AudioDeviceInfo device = AudioDeviceManager.findByName(deviceName(setting));
			OutputLine line = device == null ? null : AudioDeviceManager.getLine(device);
			if (line != null) return line;
			console.log("Output device '" + setting + "' is not available, using the default device");
		}

		AudioFormat format = format(OutputLine.sampleRate, 2);

		try {
			SourceDataLine line = AudioSystem.getSourceDataLine(format);
			line.open(format, BufferDefaults.defaultBufferSize * 2);
			line.start();
			return new SourceDataOutputLine(line);
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			console.log("No sound device (" + e.getMessage() + "), output is paced and discarded");
			return new PacedOutputLine(OutputLine.sampleRate, 2);
		}
	}

	/**
	 * The device name in a device setting: "Card:2" names "Card"; a colon not followed by digits
	 * only, or at the start, is part of the name.
	 */
	static String deviceName(String setting) {
		int colon = setting.lastIndexOf(':');
		if (colon > 0 && colon < setting.length() - 1
				&& setting.substring(colon + 1).chars().allMatch(Character::isDigit)) {
			return setting.substring(0, colon);
		}

		return setting;
	}

	/** Signed 16-bit little-endian PCM at the given rate and channel count. */
	static AudioFormat format(int sampleRate, int channels) {
		return new AudioFormat(sampleRate, 16, channels, true, false);
	}
}
