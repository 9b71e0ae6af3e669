/*
 * A guided tour: an id, a name and description shown to the user, and an ordered list of steps.
 * Tours are made with WalkthroughTour.builder(id) (see WalkthroughTours) and run by
 * WalkthroughManager, which records finished tours in user.properties.
 */
package com.galbenia.walkthrough;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered, immutable list of walkthrough steps with an id, a name and a description.
 */
public class WalkthroughTour {
	private final String id;
	private final String name;
	private final String description;
	private final List<WalkthroughStep> steps;

	private WalkthroughTour(String id, String name, String description, List<WalkthroughStep> steps) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
	}

	/** The tour id, under which it is registered and recorded as completed. */
	public String getId() { return id; }

	/** The name shown to the user. */
	public String getName() { return name; }

	/** The description shown to the user. */
	public String getDescription() { return description; }

	/** How many steps the tour has. */
	public int getStepCount() { return steps.size(); }

	/**
	 * The step at an index, or null when the index is outside the tour.
	 */
	public WalkthroughStep getStep(int index) {
		return index < 0 || index >= steps.size() ? null : steps.get(index);
	}

	/** The steps, in order. */
	public List<WalkthroughStep> getSteps() { return steps; }

	/**
	 * Starts building a tour with the given id.
	 */
	public static Builder builder(String id) {
		return new Builder(id);
	}

	/**
	 * Builds a {@link WalkthroughTour}; the name defaults to the id.
	 */
	public static class Builder {
		private final String id;
		private String name;
		private String description = "";
		private final List<WalkthroughStep> steps = new ArrayList<>();

		private Builder(String id) {
			if (id == null || id.isEmpty()) throw new IllegalArgumentException("A tour needs an id");
			this.id = id;
			this.name = id;
		}

		/** Sets the name shown to the user. */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/** Sets the description shown to the user. */
		public Builder description(String description) {
			this.description = description;
			return this;
		}

		/** Appends a step. */
		public Builder addStep(WalkthroughStep step) {
			if (step == null) throw new IllegalArgumentException("A tour step cannot be null");
			steps.add(step);
			return this;
		}

		/** The tour. */
		public WalkthroughTour build() {
			return new WalkthroughTour(id, name, description, steps);
		}
	}
}
