/*
 * Immutable pair of entails and refutes marker strings plus a mechanical flag. The constructor
 * turns null into an empty string, so the accessors never return null, and isStated is true when
 * either marker is non-empty.
 */
package io.flowtree.jobs;

public final class TruthCondition {

	private final String entailsMarker;
	private final String refutesMarker;
	private final boolean mechanical;

	public TruthCondition(String entailsMarker, String refutesMarker, boolean mechanical) {
		this.entailsMarker = entailsMarker == null ? "" : entailsMarker;
		this.refutesMarker = refutesMarker == null ? "" : refutesMarker;
		this.mechanical = mechanical;
	}

	public static TruthCondition unstated() {
		return new TruthCondition("", "", false);
	}

	public String entailsMarker() {
		return entailsMarker;
	}

	public String refutesMarker() {
		return refutesMarker;
	}

	public boolean isMechanical() {
		return mechanical;
	}

	public boolean isStated() {
		return !entailsMarker.isEmpty() || !refutesMarker.isEmpty();
	}
}
