/*
 * The scene engine: a piece of music laid out in measures at a tempo, with channels whose pattern
 * layers place notes of sampled sounds, a key and chord progression that pitch melodic notes, a
 * tuning, a sample rate and a genome of parameters. It turns positions in measures into frames and
 * seconds (getContext), renders a channel by mixing the chosen sample of every pattern element at
 * its position and pitch (renderChannel), and saves its settings as JSON.
 */
package org.galbenia.studio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.audio.tone.Scale;
import org.galbenia.audio.tone.WesternChromatic;
import org.galbenia.audio.tone.WesternScales;
import org.galbenia.collect.PackedCollection;
import org.galbenia.color.ShadableSurface;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.io.Console;
import org.galbenia.music.arrange.AudioSceneContext;
import org.galbenia.music.arrange.ChordProgressionManager;
import org.galbenia.music.data.ChannelInfo;
import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.FileNoteSource;
import org.galbenia.music.notes.TreeNoteSource;
import org.galbenia.music.pattern.PatternLayerManager;
import org.galbenia.music.pattern.PatternSystemManager;
import org.galbenia.space.Animation;
import org.galbenia.studio.arrange.EfxManager;
import org.galbenia.studio.arrange.MixdownManager;
import org.galbenia.studio.arrange.SceneSection;
import org.galbenia.studio.arrange.SceneSectionManager;
import org.galbenia.studio.arrange.TimeManager;
import org.galbenia.studio.health.MultiChannelAudioOutput;

/**
 * A scene of patterned channels rendered to audio.
 *
 * @param <T> the type of the surfaces of the visual scene
 */
public class AudioScene<T extends ShadableSurface> implements Cloneable {
	/** The console scene rendering reports to. */
	public static final Console console = Console.root().child();

	/** The number of genome parameters a scene has. */
	public static final int DEFAULT_GENOME_PARAMETERS = 64;

	/** The pattern layers of a channel: the most patterns Combine lets a channel play. */
	public static final int PATTERNS_PER_CHANNEL = 6;

	private final Animation<T> scene;
	private double bpm;
	private int measureSize;
	private int totalMeasures;
	private final int channelCount;
	private final int delayLayers;
	private final int sampleRate;
	private List<String> channelNames;
	private KeyboardTuning tuning;
	private final ChordProgressionManager chordProgression;
	private final PatternSystemManager patterns;
	private AudioLibrary library;
	private ProjectedGenome genome;
	private final List<Consumer<Tempo>> tempoListeners;
	private final MixdownManager mixdown = new MixdownManager();
	private final EfxManager efx = new EfxManager();
	private final SceneSectionManager sections = new SceneSectionManager();
	private final TimeManager time = new TimeManager();

	/**
	 * A scene of 16 measures of 4 beats. Each channel has {@link #PATTERNS_PER_CHANNEL} pattern
	 * layers of one measure, the first of them playing (one layer) and the others silent (none).
	 *
	 * @param scene        the visual scene, or null
	 * @param bpm          the tempo
	 * @param channels     the number of channels
	 * @param delayLayers  the number of delay layers of the effects
	 * @param sampleRate   frames per second
	 */
	public AudioScene(Animation<T> scene, double bpm, int channels, int delayLayers, int sampleRate) {
		this(scene, bpm, channels, delayLayers, sampleRate, new PatternSystemManager());
		for (int c = 0; c < channels; c++) {
			for (int p = 0; p < PATTERNS_PER_CHANNEL; p++) {
				patterns.addPattern(c, 1.0, false).setLayerCount(p == 0 ? 1 : 0);
			}
		}
	}

