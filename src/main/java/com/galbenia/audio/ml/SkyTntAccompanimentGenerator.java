package com.galbenia.audio.ml;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.galbenia.music.midi.MidiNoteEvent;

/**
 * Generates a target-role accompaniment by wrapping a
 * {@link MidiContinuationModel} with prompt-channel relabeling and
 * target-role extraction.
 *
 * <p>The substrate produces a continuation over the full prompt; this
 * class:</p>
 * <ul>
 *   <li>Maps each present genre role to its own track id and MIDI
 *       channel, so the model sees the prompt's roles on separable,
 *       distinctly-orchestrated tracks instead of collapsed onto a single
 *       channel.</li>
 *   <li>Emits a {@code PATCH_CHANGE} per present role ahead of the prompt
 *       (via {@link #seedPatchChanges(List, String, ChannelTrackMapping,
 *       RoleMidiBinding)}) so each role carries a real per-role voice,
 *       not {@code AcousticGrandPiano} for everything.</li>
 *   <li>Constrains the model to emit only on the target-role track via
 *       {@code allowedTrackIds}, so the other roles are conditioning only.</li>
 *   <li>Slides the model's output back onto {@code [0, durationTicks]}
 *       so consumers see sample-aligned events.</li>
 * </ul>
 *
 * <p><strong>Time-shift contract.</strong> The substrate produces events
 * whose tick origin starts where the prompt ended. This class shifts each
 * event by {@code -promptEndTick} and discards anything outside
 * {@code [0, durationTicks]}.</p>
 *
 * @see MidiContinuationModel
 * @see ChannelTrackMapping
 * @see RoleMidiBinding
 * @see SkyTntMidiContinuationAdapter
 */
public class SkyTntAccompanimentGenerator {

	/** Default MIDI ticks per beat. */
	public static final int DEFAULT_TICKS_PER_BEAT = 480;

	/** Underlying continuation generator. */
	private final MidiContinuationModel substrate;

	/** Role → track id mapping used for prompt relabel and target-track extraction. */
	private final ChannelTrackMapping mapping;

	/** Role → MIDI channel + GM patch binding used for prompt relabel and the patch seed. */
	private final RoleMidiBinding binding;

	/**
	 * Create a generator over a generic {@link MidiContinuationModel}
	 * substrate. The default {@link RoleMidiBinding#defaultBinding()} is
	 * chosen.
	 *
	 * @param substrate the underlying MIDI continuation generator
	 * @param mapping role → track id mapping
	 */
	public SkyTntAccompanimentGenerator(MidiContinuationModel substrate,
										 ChannelTrackMapping mapping) {
		this(substrate, mapping, RoleMidiBinding.defaultBinding());
	}

	/**
	 * Create a generator with an explicit MIDI binding.
	 *
	 * @param substrate the underlying MIDI continuation generator
	 * @param mapping role → track id mapping
	 * @param binding role → MIDI channel + patch binding
	 */
	public SkyTntAccompanimentGenerator(MidiContinuationModel substrate,
										 ChannelTrackMapping mapping,
										 RoleMidiBinding binding) {
		// Null collaborators fail at construction rather than on the first generate call.
		if (substrate == null) {
			throw new IllegalArgumentException("substrate must not be null");
		}
		if (mapping == null) {
			throw new IllegalArgumentException("mapping must not be null");
		}
		if (binding == null) {
			throw new IllegalArgumentException("binding must not be null");
		}
		this.substrate = substrate;
		this.mapping = mapping;
		this.binding = binding;
	}

