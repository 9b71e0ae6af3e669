/*
 * Layer factories that route a value through several paths; the shared layer factories come from
 * LayerFeatures.
 */
package org.galbenia.layers;

/**
 * Routing layer features.
 */
public interface LayerRoutingFeatures extends LayerFeatures {
}
