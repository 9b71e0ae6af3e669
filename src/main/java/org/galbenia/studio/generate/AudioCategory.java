/*
 * A category of sounds as the library shows it: the scene's note audio choice (its name,
 * channels, sources and pattern settings) joined with the generative model kept for it. The two
 * share one identifier and one name, so the models JSON file finds the choice again.
 */
package org.galbenia.studio.generate;

import java.util.List;
import java.util.Objects;

import org.galbenia.music.notes.NoteAudioChoice;
import org.galbenia.music.notes.NoteAudioSource;

/**
 * A {@link NoteAudioChoice} with its {@link AudioModel}.
 */
public class AudioCategory {
	private final NoteAudioChoice choice;
	private AudioModel model;

	/**
	 * A new category: a new choice and a new model of that name.
	 *
	 * @param name the name
	 */
	public AudioCategory(String name) {
		this(new NoteAudioChoice(name), null);
	}

	private AudioCategory(NoteAudioChoice choice, AudioModel model) {
		this.choice = Objects.requireNonNull(choice, "choice");
		setModel(model == null ? new AudioModel() : model);
	}

	/** The category of an existing choice, with a new model bound to it. */
	public static AudioCategory fromChoice(NoteAudioChoice choice) {
		return new AudioCategory(choice, null);
	}

	/** A category for a model without a choice: a new choice takes the model's id and name. */
	public static AudioCategory fromModel(AudioModel model) {
		NoteAudioChoice choice = new NoteAudioChoice(model.getName());
		if (model.getId() != null) choice.setId(model.getId());
		return new AudioCategory(choice, model);
	}

	/** The choice. */
	public NoteAudioChoice getChoice() { return choice; }

	/** The model. */
	public AudioModel getModel() { return model; }

	/** Sets the model, binding it to the choice's identifier and name. */
	public void setModel(AudioModel model) {
		this.model = Objects.requireNonNull(model, "model");
		model.setId(choice.getId());
		model.setName(choice.getName());
	}

	/** The name. */
	public String getName() { return choice.getName(); }

	/** Renames the choice and the model. */
	public void setName(String name) {
		choice.setName(name);
		model.setName(name);
	}

	/** The pattern channels of the choice. */
	public List<Integer> getChannels() { return choice.getChannels(); }
	/** Sets the pattern channels. */
	public void setChannels(List<Integer> channels) { choice.setChannels(channels); }
	/** The sources of the choice. */
	public List<NoteAudioSource> getSources() { return choice.getSources(); }
	/** Whether the choice seeds generated patterns. */
	public boolean isSeed() { return choice.isSeed(); }
	/** Whether notes take their pitch from the scale. */
	public boolean isMelodic() { return choice.isMelodic(); }
	/** The smallest layer scale. */
	public double getMinScale() { return choice.getMinScale(); }
	/** The largest layer scale. */
	public double getMaxScale() { return choice.getMaxScale(); }
	/** The most scale positions an element may hold. */
	public int getMaxScaleTraversalDepth() { return choice.getMaxScaleTraversalDepth(); }
	/** The bias of the density of generated patterns. */
	public double getBias() { return choice.getBias(); }
	/** Sets whether the choice seeds generated patterns. */
	public void setSeed(boolean seed) { choice.setSeed(seed); }
	/** Sets whether notes take their pitch from the scale. */
	public void setMelodic(boolean melodic) { choice.setMelodic(melodic); }
	/** Sets the smallest layer scale. */
	public void setMinScale(double scale) { choice.setMinScale(scale); }
	/** Sets the largest layer scale. */
	public void setMaxScale(double scale) { choice.setMaxScale(scale); }
	/** Sets the most scale positions an element may hold. */
	public void setMaxScaleTraversalDepth(int depth) { choice.setMaxScaleTraversalDepth(depth); }
	/** Sets the bias of the density of generated patterns. */
	public void setBias(double bias) { choice.setBias(bias); }
}
