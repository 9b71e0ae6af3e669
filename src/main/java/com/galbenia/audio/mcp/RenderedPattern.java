package com.galbenia.audio.mcp;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.galbenia.collect.TraversalPolicy;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;

/**
 * The audio a composed pattern renders to, with a summary of how it was
 * rendered.
 *
 * @see PatternComposer
 */
public class RenderedPattern {
	private final double[][] channels;
	private final int sampleRate;
	private final int measures;
	private final double bpm;
	private final boolean melodic;
	private final double peak;
	private final List<String> notes;
	private final List<String> warnings;

	/**
	 * Rendered audio plus how it was produced.
	 *
	 * @param channels the left and right channels, one array of frames each
	 * @param sampleRate frames per second
	 * @param measures measures of audio that were rendered
	 * @param bpm tempo it was rendered at
	 * @param melodic whether notes were pitched to a scale
	 * @param notes what rendering did, beyond the audio
	 * @param warnings what was wrong but did not stop rendering
	 */
	public RenderedPattern(double[][] channels, int sampleRate, int measures, double bpm,
							  boolean melodic, List<String> notes, List<String> warnings) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.measures = measures;
		this.bpm = bpm;
		this.melodic = melodic;
		this.notes = List.copyOf(notes);
		// The peak is the largest absolute value over both channels; audio with no frames gives 0
		// and is reported as silent.
		this.peak = Arrays.stream(channels).flatMapToDouble(Arrays::stream)
				.map(Math::abs).max().orElse(0);

		List<String> all = new ArrayList<>(warnings);
		// Only exact zero triggers the silence warning, so very quiet audio passes without one.
		if (peak == 0) {
			all.add("The rendered audio is silent; check that the chosen samples contain"
					+ " sound and that the notes fall inside the rendered measures");
		}

		this.warnings = List.copyOf(all);
	}

	/** The length of the audio, in frames. */
	public int getFrames() { return channels[0].length; }

	/** The length of the audio, in seconds. */
	public double getSeconds() { return (double) getFrames() / sampleRate; }

	/** The highest sample value, as an absolute value. */
	public double getPeak() { return peak; }

	/** What was wrong with the request, but did not stop rendering. */
	public List<String> getWarnings() { return warnings; }

	/**
	 * The rendered audio as a stereo WAV file, written by {@code WaveData.save}
	 * through a temporary file.
	 */
	public byte[] toWav() {
		int frames = getFrames();
		// The channels are laid out one after the other, left then right, to match the 2 by frames
		// shape below.
		double[] samples = new double[2 * frames];
		System.arraycopy(channels[0], 0, samples, 0, frames);
		System.arraycopy(channels[1], 0, samples, frames, frames);

		PackedCollection data = new PackedCollection(new int[] { samples.length });
		File file = null;
		try {
			data.set(0, samples);
			file = Files.createTempFile("rings-pattern-", ".wav").toFile();
			WaveData wave = new WaveData(data.reshape(new TraversalPolicy(2, frames)), sampleRate);
			if (!wave.save(file)) {
				throw new IllegalStateException("Unable to write the rendered audio");
			}

			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// The collection is always destroyed and the temp file removed; if deletion fails,
			// removal is deferred to JVM exit.
			data.destroy();
			if (file != null && !file.delete()) {
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Reports the rendering as a tool result: a summary of the audio, followed
	 * by the audio itself as a WAV file.
	 */
	public ToolResult toToolResult() {
		ObjectNode summary = JsonNodeFactory.instance.objectNode();
		summary.put("seconds", getSeconds());
		summary.put("sampleRate", sampleRate);
		summary.put("frames", getFrames());
		summary.put("channels", channels.length);
		summary.put("measures", measures);
		summary.put("bpm", bpm);
		summary.put("melodic", melodic);
		summary.put("peak", peak);
		notes.forEach(summary.putArray("notes")::add);
		warnings.forEach(summary.putArray("warnings")::add);

		ToolResult result = ToolResult.json(summary);
		// The summary is added before the audio, so a client reading in order sees the summary
		// first.
		result.addAudio("audio/wav", toWav());
		return result;
	}
}
