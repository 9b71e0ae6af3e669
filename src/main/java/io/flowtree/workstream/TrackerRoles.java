package io.flowtree.workstream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracker capabilities granted to an account. Roles are validated against a
 * closed set, legacy aliases are normalized, and duplicates are dropped.
 */
public record TrackerRoles(List<String> roles) {
	public static final String PLANNER = "planner";

	/** The closed set of recognized role strings. */
	public static final Set<String> KNOWN = Set.of(PLANNER);

	/** Legacy role names accepted and normalized to a canonical role. */
	public static final Map<String, String> LEGACY_ALIASES = Map.of("steward", PLANNER);

	/** Validates the roles against the closed set and normalizes legacy aliases. */
	public TrackerRoles {
		// Validation runs before normalization, so legacy aliases pass here and are only rewritten
		// below.
		String unknown = firstUnknown(roles);
		if (unknown != null)
			throw new IllegalArgumentException("Unknown tracker capability: " + unknown);

		List<String> canonical = new ArrayList<>();
		if (roles != null) {
			for (String role : roles) {
				// Aliases are resolved before the duplicate check, so "steward" and "planner"
				// together collapse to one "planner", keeping first-seen order.
				String resolved = LEGACY_ALIASES.getOrDefault(role, role);
				if (!canonical.contains(resolved)) canonical.add(resolved);
			}
		}
		// A null list becomes an empty immutable list, so roles() is never null and cannot be
		// modified.
		roles = List.copyOf(canonical);
	}

	/**
	 * Returns the first role that is neither a {@link #KNOWN} capability nor a
	 * {@link #LEGACY_ALIASES legacy alias}, or null when every role is valid. A null
	 * list yields null; a null element is reported as the string "null".
	 */
	public static String firstUnknown(List<String> roles) {
		if (roles == null) return null;
		for (String role : roles) {
			// The string "null" is returned because null already means every role is valid.
			if (role == null) return "null";
			if (!KNOWN.contains(role) && !LEGACY_ALIASES.containsKey(role)) return role;
		}
		return null;
	}
}
