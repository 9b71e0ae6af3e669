/*
 * Tests of RenderSceneSettings on a scene: the length is rounded up to whole measures and the
 * automation variation becomes the four mixdown adjustment scales, which a clone of the scene
 * (as pattern rendering uses) keeps; a negative variation is refused.
 */
package com.galbenia.audio.pattern;

import static org.junit.Assert.assertEquals;

import org.galbenia.studio.AudioScene;
import org.galbenia.studio.arrange.MixdownManager;
import org.junit.Test;

public class RenderSceneSettingsTest {
	@Test
	public void appliesLengthAndAutomationToTheScene() {
		AudioScene<?> scene = new AudioScene<>(null, 120, 2, 1, 8000);
		scene.getMixdownManager().getReverbChannels().add(1);
		new RenderSceneSettings(7.2, 0.3).applyTo(scene);
		assertEquals(8, scene.getTotalMeasures());

		MixdownManager m = scene.clone().getMixdownManager();
		assertEquals(0.3, m.getVolumeAdjustmentScale(), 0);
		assertEquals(0.3, m.getMainFilterUpAdjustmentScale(), 0);
		assertEquals(0.3, m.getMainFilterDownAdjustmentScale(), 0);
		assertEquals(0.3, m.getReverbAdjustmentScale(), 0);
		assertEquals(java.util.List.of(1), m.getReverbChannels());
	}

	@Test(expected = IllegalArgumentException.class)
	public void negativeVariationIsRefused() {
		new RenderSceneSettings(4, -0.5).applyAutomationVariation(new AudioScene<>(null, 120, 2, 1, 8000));
	}
}
