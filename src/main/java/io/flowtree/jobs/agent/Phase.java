/*
 * The phases of a coding-agent job, each with the name it carries on the wire and in submission
 * requests: the primary session, corrective sessions the enforcement rules start, and the
 * optional deduplication, review, falsification and retrospective passes.
 */
package io.flowtree.jobs.agent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

/**
 * A phase of a coding-agent job.
 */
public enum Phase {
	/** The session that works on the prompt. */
	PRIMARY("primary"),
	/** A session started by an enforcement rule to correct a violation. */
	CORRECTION("correction"),
	/** The pass that removes duplicated code. */
	DEDUPLICATION("dedup"),
	/** The review pass. */
	REVIEW("review"),
	/** The pass that tries to refute the job's claims. */
	FALSIFICATION("falsification"),
	/** The retrospective pass. */
	RETROSPECTIVE("retrospective");

	private final String wireName;

	Phase(String wireName) {
		this.wireName = wireName;
	}

	/** @return the phase's name on the wire */
	public String wireName() { return wireName; }

	/**
	 * @param name a wire name
	 * @return the phase of that name
	 * @throws IllegalArgumentException when no phase has that name
	 */
	public static Phase fromWireName(String name) {
		for (Phase p : values()) {
			if (p.wireName.equals(name)) return p;
		}
		throw new IllegalArgumentException("Unknown phase: " + name);
	}

	/** @return {@code {"name":..., "wireName":...}} */
	public ObjectNode toJson() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("name", name());
		json.put("wireName", wireName);
		return json;
	}
}
