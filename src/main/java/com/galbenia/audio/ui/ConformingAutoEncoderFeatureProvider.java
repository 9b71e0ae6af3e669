/*
 * Turns a WaveData into a frames-by-latent feature grid: the audio is conformed to one tier's
 * channel and sample count, encoded, and the latent is transposed. computeFeatures takes a lease
 * on the encoder and picks a tier by frame count. When the chosen tier is not the full one, its
 * grid is laid over the cached silence features of the full tier. The full tier is always last in
 * the list. Every encode and the silence template share the encoder object's monitor. destroy
 * releases the template and the owned resource.
 */
package com.galbenia.audio.ui;

import io.galbenia.lifecycle.Destroyable;
import io.galbenia.relation.Evaluable;
import io.galbenia.relation.Producer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.audio.AutoEncoder;
import org.galbenia.studio.ml.AutoEncoderFeatureProvider;
import org.galbenia.studio.ml.CompiledModelAutoEncoder;

/**
 * An {@link AutoEncoderFeatureProvider} that conforms audio to one of several encoder tiers
 * before encoding it.
 *
 * <p>{@link #computeFeatures(WaveData)} picks the shortest tier whose length covers the audio
 * plus the {@link SharedStableAudio3Encoder#getAnalysisMargin() margin}, falling back to the
 * full-length encoder. Features from a shorter tier are written over the features of silence
 * at the full length, so every result has the full tier's shape.</p>
 */