	private AudioScene(Animation<T> scene, double bpm, int channels, int delayLayers, int sampleRate,
					   PatternSystemManager patterns) {
		this.scene = scene;
		this.bpm = new Tempo(bpm).asBPM();
		this.measureSize = 4;
		this.totalMeasures = 16;
		this.channelCount = channels;
		this.delayLayers = delayLayers;
		this.sampleRate = sampleRate;
		this.channelNames = IntStream.range(0, channels).mapToObj(i -> "Channel " + (i + 1))
				.collect(Collectors.toCollection(ArrayList::new));
		this.tuning = new DefaultKeyboardTuning();
		this.chordProgression = new ChordProgressionManager();
		this.patterns = patterns;
		this.genome = new ProjectedGenome(DEFAULT_GENOME_PARAMETERS);
		this.tempoListeners = new ArrayList<>();
	}

	/** Varies a genome: each value moves by up to 0.1 with a chance of 0.2. */
	public static Function<ProjectedGenome, ProjectedGenome> defaultVariation() {
		Random random = new Random();
		return g -> g.variation(0.2, 0.1, random);
	}

	/** The visual scene, or null. */
	public Animation<T> getScene() { return scene; }

	/** The tempo. */
	public Tempo getTempo() { return new Tempo(bpm); }

	/** Beats per minute. */
	public double getBPM() { return bpm; }

	/** Sets the tempo and tells the tempo listeners. */
	public void setBPM(double bpm) {
		Tempo tempo = new Tempo(bpm);
		this.bpm = bpm;
		new ArrayList<>(tempoListeners).forEach(l -> l.accept(tempo));
	}

	/** Adds a listener told of every change of tempo. */
	public void addTempoListener(Consumer<Tempo> listener) { tempoListeners.add(listener); }

	/** Removes a tempo listener. */
	public void removeTempoListener(Consumer<Tempo> listener) { tempoListeners.remove(listener); }

	/** Beats per measure. */
	public int getMeasureSize() { return measureSize; }

	/** Sets beats per measure. */
	public void setMeasureSize(int measureSize) { this.measureSize = measureSize; }

	/** The length of a measure, in seconds. */
	public double getMeasureDuration() { return measureSize * 60.0 / bpm; }

	/** The length of the scene, in measures. */
	public int getTotalMeasures() { return totalMeasures; }

	/** Sets the length of the scene, in measures. */
	public void setTotalMeasures(int totalMeasures) { this.totalMeasures = totalMeasures; }

	/** The length of the scene, in beats. */
	public int getTotalBeats() { return totalMeasures * measureSize; }

	/** The length of the scene, in seconds. */
	public double getTotalDuration() { return totalMeasures * getMeasureDuration(); }

	/** The length of the scene, in frames. */
	public int getTotalSamples() { return (int) Math.round(getTotalDuration() * sampleRate); }

	/** The number of channels. */
	public int getChannelCount() { return channelCount; }

	/** The number of delay layers of the effects. */
	public int getDelayLayers() { return delayLayers; }

	/** The names of the channels. */
	public List<String> getChannelNames() { return channelNames; }

	/** Sets the names of the channels. */
	public void setChannelNames(List<String> names) { this.channelNames = names; }

	/** Frames per second. */
	public int getSampleRate() { return sampleRate; }

	/** The tuning. */
	public KeyboardTuning getTuning() { return tuning; }

	/** Sets the tuning of the scene and of every note choice. */
	public void setTuning(KeyboardTuning tuning) {
		this.tuning = tuning;
		patterns.getChoices().forEach(c -> c.setTuning(tuning));
	}

	/** The key and chord progression. */
	public ChordProgressionManager getChordProgression() { return chordProgression; }

	/** Sets how active generated patterns are: added to each choice's bias; 1 fills every slot. */
	public void setPatternActivityBias(double bias) { patterns.setActivityBias(bias); }

	/** The mixdown settings: reverb channels and automation scales. */
	public MixdownManager getMixdownManager() { return mixdown; }

	/** Which channels the effects process. */
	public EfxManager getEfxManager() { return efx; }

	/** The sections of the arrangement. */
	public SceneSectionManager getSectionManager() { return sections; }

