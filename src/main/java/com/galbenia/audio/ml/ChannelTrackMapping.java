package com.galbenia.audio.ml;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps named MIDI-channel roles to MIDI track ids.
 *
 * <p>The mapping translates role names -- {@link #ROLE_KICK},
 * {@link #ROLE_DRUMS}, {@link #ROLE_BASS}, {@link #ROLE_HARMONY},
 * {@link #ROLE_LEAD}, {@link #ROLE_ATMOSPHERE} -- into the integer track ids
 * that {@link org.galbenia.music.midi.MidiNoteEvent} stores.</p>
 *
 * <p>The default mapping assigns ids {@code 0..5} in the canonical role order
 * defined by {@link #CANONICAL_ROLES}.  Callers can supply a custom mapping
 * via {@link #of(Map)}.</p>
 *
 * <p>This class is immutable.</p>
 */
public final class ChannelTrackMapping {

	/** Kick channel. */
	public static final String ROLE_KICK = "Kick";

	/** Drums channel. */
	public static final String ROLE_DRUMS = "Drums";

	/** Bass channel. */
	public static final String ROLE_BASS = "Bass";

	/** Harmony channel. */
	public static final String ROLE_HARMONY = "Harmony";

	/** Lead channel. */
	public static final String ROLE_LEAD = "Lead";

	/** Atmosphere channel. */
	public static final String ROLE_ATMOSPHERE = "Atmosphere";

	/** Canonical role list, in the default id order 0..5. */
	public static final List<String> CANONICAL_ROLES =
			List.of(ROLE_KICK, ROLE_DRUMS, ROLE_BASS, ROLE_HARMONY, ROLE_LEAD, ROLE_ATMOSPHERE);

	/** Inclusive lower bound on a valid MIDI track id. */
	public static final int MIN_TRACK_ID = 0;

	/** Inclusive upper bound on a valid MIDI track id. */
	public static final int MAX_TRACK_ID = 127;

	/** Unmodifiable role -> track-id map. */
	private final Map<String, Integer> roleToTrack;

	private ChannelTrackMapping(Map<String, Integer> roleToTrack) {
		// Copying into a LinkedHashMap keeps the caller's order, which decides the "first" role in
		// roleForTrack. The private copy also keeps later changes to the caller's map from
		// reaching this mapping.
		this.roleToTrack = Collections.unmodifiableMap(new LinkedHashMap<>(roleToTrack));
	}

	/**
	 * Returns the default mapping: each canonical role gets an increasing
	 * track id starting at {@link #MIN_TRACK_ID}.
	 *
	 * <p>Default assignments are:</p>
	 *
	 * <table>
	 *   <caption>Default roles and track ids</caption>
	 *   <tr><th>Role</th><th>Track id</th></tr>
	 *   <tr><td>{@link #ROLE_KICK}</td><td>0</td></tr>
	 *   <tr><td>{@link #ROLE_DRUMS}</td><td>1</td></tr>
	 *   <tr><td>{@link #ROLE_BASS}</td><td>2</td></tr>
	 *   <tr><td>{@link #ROLE_HARMONY}</td><td>3</td></tr>
	 *   <tr><td>{@link #ROLE_LEAD}</td><td>4</td></tr>
	 *   <tr><td>{@link #ROLE_ATMOSPHERE}</td><td>5</td></tr>
	 * </table>
	 */
	public static ChannelTrackMapping defaultMapping() {
		Map<String, Integer> map = new LinkedHashMap<>();
		for (int i = 0; i < CANONICAL_ROLES.size(); i++) {
			// Each id is the role's index: Kick 0 through Atmosphere 5.
			map.put(CANONICAL_ROLES.get(i), i);
		}
		return new ChannelTrackMapping(map);
	}

	/**
	 * Returns a custom mapping from role name to track id.
	 *
	 * <p>The supplied map is copied defensively.  Every value must lie in
	 * {@code [MIN_TRACK_ID, MAX_TRACK_ID]}.  The set of roles is whatever
	 * the caller supplies; callers can use the {@code ROLE_*} constants for
	 * common labels or invent their own.</p>
	 *
	 * @param roleToTrack non-null, non-empty role -> id mapping
	 * @throws IllegalArgumentException if the map is null, empty, or contains
	 *                                  values outside the valid range
	 */
	public static ChannelTrackMapping of(Map<String, Integer> roleToTrack) {
		if (roleToTrack == null || roleToTrack.isEmpty()) {
			throw new IllegalArgumentException("roleToTrack must not be empty");
		}
		for (Map.Entry<String, Integer> e : roleToTrack.entrySet()) {
			// A null id throws NullPointerException when it is unboxed here, before the range
			// check.
			int id = e.getValue();
			// Only the range is checked. Several roles may share one id, which trackIds and
			// roleForTrack allow for.
			if (id < MIN_TRACK_ID || id > MAX_TRACK_ID) {
				throw new IllegalArgumentException(
						"track id for role '" + e.getKey() + "' = " + id
								+ " is out of range [" + MIN_TRACK_ID + ", " + MAX_TRACK_ID + "]");
			}
		}
		return new ChannelTrackMapping(roleToTrack);
	}

	/**
	 * Looks up the track id for {@code role}.
	 *
	 * @param role one of the {@code ROLE_*} constants (or a custom role
	 *             supplied via {@link #of(Map)})
	 * @return the configured track id
	 * @throws IllegalArgumentException if {@code role} is unknown to this
	 *                                  mapping
	 */
	public int trackId(String role) {
		Integer id = roleToTrack.get(role);
		if (id == null) {
			throw new IllegalArgumentException(
					"unknown channel role '" + role + "'; known roles: " + roleToTrack.keySet());
		}
		return id;
	}

	/**
	 * Translate a list of {@code roles} into the matching distinct track ids,
	 * in order of first appearance.
	 *
	 * @param roles non-null, non-empty list of role names
	 * @return distinct track ids in the order of {@code roles}
	 * @throws IllegalArgumentException if the list is null or empty, or any
	 *                                  role is unknown to this mapping
	 */
	public int[] trackIds(List<String> roles) {
		if (roles == null || roles.isEmpty()) {
			throw new IllegalArgumentException("roles must not be empty");
		}
		// Roles may map to the same track id in a custom mapping.
		// Dedupe so the result lists each track once.
		int[] tmp = new int[roles.size()];
		int n = 0;
		outer:
		for (String role : roles) {
			int id = trackId(role);
			for (int i = 0; i < n; i++) {
				// The default mapping turns [Kick, Drums, Kick] into [0, 1].
				if (tmp[i] == id) continue outer;
			}
			tmp[n++] = id;
		}
		return java.util.Arrays.copyOf(tmp, n);
	}

	/**
	 * Resolve the role for a given channel index using the supplied
	 * {@code channelNames} list.  Falls back to {@link #CANONICAL_ROLES}
	 * positional defaults when the channel name is not in the role set.
	 *
	 * @param channelNames list of channel-name strings
	 * @param channel      0-based channel index
	 * @return the role name, or {@code null} if undetermined
	 */
	public static String roleForChannel(java.util.List<String> channelNames, int channel) {
		// This method is static and ignores any custom mapping. A null list or an out-of-range
		// index falls back to position: channel 2 gives Bass, channel 6 gives null.
		if (channelNames == null || channel < 0 || channel >= channelNames.size()) {
			return (channel >= 0 && channel < CANONICAL_ROLES.size())
					? CANONICAL_ROLES.get(channel) : null;
		}
		String name = channelNames.get(channel);
		// Names must match the canonical spellings exactly, including case.
		if (CANONICAL_ROLES.contains(name)) return name;
		// Fall back to positional default
		if (channel < CANONICAL_ROLES.size()) return CANONICAL_ROLES.get(channel);
		return null;
	}

	/**
	 * Reverse lookup: role name for a given MIDI track id.
	 *
	 * @return the first role bound to {@code trackId}, or empty if
	 *         the id is not bound to any role in this mapping.
	 */
	public Optional<String> roleForTrack(int trackId) {
		for (Map.Entry<String, Integer> e : roleToTrack.entrySet()) {
			// Integer == int unboxes, so this compares values, not identities.
			if (e.getValue() == trackId) {
				return Optional.of(e.getKey());
			}
		}
		return Optional.empty();
	}

	/** Unmodifiable view of the underlying mapping. */
	public Map<String, Integer> asMap() {
		// The returned map is unmodifiable; put or remove throws UnsupportedOperationException.
		return roleToTrack;
	}
}
