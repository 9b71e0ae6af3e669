package com.galbenia.audio.ml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The single source of truth for how each genre role is rendered in MIDI.
 *
 * <p>Code that works with the genre-role vocabulary must agree on which MIDI
 * channel and which General MIDI patch stand for each role. This class is that
 * agreement, made a value rather than a scattering of hard-coded constants.</p>
 *
 * <p>The binding answers, for each role: which {@code MidiNoteEvent#getChannel()}
 * to write and which {@code MidiNoteEvent#getPatch()} to select when a fresh
 * channel first sounds. It is total over the roles it is constructed with and
 * rejects, rather than guesses on, an unknown role.</p>
 *
 * <p>Percussion follows General MIDI. Channel {@value #DRUM_MIDI_CHANNEL} is
 * the GM drum channel, where the note number is the kit piece rather than a
 * pitch, so a role mapped to it must also carry a drum kit as its
 * {@link #patchFor(String) patch} — which is why {@code Kick} and {@code Drums}
 * are distinguished by note number on the same channel rather than by channel.</p>
 */
public final class RoleMidiBinding {

	/**
	 * The General MIDI percussion channel. A role mapped here is rendered with
	 * note numbers naming drum kit pieces and must carry a drum kit patch.
	 */
	public static final int DRUM_MIDI_CHANNEL = 9;

	/**
	 * The conventional General MIDI program number for a standard drum kit.
	 * On {@link #DRUM_MIDI_CHANNEL} the program selects the kit, and 0 is the
	 * Standard Kit.
	 */
	public static final int DEFAULT_DRUM_KIT = 0;

	private final Map<String, Integer> roleToChannel;
	private final Map<String, Integer> roleToPatch;

	private RoleMidiBinding(Map<String, Integer> roleToChannel, Map<String, Integer> roleToPatch) {
		// Copies both tables, so later changes to the caller's maps do not alter the binding. The
		// copies keep the callers' role order.
		this.roleToChannel = new LinkedHashMap<>(roleToChannel);
		this.roleToPatch = new LinkedHashMap<>(roleToPatch);
	}

	/**
	 * The role-to-MIDI assignment used when nothing is configured.
	 *
	 * <p>Channels are distinct per role so a single exported MIDI reads as
	 * separable tracks in a DAW. Percussion rides on the GM drum channel, with
	 * {@code Kick} and {@code Drums} separated only by note number.</p>
	 *
	 * @return the default binding, never null
	 */
	public static RoleMidiBinding defaultBinding() {
		Map<String, Integer> channels = new LinkedHashMap<>();
		// Kick and Drums share channel 9. The patch seed emits one PATCH_CHANGE per channel, so
		// roles sharing a channel should also share a patch.
		channels.put("Kick", DRUM_MIDI_CHANNEL);
		channels.put("Drums", DRUM_MIDI_CHANNEL);
		channels.put("Bass", 2);
		channels.put("Harmony", 3);
		channels.put("Lead", 4);
		channels.put("Atmosphere", 5);

		Map<String, Integer> patches = new LinkedHashMap<>();
		patches.put("Kick", DEFAULT_DRUM_KIT);
		patches.put("Drums", DEFAULT_DRUM_KIT);
		// Patch numbers are 0-based, so 33 is program 34 in a 1-based GM table.
		patches.put("Bass", 33);	// Electric Bass (finger)
		patches.put("Harmony", 0);	// Acoustic Grand Piano
		patches.put("Lead", 81);	// Lead 2 (sawtooth)
		patches.put("Atmosphere", 89);	// Pad 2 (warm)

		return new RoleMidiBinding(channels, patches);
	}

	/**
	 * Builds a binding from explicit tables.
	 *
	 * @param roleToChannel the MIDI channel each role is written to
	 * @param roleToPatch the General MIDI patch each role is set to
	 * @return a binding, never null
	 * @throws IllegalArgumentException if either table is empty, the tables do
	 *         not name the same roles, or any channel / patch is out of range
	 */
	public static RoleMidiBinding of(Map<String, Integer> roleToChannel,
									  Map<String, Integer> roleToPatch) {
		// Null and empty tables are both rejected, so every binding knows at least one role.
		if (roleToChannel == null || roleToChannel.isEmpty()
				|| roleToPatch == null || roleToPatch.isEmpty()) {
			throw new IllegalArgumentException("binding tables must not be empty");
		}

		// Equal key sets mean channelFor and patchFor accept and reject exactly the same roles.
		if (!roleToChannel.keySet().equals(roleToPatch.keySet())) {
			throw new IllegalArgumentException("channel and patch tables must cover the same roles");
		}

		for (Map.Entry<String, Integer> e : roleToChannel.entrySet()) {
			// A null channel value fails here with a NullPointerException from unboxing, before
			// the range check. This is why a null from the maps below can only mean an absent
			// role.
			int ch = e.getValue();
			// MIDI has 16 channels, numbered 0 to 15 here; the GM drum channel is 9.
			if (ch < 0 || ch > 15) {
				throw new IllegalArgumentException("MIDI channel for role '"
					+ e.getKey() + "' = " + ch + " is out of range [0, 15]");
			}
		}

		for (Map.Entry<String, Integer> e : roleToPatch.entrySet()) {
			int patch = e.getValue();
			// GM programs are 7-bit and 0-based: 0 is Acoustic Grand Piano, 127 the last.
			if (patch < 0 || patch > 127) {
				throw new IllegalArgumentException("GM patch for role '"
					+ e.getKey() + "' = " + patch + " is out of range [0, 127]");
			}
		}

		return new RoleMidiBinding(roleToChannel, roleToPatch);
	}

	/**
	 * The MIDI channel a role is written to.
	 *
	 * @param role the genre-role label
	 * @return the channel in [0, 15]
	 * @throws IllegalArgumentException if the role is unknown
	 */
	public int channelFor(String role) {
		Integer channel = roleToChannel.get(role);
		if (channel == null) {
			throw new IllegalArgumentException("unknown role '" + role
				+ "'; known roles: " + roleToChannel.keySet());
		}
		return channel;
	}

	/**
	 * The General MIDI patch a role selects when its channel first sounds.
	 *
	 * <p>On {@link #DRUM_MIDI_CHANNEL} this is the drum kit program.</p>
	 *
	 * @param role the genre-role label
	 * @return the patch in [0, 127]
	 * @throws IllegalArgumentException if the role is unknown
	 */
	public int patchFor(String role) {
		Integer patch = roleToPatch.get(role);
		if (patch == null) {
			throw new IllegalArgumentException("unknown role '" + role
				+ "'; known roles: " + roleToPatch.keySet());
		}
		return patch;
	}

	/**
	 * Whether a role is percussion, i.e. rides on the GM drum channel and is
	 * therefore rendered with note numbers naming kit pieces.
	 *
	 * @param role the genre-role label
	 * @return true if the role is written to {@link #DRUM_MIDI_CHANNEL};
	 *         false for an unknown role
	 */
	public boolean isPercussion(String role) {
		Integer channel = roleToChannel.get(role);
		// An unknown role answers false here instead of throwing as channelFor does.
		return channel != null && channel == DRUM_MIDI_CHANNEL;
	}
}