	/** The measures at which patterns restart. */
	public TimeManager getTimeManager() { return time; }

	/**
	 * Adds a section to the arrangement, after the others.
	 *
	 * @param position the first measure
	 * @param measures the number of measures
	 * @return the section
	 */
	public SceneSection addSection(int position, int measures) {
		return sections.addSection(position, measures);
	}

	/**
	 * Adds a break: a measure at which the patterns restart. A measure already there is not
	 * added again; the breaks stay in ascending order.
	 *
	 * @param measure the measure
	 */
	public void addBreak(int measure) {
		List<Integer> resets = time.getResets();
		if (resets.contains(measure)) return;
		resets.add(measure);
		resets.sort(null);
	}

	/** The pattern layers and note choices. */
	public PatternSystemManager getPatternManager() { return patterns; }

	/**
	 * Replaces the note choices with those saved in a JSON file (a list of choices, as the
	 * project settings write it). The layers keep the same choice list, so they see the new ones.
	 *
	 * @param file the path of the file
	 * @throws IOException if the file cannot be read or is not a list of choices
	 */
	public void loadPatterns(String file) throws IOException {
		List<NoteAudioChoice> loaded = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.readValue(new File(file), new TypeReference<List<NoteAudioChoice>>() { });
		patterns.getChoices().clear();
		if (loaded != null) patterns.getChoices().addAll(loaded);
		setTuning(tuning);
		setLibrary(library);
	}

	/** The library of sounds, or null. */
	public AudioLibrary getLibrary() { return library; }

	/**
	 * Sets the library of sounds; the tree sources of the choices (which are saved without it)
	 * take its tree.
	 */
	public void setLibrary(AudioLibrary library) {
		this.library = library;
		if (library == null) return;
		patterns.getAllSources().forEach(s -> { if (s instanceof TreeNoteSource t) t.setTree(library.getRoot()); });
	}

	/** The genome. */
	public ProjectedGenome getGenome() { return genome; }

	/**
	 * Sets the genome, and seeds every pattern layer from it: layer i gets the hash of the
	 * genome's values combined with i, and generates its elements.
	 */
	public void assignGenome(ProjectedGenome genome) {
		this.genome = genome;
		long base = java.util.Arrays.hashCode(genome.getParameters().toArray());
		List<PatternLayerManager> layers = patterns.getPatterns();
		for (int i = 0; i < layers.size(); i++) layers.get(i).assignSeed(base * 31 + i);
	}

	/**
	 * Timing, harmony and channels for rendering: position p (in measures) is frame
	 * round(p * measure duration * sample rate), and the scale at a position is the chord in force.
	 *
	 * @param channels the channels to render
	 */
	public AudioSceneContext getContext(List<ChannelInfo> channels) {
		double measure = getMeasureDuration();
		AudioSceneContext context = new AudioSceneContext();
		context.setMeasures(totalMeasures);
		context.setFrames(getTotalSamples());
		context.setFrameForPosition(pos -> (int) Math.round(pos * measure * sampleRate));
		context.setTimeForDuration(d -> d * measure);
		context.setScaleForPosition(chordProgression::forPosition);
		context.setChannels(channels);
		return context;
	}

	/**
	 * Adds the main voicing of one side of a channel, in a window of frames, into a buffer.
	 *
	 * @param channel     the channel
	 * @param side        the stereo side
	 * @param startFrame  the first frame of the window
	 * @param destination receives the frames; its length is the window's
	 */
	public void render(int channel, ChannelInfo.StereoChannel side, int startFrame, PackedCollection destination) {
		AudioSceneContext context = getContext(List.of(new ChannelInfo(channel, ChannelInfo.Voicing.MAIN, side)));
		context.setDestination(destination);
		patterns.sum(context, startFrame, destination.getMemLength());
	}