	/**
	 * Generate accompaniment for the next {@code durationTicks} of the
	 * song.
	 *
	 * <p>All events in the returned list have ticks in
	 * {@code [0, durationTicks]}.</p>
	 *
	 * @param algorithmicPrompt conditioning events on the prompt's
	 *                          original tracks. May be empty or null.
	 * @param targetChannelRole genre role of the channel to generate
	 *                          (e.g. {@code "Lead"})
	 * @param durationTicks number of MIDI ticks forward to cover
	 * @param maxNewEvents target event count for the model
	 * @param temperature sampling temperature
	 * @param topP nucleus sampling threshold
	 * @param topK top-K candidate filter
	 * @param ticksPerBeat MIDI resolution passed to the model
	 * @return new events on the target role's <em>track</em>,
	 *         time-shifted to start at 0
	 */
	public List<MidiNoteEvent> generateAccompaniment(List<MidiNoteEvent> algorithmicPrompt,
													  String targetChannelRole,
													  int durationTicks,
													  int maxNewEvents,
													  double temperature,
													  double topP,
													  int topK,
													  int ticksPerBeat) {
		// Rejected before the substrate runs. Zero would leave only tick 0 in the output window.
		if (durationTicks <= 0) {
			throw new IllegalArgumentException(
					"durationTicks must be positive, got " + durationTicks);
		}

		// allowedTrackIds = [track for targetChannelRole]; each role has its
		// own track, so restricting generation to it yields only the target role.
		int targetTrackId = mapping.trackId(targetChannelRole);
		int[] allowedTrackIds = new int[] { targetTrackId };

		// A null prompt behaves like an empty one: the target role's PATCH_CHANGE is still seeded.
		List<MidiNoteEvent> rawPrompt = algorithmicPrompt == null
				? new ArrayList<>()
				: algorithmicPrompt;

		// Relabel any NOTE event whose track maps to a known role onto that
		// role's assigned MIDI channel, *then* prepend one PATCH_CHANGE per
		// present role so each role is voiced with a real per-role patch
		// rather than AcousticGrandPiano for everything. All non-NOTE prompt
		// events pass through unchanged.
		List<MidiNoteEvent> prompt = seedPatchChanges(rawPrompt, targetChannelRole, mapping, binding);

		// Measured on the seeded prompt the substrate actually receives, so the shift below
		// matches the origin of its continuation.
		long promptEndTick = computePromptEndTick(prompt);

		List<MidiNoteEvent> generated = substrate.generate(
				prompt,
				maxNewEvents,
				temperature,
				topP,
				topK,
				ticksPerBeat,
				allowedTrackIds);

		// Output onsets are in [0, durationTicks]; a note may still sound past durationTicks.
		return slideBack(generated, promptEndTick, durationTicks);
	}

	/**
	 * Relabel any NOTE events whose {@link MidiNoteEvent#getTrack()} maps to
	 * a known genre role onto that role's assigned MIDI channel, then prepend
	 * one {@code PATCH_CHANGE} per present role (plus one for the target
	 * role) at tick 0 on the role's track, at most one per MIDI channel.
	 *
	 * <p>Conservative on ambiguity: events whose track doesn't map to a
	 * known role are passed through unchanged and no role is seeded for
	 * them; the {@code PATCH_CHANGE} for the target role is always added.</p>
	 *
	 * <p>Package-visible for unit testing.</p>
	 */
	static List<MidiNoteEvent> seedPatchChanges(List<MidiNoteEvent> prompt,
												String targetRole,
												ChannelTrackMapping mapping,
												RoleMidiBinding binding) {
		// Roles whose tracks need a patch seed. We seed every role that (a)
		// appears in the prompt or (b) is the accompaniment target.
		Set<String> roles = new LinkedHashSet<>();
		// The target role is inserted first, so it is seeded even when absent from the prompt. If
		// it shares a channel with a prompt role, its patch is the one emitted.
		roles.add(targetRole);

		List<MidiNoteEvent> rewritten = new ArrayList<>(prompt.size());
		for (MidiNoteEvent event : prompt) {
			Optional<String> role = mapping.roleForTrack(event.getTrack());
			if (role.isPresent()) {
				roles.add(role.get());
				// The mapping and binding must agree on role names. A role the mapping knows but
				// the binding lacks throws IllegalArgumentException here.
				rewritten.add(withChannel(event, binding.channelFor(role.get())));
			} else {
				// Events on unmapped tracks keep their channel, and no patch is seeded for them.
				rewritten.add(event);
			}
		}

		List<MidiNoteEvent> patches = new ArrayList<>();
		Set<Integer> seededChannels = new LinkedHashSet<>();
		for (String role : roles) {
			int channel = binding.channelFor(role);
			// Two roles whose MIDI channel coincides — percussion on the GM
			// drum channel — share one patch, so a second PATCH_CHANGE on
			// that channel would be a duplicate. Emit one seed per channel.
			if (seededChannels.add(channel)) {
				// Seeds sit at tick 0 on the role's own track, so they precede any prompt note.
				patches.add(MidiNoteEvent.patchChange(
					0L,
					mapping.trackId(role),
					channel,
					binding.patchFor(role)));
			}
		}

		List<MidiNoteEvent> seeded = new ArrayList<>(patches.size() + rewritten.size());
		// Patches go first so each channel's program is set before any note at tick 0 sounds on
		// it.
		seeded.addAll(patches);
		seeded.addAll(rewritten);
		return seeded;
	}

