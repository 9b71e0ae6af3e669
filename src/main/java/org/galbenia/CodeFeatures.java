/*
 * The features that computation code draws on, gathered in one interface.
 */
package org.galbenia;

import org.galbenia.algebra.MatrixFeatures;
import org.galbenia.algebra.VectorFeatures;
import org.galbenia.collect.CollectionFeatures;

/**
 * Collection, vector and matrix operations together.
 */
public interface CodeFeatures extends CollectionFeatures, VectorFeatures, MatrixFeatures {
}
