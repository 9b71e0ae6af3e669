/*
 * Stores one value per source channel for choice, x, y, z and volume, in parallel arrays sized at
 * construction. A channel outside 0 to sourceCount − 1 throws ArrayIndexOutOfBoundsException. All
 * values start at 0.
 */
package com.galbenia.audio;

public class CompositionManager {
	private double choice[], x[], y[], z[], volume[];

	public CompositionManager(int sourceCount) {
		choice = new double[sourceCount];
		x = new double[sourceCount];
		y = new double[sourceCount];
		z = new double[sourceCount];
		volume = new double[sourceCount];
	}

	public void setChoice(int channel, double choice) { this.choice[channel] = choice; }
	public void setX(int channel, double x) { this.x[channel] = x; }
	public void setY(int channel, double y) { this.y[channel] = y; }
	public void setZ(int channel, double z) { this.z[channel] = z; }
	public void setVolume(int channel, double volume) { this.volume[channel] = volume; }

	/**
	 * Each Min and Max pair reads the same stored value, so every range reduces to the single
	 * number last set for that channel.
	 */
	public double getChoiceMin(int channel) { return choice[channel]; }
	public double getChoiceMax(int channel) { return choice[channel]; }
	public double getXMin(int channel) { return x[channel]; }
	public double getXMax(int channel) { return x[channel]; }
	public double getYMin(int channel) { return y[channel]; }
	public double getYMax(int channel) { return y[channel]; }
	public double getZMin(int channel) { return z[channel]; }
	public double getZMax(int channel) { return z[channel]; }
	public double getVolumeMin(int channel) { return volume[channel]; }
	public double getVolumeMax(int channel) { return volume[channel]; }
}
