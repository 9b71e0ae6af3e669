/*
 * The mixdown settings of a scene: the channels sent to the reverb, and how strongly the mixdown's
 * automation varies the volume, the main filter sweeping up (high-pass) and down (low-pass), and
 * the reverb level. Each adjustment scale multiplies the depth of its automation; 0 turns it off.
 */
package org.galbenia.studio.arrange;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the mixdown settings of a scene.
 */
public class MixdownManager {
	private final List<Integer> reverbChannels = new ArrayList<>();
	private double volumeAdjustmentScale = 1.0;
	private double mainFilterUpAdjustmentScale = 1.0;
	private double mainFilterDownAdjustmentScale = 1.0;
	private double reverbAdjustmentScale = 1.0;

	/** The channels sent to the reverb (may hold repeats; callers remove all). */
	public List<Integer> getReverbChannels() { return reverbChannels; }

	/** The scale of the volume automation. */
	public double getVolumeAdjustmentScale() { return volumeAdjustmentScale; }
	/** Sets the scale of the volume automation; negative values are refused. */
	public void setVolumeAdjustmentScale(double scale) { volumeAdjustmentScale = check(scale); }
	/** The scale of the main high-pass filter's automation. */
	public double getMainFilterUpAdjustmentScale() { return mainFilterUpAdjustmentScale; }
	/** Sets the scale of the main high-pass filter's automation. */
	public void setMainFilterUpAdjustmentScale(double scale) { mainFilterUpAdjustmentScale = check(scale); }
	/** The scale of the main low-pass filter's automation. */
	public double getMainFilterDownAdjustmentScale() { return mainFilterDownAdjustmentScale; }
	/** Sets the scale of the main low-pass filter's automation. */
	public void setMainFilterDownAdjustmentScale(double scale) { mainFilterDownAdjustmentScale = check(scale); }
	/** The scale of the reverb automation. */
	public double getReverbAdjustmentScale() { return reverbAdjustmentScale; }
	/** Sets the scale of the reverb automation. */
	public void setReverbAdjustmentScale(double scale) { reverbAdjustmentScale = check(scale); }

	/** Copies every setting of another manager into this one. */
	public void setFrom(MixdownManager other) {
		reverbChannels.clear();
		reverbChannels.addAll(other.reverbChannels);
		volumeAdjustmentScale = other.volumeAdjustmentScale;
		mainFilterUpAdjustmentScale = other.mainFilterUpAdjustmentScale;
		mainFilterDownAdjustmentScale = other.mainFilterDownAdjustmentScale;
		reverbAdjustmentScale = other.reverbAdjustmentScale;
	}

	private static double check(double scale) {
		if (scale < 0 || Double.isNaN(scale)) throw new IllegalArgumentException("Adjustment scale must not be negative: " + scale);
		return scale;
	}
}
