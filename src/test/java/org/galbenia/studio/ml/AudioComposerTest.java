/*
 * Tests of composing a latent from sources: through a media brush merge, two sources blend in
 * proportion to their contributions (normalized), and a source's own key steers the blend by the
 * position; a composer without sources refuses to compose.
 */
package org.galbenia.studio.ml;

import static org.junit.Assert.assertArrayEquals;

import com.galbenia.audio.sculpting.MediaBrushMerge;

import java.util.List;

import org.galbenia.CodeFeatures;
import org.galbenia.collect.PackedCollection;
import org.junit.Test;

/**
 * Tests of {@link AudioComposer}.
 */
public class AudioComposerTest implements CodeFeatures {
	@Test
	public void blendsSourcesByContributionAndPosition() {
		AudioComposer composer = new AudioComposer(null, 4, 42);
		composer.setNormalizedBlend(true);

		MediaBrushMerge merge = new MediaBrushMerge();
		merge.setContribution("b", 3);
		// Both keys are 1/4 in each of 4 dimensions and the position is ones, so both score
		// alike: (1 * [1, 2] + 3 * [3, 4]) / 4.
		PackedCollection latent = merge.conditioningLatent(composer, List.of(
				new MediaBrushMerge.Source("a", pack(1, 2)),
				new MediaBrushMerge.Source("b", pack(3, 4)))).get().evaluate();
		assertArrayEquals(new double[] { 2.5, 3.5 }, latent.toArray(), 1e-12);

		// Unnormalized, with keys [1, 0] and [0, 1] at position [ln 3, 0]: scores 3/4 and 1/2.
		AudioComposer keyed = new AudioComposer(null, 2, 42);
		keyed.addSource(cp(pack(4, 0)), cp(pack(1, 0)));
		keyed.addSource(cp(pack(0, 2)), cp(pack(0, 1)));
		PackedCollection steered = keyed.getInterpolatedLatent(cp(pack(Math.log(3), 0))).evaluate();
		assertArrayEquals(new double[] { 3, 1 }, steered.toArray(), 1e-12);
	}

	@Test(expected = IllegalStateException.class)
	public void noSourcesIsAnError() {
		new AudioComposer(null, 2, 1).getInterpolatedLatent(cp(pack(0, 0)));
	}
}
