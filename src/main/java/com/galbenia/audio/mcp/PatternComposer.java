/*
 * Connects the MCP tools to the loaded AudioScene. It wraps the scene's library in a fresh
 * SampleLibrary on each call and exposes the tag context for listing and validating tags. It also
 * turns render requests into rendered patterns. A render first parses the request into a pattern,
 * then picks an instrument, either a scene pattern choice by name or one built from listed library
 * samples. It then renders with the request's scale, a tempo derived from the scene's tempo, and
 * the scene's tuning. Renders are serialized on the composer instance.
 */
package com.galbenia.audio.mcp;

import java.util.List;
import java.util.stream.Collectors;

import org.galbenia.audio.tone.DefaultKeyboardTuning;
import org.galbenia.audio.tone.KeyboardTuning;
import org.galbenia.audio.tone.Scale;
import org.galbenia.studio.AudioScene;

/**
 * Builds {@link PatternInstrument}s from the loaded scene and renders
 * {@link ComposedPattern}s through them.
 *
 * <p>{@link #render(PatternRenderRequest)} synchronizes on this composer, so
 * renders through the scene's pattern system do not run concurrently.</p>
 */
public class PatternComposer {
	private final AudioScene<?> scene;
	/**
	 * Never null after construction, because a null context is replaced by TagContext.NONE, so
	 * callers need no null checks.
	 */
	private final TagContext tags;

	public PatternComposer(AudioScene<?> scene) {
		this(scene, TagContext.NONE);
	}

	public PatternComposer(AudioScene<?> scene, TagContext tags) {
		this.scene = scene;
		this.tags = tags == null ? TagContext.NONE : tags;
	}

	/** The loaded sample library, or a not-loaded library when none is open. */
	public SampleLibrary getLibrary() {
		// A new wrapper is made on each call, so a library opened after construction is picked up.
		// Each wrapper canonicalizes the root again.
		return new SampleLibrary(scene.getLibrary());
	}

	/** The vocabulary of descriptive tags the loaded library supports. */
	public List<String> tagLabels() {
		return tags.tagLabels();
	}

	/**
	 * Library samples carrying the given descriptive tag, filtered to paths
	 * containing {@code query}, ordered by descending tag score. When a
	 * vocabulary is loaded, the tag is validated against it first, so an
	 * unknown tag fails instead of silently matching nothing.
	 */
	public List<LibrarySample> samplesForTag(String tag, String query) {
		// With TagContext.NONE any tag passes validation, but its null version makes the library
		// return an empty list.
		tags.requireKnownTag(tag);
		return getLibrary().samplesForTag(tags.getCurrentTagVersion(), tag, query);
	}

	/** One instrument per instrument choice in the scene's pattern system. */
	public List<PatternInstrument> getInstruments() {
		SampleLibrary library = getLibrary();
		// Built fresh on each call from the scene's current choices. All instruments share one
		// SampleLibrary wrapper.
		return scene.getPatternManager().getChoices().stream()
				.map(choice -> new PatternInstrument(choice, library))
				.toList();
	}

	/**
	 * Render a request through its instrument, serialized against every other
	 * render through this composer.
	 *
	 * @throws PatternRequestException if the request cannot be rendered as given
	 */
	public synchronized RenderedPattern render(PatternRenderRequest request) {
		ComposedPattern pattern = request.toPattern();
		PatternInstrument instrument = instrument(request);
		boolean melodic = request.isMelodic(instrument);
		// The scene's tempo in BPM is handed to the request, which derives the render tempo from
		// it.
		double tempo = request.tempo(scene.getTempo().asBPM());
		Scale<?> scale = request.toScale();
		return pattern.render(instrument, melodic, scale, tempo, tuning());
	}

	/**
	 * The instrument a request plays: either the current scene pattern choice
	 * named by {@link PatternRenderRequest#instrument()}, or a fresh instrument
	 * built from the {@link PatternRenderRequest#samples()} the request names.
	 */
	private PatternInstrument instrument(PatternRenderRequest request) {
		// A request that names no instrument gets one built from its sample paths, keyed to the
		// request's root key and using the scene tuning.
		if (!request.namesInstrument()) {
			return new PatternInstrument(getLibrary(), request.samples(),
					request.toRootKey(), tuning());
		}

		// Trimmed so that surrounding whitespace does not cause a miss. If several choices match,
		// the first one wins.
		String name = request.instrument().trim();
		List<PatternInstrument> available = getInstruments();
		// On a miss, the error lists the available instrument names, or explains that the scene
		// has none and that samples must be named instead.
		return available.stream()
				.filter(i -> i.isNamed(name))
				.findFirst()
				.orElseThrow(() -> new PatternRequestException(
						"Unknown instrument '" + name + "'. "
								+ (available.isEmpty()
								? "The current scene has no instruments; name library samples "
								+ "with 'samples' instead"
								: "Available instruments: " + available.stream()
								.map(PatternInstrument::getName)
								.collect(Collectors.joining(", "))
								+ " (call list_instruments for details)")));
	}

	/** The scene's keyboard tuning, defaulting to {@link DefaultKeyboardTuning}. */
	private KeyboardTuning tuning() {
		KeyboardTuning tuning = scene.getTuning();
		// A new default tuning is created on each call when the scene has none.
		return tuning == null ? new DefaultKeyboardTuning() : tuning;
	}
}
