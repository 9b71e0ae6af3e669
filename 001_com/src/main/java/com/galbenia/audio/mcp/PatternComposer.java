package com.galbenia.audio.mcp;

import java.util.List;
import java.util.stream.Collectors;

import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.audio.tone.Scale;
import org.galbenia.studio.AudioScene;

/**
 * Renders the patterns written by tool calls into audio.
 *
 * <p>Rendering uses the instruments, tuning, tempo and library of an
 * {@link AudioScene}.</p>
 *
 * @see RenderPatternTool
 * @see PatternInstrument
 */
public class PatternComposer {
	private final AudioScene<?> scene;

	/**
	 * Builds a composer which renders with the instruments and tuning of a
	 * scene.
	 *
	 * @param scene the scene whose instruments and tuning rendered patterns use
	 */
	public PatternComposer(AudioScene<?> scene) {
		this.scene = scene;
	}

	/**
	 * Returns the sample library of the scene being composed.
	 *
	 * @return the sample library
	 */
	public SampleLibrary getLibrary() { return new SampleLibrary(scene.getLibrary()); }

	/**
	 * Returns the instruments of the scene, one for each choice of its pattern
	 * manager, in the order the scene holds them.
	 *
	 * @return the instruments, possibly none
	 */
	public List<PatternInstrument> getInstruments() {
		SampleLibrary library = getLibrary();
		// The result is immutable (toList), and its order follows the pattern manager's choices.
		return scene.getPatternManager().getChoices().stream()
				.map(choice -> new PatternInstrument(choice, library)).toList();
	}

	/**
	 * Renders the pattern a request describes.
	 *
	 * <p>Requests are rendered one at a time.</p>
	 *
	 * @param request the pattern, sounds and timing to render
	 * @return the rendered pattern
	 * @throws PatternRequestException When the request names no real source of
	 *                                 sounds, or is otherwise invalid
	 */
	public synchronized RenderedPattern render(PatternRenderRequest request) {
		// The pattern is parsed first, so a malformed pattern is reported before any instrument is
		// resolved.
		ComposedPattern pattern = request.toPattern();
		PatternInstrument instrument = instrument(request);
		// Melodic is resolved after the instrument, because without the request's flag it defaults
		// to the instrument's own.
		boolean melodic = request.isMelodic(instrument);
		double tempo = request.tempo(scene.getTempo().asBPM());
		Scale<?> scale = request.toScale();
		return pattern.render(instrument, melodic, scale, tempo, tuning());
	}

	/**
	 * Resolves the sounds the request names: an instrument of the scene, or the
	 * requested library samples built into an instrument of their own.
	 */
	private PatternInstrument instrument(PatternRenderRequest request) {
		if (!request.namesInstrument()) {
			return new PatternInstrument(getLibrary(), request.samples(), request.toRootKey(), tuning());
		}

		// The name is trimmed, and isNamed ignores case, so " Drums " matches an instrument named
		// "drums".
		String name = request.instrument().trim();
		List<PatternInstrument> available = getInstruments();
		// The first match wins, so when one instrument's id equals another's name, the one earlier
		// in scene order is chosen.
		return available.stream().filter(i -> i.isNamed(name)).findFirst().orElseThrow(() ->
				new PatternRequestException("Unknown instrument '" + name + "'. " +
						(available.isEmpty()
								? "The current scene has no instruments; name library samples with 'samples' instead"
								: "Available instruments: " + available.stream()
										.map(PatternInstrument::getName).collect(Collectors.joining(", "))
										+ " (call list_instruments for details)")));
	}

	private KeyboardTuning tuning() {
		// A scene without a tuning falls back to a default tuning rather than passing null to
		// rendering.
		KeyboardTuning tuning = scene.getTuning();
		return tuning == null ? new DefaultKeyboardTuning() : tuning;
	}
}
