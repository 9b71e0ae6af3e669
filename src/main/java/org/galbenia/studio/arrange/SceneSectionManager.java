/*
 * The sections of a scene's arrangement, in order, and the channels whose sound the sections'
 * effects process (wet channels).
 */
package org.galbenia.studio.arrange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the sections of a scene.
 */
public class SceneSectionManager {
	private final List<SceneSection> sections = new ArrayList<>();
	private final List<Integer> wetChannels = new ArrayList<>();

	/** The sections, in order; the list cannot be changed through this view. */
	public List<SceneSection> getSections() { return Collections.unmodifiableList(sections); }

	/**
	 * Adds a section after the others.
	 *
	 * @param position the first measure; not before the end of the last section
	 * @param length   the number of measures
	 * @return the section
	 * @throws IllegalArgumentException if the section would overlap the last one
	 */
	public SceneSection addSection(int position, int length) {
		if (!sections.isEmpty()) {
			SceneSection last = sections.get(sections.size() - 1);
			if (position < last.getPosition() + last.getLength()) {
				throw new IllegalArgumentException("Section at " + position + " overlaps " + last);
			}
		}
		SceneSection section = new SceneSection(position, length);
		sections.add(section);
		return section;
	}

	/** Removes the section at an index of {@link #getSections()}. */
	public void removeSection(int index) { sections.remove(index); }

	/** The channels processed by the sections' effects (may hold repeats; callers remove all). */
	public List<Integer> getWetChannels() { return wetChannels; }

	/** Copies the sections and wet channels of another manager into this one. */
	public void setFrom(SceneSectionManager other) {
		sections.clear();
		sections.addAll(other.sections);
		wetChannels.clear();
		wetChannels.addAll(other.wetChannels);
	}
}
