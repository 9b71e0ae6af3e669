/*
 * Declares setting an orientation from three floats and an angle, then reading it back.
 */
package org.galbenia.geometry;

public interface Oriented {
	public void setOrientation(float x, float y, float z, float theta);

	public float[] getOrientation();
}
