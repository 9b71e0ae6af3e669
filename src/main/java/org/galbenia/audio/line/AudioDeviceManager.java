/*
 * Lists the sound output devices of the machine and opens lines on them, through
 * javax.sound.sampled. A device is a mixer that offers SourceDataLine output; its channel count is
 * the largest that its line formats name (a format that leaves the count open counts as stereo).
 * A machine without sound devices has an empty list, and nothing can be opened on it. Lines are
 * opened as signed 16-bit little-endian PCM at OutputLine.sampleRate with a buffer of
 * BufferDefaults.defaultBufferSize samples, and started.
 */
package org.galbenia.audio.line;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;

/**
 * Output devices and the lines opened on them.
 */
public final class AudioDeviceManager {
	private static final ConsoleFeatures console = Console.root().features(AudioDeviceManager.class);

	private AudioDeviceManager() { }

	/**
	 * The output devices of the machine, in the order the sound system lists them.
	 *
	 * @return the devices; empty when the machine has none
	 */
	public static List<AudioDeviceInfo> getOutputDevices() {
		List<AudioDeviceInfo> devices = new ArrayList<>();

		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			Mixer mixer;
			try {
				mixer = AudioSystem.getMixer(info);
			} catch (RuntimeException e) {
				continue;
			}

			int channels = 0;
			for (Line.Info line : mixer.getSourceLineInfo()) {
				if (line instanceof DataLine.Info data && SourceDataLine.class.isAssignableFrom(data.getLineClass())) {
					for (AudioFormat format : data.getFormats()) {
						int c = format.getChannels() == AudioSystem.NOT_SPECIFIED ? 2 : format.getChannels();
						channels = Math.max(channels, c);
					}

					if (channels == 0) channels = 2;
				}
			}

			if (channels > 0) {
				devices.add(new AudioDeviceInfo(info.getName(), channels, info));
			}
		}

		return devices;
	}

	/**
	 * The first output device with the given name.
	 *
	 * @param name the device name
	 * @return the device, or null when none has that name
	 */
	public static AudioDeviceInfo findByName(String name) {
		if (name == null) return null;
		return getOutputDevices().stream().filter(d -> name.equals(d.name())).findFirst().orElse(null);
	}

	/**
	 * Opens a stereo line on a device.
	 *
	 * @param device the device
	 * @return the started line, or null when the device cannot open one
	 */
	public static OutputLine getLine(AudioDeviceInfo device) {
		SourceDataLine line = open(device, 2, BufferDefaults.defaultBufferSize);
		return line == null ? null : new SourceDataOutputLine(line);
	}

	/**
	 * Opens a line on all channels of a device, for playing its stereo pairs separately.
	 *
	 * @param device     the device
	 * @param bufferSize the line's buffer in samples over all channels
	 * @return the line, or null when the device cannot open one
	 */
	public static MultiChannelOutputLine getMultiChannelLine(AudioDeviceInfo device, int bufferSize) {
		SourceDataLine line = open(device, device.maxOutputChannels(), bufferSize);
		return line == null ? null : new MultiChannelOutputLine(new SourceDataOutputLine(line));
	}

	/**
	 * Opens and starts a line of the given channel count on a device, or gives null.
	 */
	private static SourceDataLine open(AudioDeviceInfo device, int channels, int bufferSize) {
		AudioFormat format = LineUtilities.format(OutputLine.sampleRate, channels);

		try {
			SourceDataLine line = AudioSystem.getSourceDataLine(format, device.mixer());
			line.open(format, bufferSize * format.getSampleSizeInBits() / 8);
			line.start();
			return line;
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			console.warn("Unable to open a " + channels + " channel line on " + device.name(), e);
			return null;
		}
	}
}
