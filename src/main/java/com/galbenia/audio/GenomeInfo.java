package com.galbenia.audio;

import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;

/**
 * Implemented by types that can be given a {@link Genome} of
 * {@link PackedCollection} values.
 */
public interface GenomeInfo {
    /**
     * Sets the genome associated with this instance.
     */
    void setGenome(Genome<PackedCollection> genome);
}
