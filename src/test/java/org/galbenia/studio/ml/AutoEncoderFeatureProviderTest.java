/*
 * Tests of autoencoder features: a compiled encoder the test builds (pairs of samples to their sum
 * and difference) turns a short WaveData into a [frames, bins] grid, through the library's
 * conforming provider (audio padded to the encoder's 8 samples) and through the plain provider;
 * the rates are the encoder's.
 */
package org.galbenia.studio.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galbenia.audio.ui.ConformingAutoEncoderFeatureProvider;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.relation.Producer;

import java.util.List;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.CollectionProducer;
import org.galbenia.collect.PackedCollection;
import org.galbenia.collect.computations.CollectionComputation;
import org.galbenia.model.Block;
import org.galbenia.model.Model;
import org.junit.Test;

/**
 * Tests of {@link AutoEncoderFeatureProvider} and {@link CompiledModelAutoEncoder}.
 */
public class AutoEncoderFeatureProviderTest {
	/** [1, 1, 8] to [1, 2, 4]: bin 0 is x[2f] + x[2f+1], bin 1 is x[2f] - x[2f+1]. */
	private static CompiledModelAutoEncoder pairEncoder() {
		TraversalPolicy out = new TraversalPolicy(1, 2, 4);
		Block block = new Block() {
			@Override
			public TraversalPolicy getInputShape() { return new TraversalPolicy(1, 1, 8); }

			@Override
			public TraversalPolicy getOutputShape() { return out; }

			@Override
			public CollectionProducer<PackedCollection> forward(Producer<PackedCollection> input) {
				return new CollectionComputation("pairs", out, (in, args) -> {
					double[] x = in[0].toArray();
					PackedCollection r = new PackedCollection(out);
					for (int f = 0; f < 4; f++) {
						r.set(f, x[2 * f] + x[2 * f + 1]);
						r.set(4 + f, x[2 * f] - x[2 * f + 1]);
					}
					return r;
				}, List.of(input));
			}
		};

		Model model = new Model(new TraversalPolicy(1, 1, 8)).add(block);
		return new CompiledModelAutoEncoder(model.compile(), null, 8.0, 2.0, 1.0);
	}

	private static WaveData wave(double... samples) {
		PackedCollection data = new PackedCollection(1, samples.length);
		data.setMem(0, samples);
		return new WaveData(data, 8);
	}

	@Test
	public void featuresAreTheTransposedLatent() {
		// 1..6 padded with two zeros: sums 3, 7, 11, 0 and differences -1, -1, -1, 0.
		double[] expected = { 3, -1, 7, -1, 11, -1, 0, 0 };

		ConformingAutoEncoderFeatureProvider conforming =
				new ConformingAutoEncoderFeatureProvider(pairEncoder(), null, "pairs");
		PackedCollection features = conforming.computeFeatures(wave(1, 2, 3, 4, 5, 6));
		assertEquals(new TraversalPolicy(4, 2), features.getShape());
		assertArrayEquals(expected, features.toArray(), 1e-12);
		assertEquals(8, conforming.getAudioSampleRate());
		assertEquals(2.0, conforming.getFeatureSampleRate(), 0);

		// The plain provider conforms the same way: a stereo input is mixed to the mean first.
		AutoEncoderFeatureProvider plain = new AutoEncoderFeatureProvider(pairEncoder(), "pairs");
		PackedCollection stereo = new PackedCollection(2, 6);
		stereo.setMem(0, 0, 2, 4, 6, 8, 10, 2, 2, 2, 2, 2, 2);
		assertArrayEquals(expected, plain.computeFeatures(new WaveData(stereo, 8)).toArray(), 1e-12);
	}
}