	/**
	 * Renders the main voicing of a channel from the start of the scene.
	 *
	 * @param channel the channel
	 * @param frames  the number of frames
	 * @return the audio, shape [2, frames]: left then right
	 */
	public PackedCollection renderChannel(int channel, int frames) {
		PackedCollection out = new PackedCollection(2, frames);
		for (ChannelInfo.StereoChannel side : ChannelInfo.StereoChannel.values()) {
			PackedCollection buffer = new PackedCollection(frames);
			render(channel, side, 0, buffer);
			out.setMem(side.getIndex() * frames, buffer.toArray());
		}
		return out;
	}

	/**
	 * Renders a channel from the start of the scene to a stereo WAV file.
	 *
	 * @param channel the channel
	 * @param frames  the number of frames
	 * @param output  the path of the file
	 * @throws IOException if the file cannot be written
	 */
	public void renderChannel(int channel, int frames, String output) throws IOException {
		WaveData wave = new WaveData(renderChannel(channel, frames), sampleRate);
		if (!wave.save(new File(output))) throw new IOException("Could not write " + output);
	}

	/**
	 * A runner that plays channels of this scene in real time into an output.
	 *
	 * @param output       where blocks are written
	 * @param channels     the channels mixed
	 * @param bufferFrames the frames of a block
	 * @param options      the window and ring depth, or null for the defaults
	 */
	public AudioSceneRealtimeRunner runnerRealTime(MultiChannelAudioOutput output, List<Integer> channels,
												   int bufferFrames, RealtimeRunnerOptions options) {
		return new AudioSceneRealtimeRunner(this, output, channels, bufferFrames, options);
	}

	/** Whether a sound file is the file of a note source of the scene's choices. */
	public boolean checkResourceUsed(String path) {
		return patterns.getAllSources().stream()
				.anyMatch(s -> s instanceof FileNoteSource && ((FileNoteSource) s).checkResourceUsed(path));
	}

	/**
	 * A copy with the same settings, note choices (shared), genome and copies of the pattern layers.
	 */
	@Override
	public AudioScene<T> clone() {
		PatternSystemManager copy = new PatternSystemManager(patterns.getChoices());
		copy.setActivityBias(patterns.getActivityBias());
		for (PatternLayerManager p : patterns.getPatterns()) {
			PatternLayerManager layer = copy.addPattern(p.getChannel(), p.getDuration(), p.isMelodic());
			layer.setScaleTraversalStrategy(p.getScaleTraversalStrategy());
			layer.setScaleTraversalDepth(p.getScaleTraversalDepth());
			layer.setLayerCount(p.getLayerCount());
			layer.setMinLayerScale(p.getMinLayerScale());
			if (p.isExplicit()) {
				layer.setExplicitElements(p.getElementChoice(), p.getAllElements(0.0, Double.POSITIVE_INFINITY));
			} else {
				layer.assignSeed(p.getSeed());
			}
		}

		AudioScene<T> c = new AudioScene<>(scene, bpm, channelCount, delayLayers, sampleRate, copy);
		c.measureSize = measureSize;
		c.totalMeasures = totalMeasures;
		c.channelNames = new ArrayList<>(channelNames);
		c.tuning = tuning;
		c.chordProgression.setKey(chordProgression.getKey());
		c.chordProgression.setSize(chordProgression.getSize());
		c.chordProgression.setDuration(chordProgression.getDuration());
		c.chordProgression.setChordDepth(chordProgression.getChordDepth());
		c.library = library;
		c.genome = genome;
		c.mixdown.setFrom(mixdown);
		c.efx.setFrom(efx);
		c.sections.setFrom(sections);
		c.time.setFrom(time);
		return c;
	}

	/** Lets go of listeners and layers. */
	public void destroy() {
		tempoListeners.clear();
		patterns.getPatterns().forEach(PatternLayerManager::clear);
	}

