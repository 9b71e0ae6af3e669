/*
 * A frequency timeseries for audio that was made from a genome (the parameters a generation run
 * used): it keeps the genome, its parameters as a plain list for saving, the scene node that can
 * replay it, and the WAV file it was rendered to. The genome parameters and the genome stay in
 * step: setting a genome records its parameters, and a timeseries reloaded with only parameters
 * rebuilds a ProjectedGenome from them. The frequency data shown is the analysis of the WAV file,
 * made the first time it is needed.
 */
package org.galbenia.spatial;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.studio.notes.SceneAudioNode;

/**
 * Audio generated from a genome, shown through the frequency analysis of its WAV file.
 */
public abstract class GenomicTimeseries extends FrequencyTimeseriesAdapter {
	private Genome<PackedCollection> genome;
	private List<Double> genomeParameters;
	private SceneAudioNode sceneAudioNode;

	private String analysedFile;
	private SpatialWaveDetails details;

	/** The path of the WAV file the audio was rendered to, or null. */
	public abstract String getWavFile();

	/**
	 * The genome the audio was made from: the one set, or else one rebuilt from the genome
	 * parameters, or null when there are neither.
	 */
	@JsonIgnore
	public Genome<PackedCollection> getGenome() {
		if (genome == null && genomeParameters != null) {
			PackedCollection parameters = new PackedCollection(genomeParameters.size());
			for (int i = 0; i < genomeParameters.size(); i++) {
				parameters.setMem(i, genomeParameters.get(i));
			}

			genome = new ProjectedGenome(parameters);
		}

		return genome;
	}

	/** Sets the genome and records its parameters; null clears both. */
	@JsonIgnore
	public void setGenome(Genome<PackedCollection> genome) {
		this.genome = genome;

		if (genome == null || genome.getParameters() == null) {
			genomeParameters = null;
		} else {
			List<Double> parameters = new ArrayList<>();
			for (double v : genome.getParameters().toArray()) parameters.add(v);
			genomeParameters = parameters;
		}
	}

	/** The genome parameters, or null when none are recorded. */
	public List<Double> getGenomeParameters() { return genomeParameters; }

	/**
	 * Sets the genome parameters (copied); a genome set earlier is dropped, so {@link #getGenome()}
	 * rebuilds it from these.
	 */
	public void setGenomeParameters(List<Double> genomeParameters) {
		this.genomeParameters = genomeParameters == null ? null : new ArrayList<>(genomeParameters);
		this.genome = null;
	}

	/** The scene node that replays this audio, or null. */
	@JsonIgnore
	public SceneAudioNode getSceneAudioNode() { return sceneAudioNode; }

	/** Sets the scene node that replays this audio. */
	@JsonIgnore
	public void setSceneAudioNode(SceneAudioNode sceneAudioNode) { this.sceneAudioNode = sceneAudioNode; }

	/**
	 * The files this timeseries needs kept on disk: its WAV file, when it has one.
	 */
	@JsonIgnore
	public List<File> getDependentFiles() {
		String wav = getWavFile();
		return wav == null ? new ArrayList<>() : new ArrayList<>(List.of(new File(wav)));
	}

	/** One layer when the WAV file exists and has been analysed, else none. */
	@Override
	@JsonIgnore
	public int getLayerCount() {
		return getDetails() == null ? 0 : 1;
	}

	@Override
	protected FrequencyTimeseries getDelegate(int layer) {
		return getDetails();
	}

	/**
	 * The analysis of the WAV file, made again when the path changes; null when there is no
	 * readable file.
	 */
	private synchronized SpatialWaveDetails getDetails() {
		String wav = getWavFile();
		if (wav == null || !new File(wav).isFile()) return null;

		if (!wav.equals(analysedFile)) {
			try {
				int sampleRate = new FileWaveDataProvider(wav).getSampleRate();
				details = new SpatialWaveDetails(new WaveDetailsFactory(sampleRate).forFile(wav));
			} catch (RuntimeException e) {
				details = null;
				analysedFile = null;
				return null;
			}

			analysedFile = wav;
		}

		return details;
	}
}
