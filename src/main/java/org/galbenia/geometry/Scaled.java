package org.galbenia.geometry;

public interface Scaled {
	/**
	 * Per-axis scale factors.
	 */
	void setScale(float x, float y, float z);

	float[] getScale();
}
