/*
 * Declares setting a position from three floats and reading it back.
 */
package org.galbenia.geometry;

public interface Positioned {
	public void setPosition(float x, float y, float z);

	public float[] getPosition();
}
