/*
 * Holds the song length and automation strength used to set up a scene before rendering, as an
 * immutable record with copy-style withers. applyTo writes the total measures, the mixdown
 * adjustment scales and a fixed pattern activity bias to the scene. applyAutomationVariation can
 * also be used alone to change just the mixdown scales.
 */
package com.galbenia.audio.pattern;

import org.galbenia.studio.AudioScene;
import org.galbenia.studio.arrange.MixdownManager;

/**
 * Settings that shape a scene before it is rendered: how many measures the
 * song runs and how strongly the mixdown automation varies.
 *
 * @param duration            song length in measures
 * @param automationVariation scale applied to the mixdown automation adjustments
 */
public record RenderSceneSettings(double duration, double automationVariation) {

    /** Returns these settings with a new song length. */
    public RenderSceneSettings withDuration(double duration) {
        return new RenderSceneSettings(duration, automationVariation);
    }

    /** Returns these settings with a new automation variation. */
    public RenderSceneSettings withAutomationVariation(double automationVariation) {
        return new RenderSceneSettings(duration, automationVariation);
    }

    /**
     * Applies these settings to a scene: sets the total measures to the
     * duration rounded up, applies the automation variation, and sets the
     * pattern activity bias to {@code 1.0}.
     *
     * @param scene the scene to configure
     */
    public void applyTo(AudioScene<?> scene) {
        // The scene takes whole measures, so a fractional length is rounded up; for example 7.2
        // becomes 8 measures.
        scene.setTotalMeasures((int) Math.ceil(duration));
        applyAutomationVariation(scene);
        // The bias is always 1.0, whatever these settings hold.
        scene.setPatternActivityBias(1.0);
    }

    /**
     * Applies just the automation variation to a scene, as the mixdown's
     * volume, main filter and reverb adjustment scales.
     */
    public void applyAutomationVariation(AudioScene<?> scene) {
        // One value scales all four adjustments: volume, main filter up, main filter down and
        // reverb.
        MixdownManager mixdown = scene.getMixdownManager();
        mixdown.setVolumeAdjustmentScale(automationVariation);
        mixdown.setMainFilterUpAdjustmentScale(automationVariation);
        mixdown.setMainFilterDownAdjustmentScale(automationVariation);
        mixdown.setReverbAdjustmentScale(automationVariation);
    }
}