	/** The settings of a scene that are saved: tempo, measures, channel names and the chord progression. */
	public static class Settings {
		/** Beats per minute. */
		public double bpm = 120.0;
		/** Beats per measure. */
		public int measureSize = 4;
		/** Measures in the scene. */
		public int totalMeasures = 16;
		/** Channel names. */
		public List<String> channelNames = new ArrayList<>();
		/** Chords in the progression. */
		public int chordCount = 4;
		/** Length of the progression, in measures. */
		public double chordProgressionDuration = 8.0;
		/** Keys per chord. */
		public int chordDepth = 3;
		/** The root key of the key, or null when the key is not on WesternChromatic keys. */
		public String keyRoot;
		/** Whether the key is minor: its third lies less than four semitones above its root. */
		public boolean minorKey;
		/** The octaves the key spans. */
		public int keyOctaves = 1;
		/** The root of the library, or null. */
		public String libraryRoot;
	}

	/** The current settings. */
	public Settings getSettings() {
		Settings s = new Settings();
		s.bpm = bpm;
		s.measureSize = measureSize;
		s.totalMeasures = totalMeasures;
		s.channelNames = new ArrayList<>(channelNames);
		s.chordCount = chordProgression.getSize();
		s.chordProgressionDuration = chordProgression.getDuration();
		s.chordDepth = chordProgression.getChordDepth();
		Scale<?> key = chordProgression.getKey();
		if (key != null && key.length() > 0 && key.valueAt(0) instanceof WesternChromatic root) {
			s.keyRoot = root.name();
			s.minorKey = key.length() > 2 && ((WesternChromatic) key.valueAt(2)).position() - root.position() < 4;
			s.keyOctaves = Math.max(1, key.length() / 7);
		}
		if (library != null && library.getRoot() != null) s.libraryRoot = library.getRoot().getResourcePath();
		return s;
	}

	/** Applies settings; a change of tempo is told to the listeners. */
	public void setSettings(Settings s) {
		measureSize = s.measureSize;
		totalMeasures = s.totalMeasures;
		if (s.channelNames != null && !s.channelNames.isEmpty()) channelNames = new ArrayList<>(s.channelNames);
		chordProgression.setSize(s.chordCount);
		chordProgression.setDuration(s.chordProgressionDuration);
		chordProgression.setChordDepth(s.chordDepth);
		if (s.keyRoot != null) {
			WesternChromatic root = WesternChromatic.valueOf(s.keyRoot);
			chordProgression.setKey(s.minorKey ? WesternScales.minor(root, s.keyOctaves)
					: WesternScales.major(root, s.keyOctaves));
		}
		setBPM(s.bpm);
	}

	/**
	 * Writes the settings as JSON.
	 *
	 * @param file the file
	 * @throws IOException if it cannot be written
	 */
	public void saveSettings(File file) throws IOException {
		new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, getSettings());
	}

	/**
	 * Reads settings written by {@link #saveSettings}, if the file exists.
	 *
	 * @param file        the file
	 * @param libraryRoot given the library root of the settings (null, the default one, when they
	 *                    name none or there is no readable file), gives the library loaded from it, which
	 *                    becomes the scene's
	 * @param progress    given the fraction of the settings loaded: 1 once they are applied
	 */
	public void loadSettings(File file, Function<String, AudioLibrary> libraryRoot, DoubleConsumer progress) {
		if (file == null || !file.exists()) {
			// Without saved settings the library still gets its root: null, the default one.
			if (libraryRoot != null) setLibrary(libraryRoot.apply(null));
			return;
		}
		try {
			Settings s = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.readValue(file, Settings.class);
			setSettings(s);
			if (progress != null) progress.accept(1.0);
			if (libraryRoot != null) setLibrary(libraryRoot.apply(s.libraryRoot));
		} catch (IOException e) {
			console.warn("Could not read scene settings " + file, e);
			if (libraryRoot != null) setLibrary(libraryRoot.apply(null));
		}
	}
}
