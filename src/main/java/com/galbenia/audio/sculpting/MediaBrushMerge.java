package com.galbenia.audio.sculpting;

import io.galbenia.relation.Producer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galbenia.CodeFeatures;
import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.ml.AudioComposer;

/**
 * Merges a model's conditions for a sampling pass: every condition acts at once, each
 * weighted by a contribution. Contributions not explicitly set default to full weight.
 */
public class MediaBrushMerge implements CodeFeatures {

    /** Contribution assumed for a condition that has never been adjusted. */
    public static final double DEFAULT_CONTRIBUTION = 1.0;

    /** A condition that can be rebalanced: its identifier and its features. */
    public record Source(String identifier, PackedCollection features) {}

    /**
     * Insertion order is kept, and every access locks this map, because sliders and sampling
     * passes may call in from different threads.
     */
    private final Map<String, Double> contributions = new LinkedHashMap<>();

    /**
     * Set how strongly a condition acts. Negative contributions are clamped to {@code 0}.
     *
     * @param identifier   The condition's identifier.
     * @param contribution Its weight in the merge; {@code 0} silences it.
     */
    public void setContribution(String identifier, double contribution) {
        synchronized (contributions) {
            // Negative values are stored as 0, so a stored weight is never below zero.
            contributions.put(identifier, Math.max(0, contribution));
        }
    }

    /** The weight a condition acts with, defaulting to full when it has never been adjusted. */
    public double getContribution(String identifier) {
        synchronized (contributions) {
            return contributions.getOrDefault(identifier, DEFAULT_CONTRIBUTION);
        }
    }

    /** {@code true} when the condition's weight has been explicitly set. */
    public boolean hasContribution(String identifier) {
        synchronized (contributions) {
            return contributions.containsKey(identifier);
        }
    }

    /** {@code true} when no contribution is set, so every condition acts at full. */
    public boolean isEmpty() {
        synchronized (contributions) {
            return contributions.isEmpty();
        }
    }

    /** Forget a condition, returning it to the full default weight. */
    public void remove(String identifier) {
        synchronized (contributions) {
            contributions.remove(identifier);
        }
    }

    /** Forget every setting, returning all conditions to full weight. */
    public void clear() {
        synchronized (contributions) {
            contributions.clear();
        }
    }

    /**
     * Forget the weights of conditions that are no longer present.
     *
     * @param identifiers The conditions still present.
     */
    public void retainOnly(Collection<String> identifiers) {
        // Copied before locking so the caller's collection is not read while the lock is held.
        Set<String> keep = Set.copyOf(identifiers);
        synchronized (contributions) {
            contributions.keySet().retainAll(keep);
        }
    }

    /** The identifiers with an explicitly-set contribution. */
    public Set<String> identifiers() {
        synchronized (contributions) {
            // A snapshot, so callers can iterate without holding the lock.
            return Collections.unmodifiableSet(new LinkedHashSet<>(contributions.keySet()));
        }
    }

    /**
     * Equal weights across every embedding dimension, used when adding each source to the
     * composer.
     */
    protected Producer<PackedCollection> mergeWeightVector(AudioComposer composer) {
        int dim = composer.getEmbeddingDimension();
        double[] mergeWeights = new double[dim];
        // Each dimension weighs 1/dim: 4 dimensions give 0.25 each, summing to 1.
        Arrays.fill(mergeWeights, 1.0 / (double) dim);

        return cp(pack(mergeWeights));
    }

    /**
     * The interpolation position: a vector of ones, one per embedding dimension.
     */
    public PackedCollection position(AudioComposer composer) {
        double[] unitWeight = new double[composer.getEmbeddingDimension()];
        Arrays.fill(unitWeight, 1.0);
        return pack(unitWeight);
    }

    /**
     * Add the sources to the composer, each with its contribution, without producing a latent.
     *
     * @param composer The composer to install the sources on.
     * @param sources  The encoded conditions; all act together.
     */
    public void applyTo(AudioComposer composer, List<Source> sources) {
        // Weights are read under one lock, so a single pass sees one consistent set even if
        // sliders move meanwhile.
        double[] contributionVector = new double[sources.size()];
        synchronized (contributions) {
            for (int i = 0; i < sources.size(); i++) {
                // Unset identifiers fall back to full weight, matching getContribution.
                contributionVector[i] =
                        contributions.getOrDefault(sources.get(i).identifier(), DEFAULT_CONTRIBUTION);
            }
        }

        for (int i = 0; i < sources.size(); i++) {
            // getSource(i) assumes the composer had no earlier sources, so the i-th added source
            // is at index i.
            composer.addSource(cp(sources.get(i).features()), mergeWeightVector(composer));
            composer.getSource(i).setContribution(contributionVector[i]);
        }
    }

    /**
     * Apply the sources to the composer and return its interpolated latent at
     * {@link #position(AudioComposer)}.
     *
     * @param composer The composer whose condition space is sampled.
     * @param sources  The encoded conditions; all act together.
     * @return The interpolated latent.
     */
    public Producer<PackedCollection> conditioningLatent(AudioComposer composer,
                                                         List<Source> sources) {
        applyTo(composer, sources);
        // applyTo runs first; the latent is only defined once the sources are installed.
        return composer.getInterpolatedLatent(cp(position(composer)));
    }
}
