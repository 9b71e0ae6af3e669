/*
 * A block with a name and the weights it holds, as made by LayerFeatures.layer.
 */
package org.galbenia.layers;

import java.util.List;

import org.galbenia.collect.PackedCollection;
import org.galbenia.model.Block;

/**
 * A named {@link Block} that may hold weights.
 */
public interface CellularLayer extends Block {
	/** The name of the layer. */
	String getName();

	/** The weights the layer holds, empty when it holds none. */
	List<PackedCollection> getWeights();
}