	/**
	 * Build a copy of a NOTE event on a different channel; non-NOTE events
	 * are returned unchanged (PATCH_CHANGE/CC events already carry their
	 * own channel routing and must not be silently rewritten).
	 *
	 * <p>Package-visible for unit testing.</p>
	 */
	static MidiNoteEvent withChannel(MidiNoteEvent event, int channel) {
		// Non-NOTE events are returned as the same instance, not a copy.
		if (event.getEventType() != MidiNoteEvent.EventType.NOTE) {
			return event;
		}
		return MidiNoteEvent.note(
				event.getTick(),
				event.getTrack(),
				channel,
				event.getPitch(),
				event.getVelocity(),
				event.getDurationTicks());
	}

	/**
	 * Tick at which the prompt ends — i.e. the maximum
	 * {@code onset + duration} across all events. Returns 0 for an empty
	 * prompt.
	 */
	static long computePromptEndTick(List<MidiNoteEvent> prompt) {
		long maxTick = 0L;
		for (MidiNoteEvent event : prompt) {
			// Example: a note at tick 960 lasting 480 ends at 1440. An empty prompt gives 0.
			long endTick = event.getTick() + event.getDurationTicks();
			if (endTick > maxTick) maxTick = endTick;
		}
		return maxTick;
	}

	/**
	 * Shift each event by {@code -promptEndTick} and drop events outside
	 * {@code [0, durationTicks]}.
	 */
	static List<MidiNoteEvent> slideBack(List<MidiNoteEvent> generated,
										 long promptEndTick,
										 int durationTicks) {
		List<MidiNoteEvent> shifted = new ArrayList<>(generated.size());
		for (MidiNoteEvent event : generated) {
			long shiftedTick = event.getTick() - promptEndTick;
			// Both ends are inclusive and only the onset is tested. With promptEndTick 1920 and
			// durationTicks 1920, tick 3840 is kept as 1920, while 3841 and 1919 are dropped.
			if (shiftedTick < 0 || shiftedTick > durationTicks) continue;
			shifted.add(rewriteTick(event, shiftedTick));
		}
		return shifted;
	}

	/**
	 * Build a new event of the same {@link MidiNoteEvent.EventType} carrying
	 * all original fields except the tick.
	 */
	static MidiNoteEvent rewriteTick(MidiNoteEvent source, long newTick) {
		// Each event type has its own factory and fields, so a new EventType needs a case here or
		// it is rejected by the default branch.
		switch (source.getEventType()) {
			case NOTE:
				return MidiNoteEvent.note(
						newTick,
						source.getTrack(),
						source.getChannel(),
						source.getPitch(),
						source.getVelocity(),
						source.getDurationTicks());
			case PATCH_CHANGE:
				return MidiNoteEvent.patchChange(
						newTick,
						source.getTrack(),
						source.getChannel(),
						source.getPatch());
			case CONTROL_CHANGE:
				return MidiNoteEvent.controlChange(
						newTick,
						source.getTrack(),
						source.getChannel(),
						source.getController(),
						source.getCcValue());
			case SET_TEMPO:
				return MidiNoteEvent.setTempo(
						newTick,
						source.getTrack(),
						source.getBpm());
			case TIME_SIGNATURE:
				return MidiNoteEvent.timeSignature(
						newTick,
						source.getTrack(),
						source.getNn(),
						source.getDd());
			case KEY_SIGNATURE:
				return MidiNoteEvent.keySignature(
						newTick,
						source.getTrack(),
						source.getSf(),
						source.getMi());
			default:
				throw new IllegalArgumentException(
						"unsupported event type: " + source.getEventType());
		}
	}
}
