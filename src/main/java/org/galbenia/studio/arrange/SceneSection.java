/*
 * A section of a scene's arrangement: a run of whole measures, from a starting measure for a
 * number of measures. Sections follow one another; the measure after a section's end is a break.
 */
package org.galbenia.studio.arrange;

/**
 * A section of measures.
 */
public class SceneSection {
	private final int position;
	private final int length;

	/**
	 * @param position the first measure
	 * @param length   the number of measures
	 * @throws IllegalArgumentException if the position is negative or the length not positive
	 */
	public SceneSection(int position, int length) {
		if (position < 0) throw new IllegalArgumentException("A section cannot start before measure 0");
		if (length <= 0) throw new IllegalArgumentException("A section needs at least one measure");
		this.position = position;
		this.length = length;
	}

	/** The first measure. */
	public int getPosition() { return position; }

	/** The number of measures. */
	public int getLength() { return length; }

	@Override
	public String toString() { return "Section[" + position + ", " + length + "]"; }
}