public class ConformingAutoEncoderFeatureProvider extends AutoEncoderFeatureProvider
		implements Destroyable {
	private final Destroyable owned;
	private final int channels;
	/**
	 * Frames that must fit in a tier beyond the audio itself; zero for the single-tier
	 * constructor, so there a tier fits exactly when frameCount <= samples.
	 */
	private final int margin;
	/**
	 * Both constructors put the full-length tier last, which fullTier relies on.
	 */
	private final List<Tier> tiers;
	/**
	 * Built lazily by silenceTemplate under the encoder's monitor and released by destroy.
	 */
	private PackedCollection silenceTemplateFeatures;

	/** A single tier: conform to the given shape and encode every time. */
	public ConformingAutoEncoderFeatureProvider(AutoEncoder encoder, Destroyable owned,
												String modelIdentifier, int channels, int samples) {
		super(encoder, modelIdentifier);
		this.owned = owned;
		this.channels = channels;
		this.margin = 0;
		// With one tier it is also the full tier, so computeFeatures never pads.
		this.tiers = List.of(new Tier(() -> encoder, samples));
	}

	/** Conform to the audio input shape of the model. */
	public ConformingAutoEncoderFeatureProvider(CompiledModelAutoEncoder encoder, Destroyable owned,
												String modelIdentifier) {
		// Reads the audio shape as (batch, channels, samples), taking the channel count from axis
		// 1 and the sample count from axis 2.
		this(encoder, owned, modelIdentifier,
				encoder.getAudioShape().length(1), encoder.getAudioShape().length(2));
	}

	/** Conform to the analysis tiers of the encoder, followed by its full length. */
	public ConformingAutoEncoderFeatureProvider(SharedStableAudio3Encoder encoder, Destroyable owned,
												String modelIdentifier) {
		super(encoder, modelIdentifier);
		this.owned = owned;
		this.channels = encoder.getChannels();
		this.margin = encoder.getAnalysisMargin();
		this.tiers = buildTiers(encoder);
	}

	private List<Tier> buildTiers(SharedStableAudio3Encoder encoder) {
		List<Tier> tiers = new ArrayList<>();
		for (int i = 0; i < encoder.getAnalysisTierCount(); i++) {
			// A per-iteration copy of the index, because the lambda can capture only an
			// effectively final local.
			int tier = i;
			// The supplier defers analysisEncoder(tier) until the tier first compiles its encode
			// evaluable.
			tiers.add(new Tier(() -> encoder.analysisEncoder(tier), encoder.getAnalysisAudioLength(i)));
		}
		tiers.add(new Tier(() -> encoder, encoder.getAudioLength()));
		return tiers;
	}

	@Override
	public PackedCollection computeFeatures(WaveData waveData) {
		// try-with-resources releases the lease even when encoding throws.
		try (Leasable.Hold hold = lease()) {
			Tier tier = selectTier(waveData.getFrameCount());
			PackedCollection features = tier.features(waveData);
			// Identity comparison against the last tier decides whether padding is needed.
			return tier == fullTier() ? features : atFullShape(features);
		}
	}

	/**
	 * Holds the encoder for the whole computation when it is {@link Leasable};
	 * otherwise the hold does nothing.
	 */
	private Leasable.Hold lease() {
		return getAutoEncoder() instanceof Leasable leasable ? leasable.lease() : () -> { };
	}

	/** The shortest tier that holds the audio plus the margin, or the full tier when none does. */
	private Tier selectTier(int frameCount) {
		for (Tier tier : tiers) {
			// The long cast keeps frameCount plus margin from overflowing int. Example: 1000
			// frames with margin 200 need 1200, so a 1024-sample tier is skipped and a 2048-sample
			// one is taken.
			if (frameCount + (long) margin <= tier.samples) {
				return tier;
			}
		}
		// Audio too long for every tier still goes to the full tier and is conformed to its
		// length.
		return fullTier();
	}

	private Tier fullTier() {
		return tiers.get(tiers.size() - 1);
	}

	/**
	 * Writes the tier's grid over the head of {@link #silenceTemplate()} so that the result
	 * has the full tier's shape.
	 */
	private PackedCollection atFullShape(PackedCollection tierFeatures) {
		PackedCollection template = silenceTemplate();
		int fullFrames = template.getShape().length(0);
		int latentDim = template.getShape().length(1);
		int tierFrames = tierFeatures.getShape().length(0);
		// Requires the tier grid to have the template's latent width and no more frames than it;
		// otherwise arraycopy throws. Example: a 64-frame grid over a 256-frame template replaces
		// the first 64 rows, and the other 192 stay silence.
		double[] out = template.toArray(0, fullFrames * latentDim);
		double[] head = tierFeatures.toArray(0, tierFrames * latentDim);
		tierFeatures.destroy();
		System.arraycopy(head, 0, out, 0, head.length);
		// A fresh collection is returned so the shared template is never written to.
		PackedCollection result = new PackedCollection(fullFrames, latentDim);
		result.set(0, out);
		return result;
	}

	/** The features of silence at the full tier, computed once and kept until {@link #destroy()}. */
	private PackedCollection silenceTemplate() {
		// Same monitor as Tier.features; Java monitors are reentrant, so the nested features call
		// does not deadlock.
		synchronized (getAutoEncoder()) {
			if (silenceTemplateFeatures == null) {
				// A one-element buffer that features conforms to the full tier's channels and
				// samples.
				WaveData silence = new WaveData(new PackedCollection(1),
						getAudioSampleRate());
				silenceTemplateFeatures = fullTier().features(silence);
			}
			return silenceTemplateFeatures;
		}
	}

	@Override
	public void destroy() {
		if (silenceTemplateFeatures != null) {
			silenceTemplateFeatures.destroy();
			silenceTemplateFeatures = null;
		}

		// Runs even when no template was built.
		Destroyable.destroy(owned);
	}

	/**
	 * Holds one encoder length and lazily compiled evaluables, reused across calls.
	 */
	private final class Tier {
		private final Supplier<AutoEncoder> encoderSource;
		private final int samples;
		private Evaluable<PackedCollection> encodeEvaluable;
		private Evaluable<PackedCollection> transposeEvaluable;

		private Tier(Supplier<AutoEncoder> encoderSource, int samples) {
			this.encoderSource = encoderSource;
			this.samples = samples;
		}

		private PackedCollection features(WaveData waveData) {
			// Reshaped to a batch of one, matching the input shape declared in encode.
			PackedCollection conformed = waveData.conform(ConformingAutoEncoderFeatureProvider.this.channels, samples)
					.reshape(1, ConformingAutoEncoderFeatureProvider.this.channels, samples);

			try {
				// Holding the encoder's monitor keeps the shared encoder and this tier's cached
				// evaluables to one caller at a time.
				synchronized (getAutoEncoder()) {
					PackedCollection latent = encode().evaluate(conformed);
					try {
						// The latent is read as (1, bins, frames); transposing gives (frames, bins),
						// the row-per-frame layout that atFullShape indexes.
						int bins = latent.getShape().length(1);
						int frames = latent.getShape().length(2);
						return transpose(bins, frames).evaluate(latent.reshape(bins, frames));
					} finally {
						latent.destroy();
					}
				}
			} finally {
				// The conformed copy is freed whether or not encoding succeeds.
				conformed.destroy();
			}
		}

		private Evaluable<PackedCollection> encode() {
			if (encodeEvaluable == null) {
				// Argument 0 of the compiled evaluable is the conformed audio passed to evaluate.
				Producer<PackedCollection> input = v(shape(1, channels, samples), 0);
				encodeEvaluable = encoderSource.get().encode(input).get();
			}

			return encodeEvaluable;
		}

		private Evaluable<PackedCollection> transpose(int bins, int frames) {
			if (transposeEvaluable == null) {
				// Compiled from the dimensions of the first call and reused afterwards.
				transposeEvaluable = c(v(shape(bins, frames), 0)).transpose().get();
			}

			return transposeEvaluable;
		}
	}
}
