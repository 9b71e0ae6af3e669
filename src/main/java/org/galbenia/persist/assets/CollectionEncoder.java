/*
 * Converts a PackedCollection to and from its stored form, Audio.CollectionData: the dimensions
 * of its shape and its values in memory order.
 */
package org.galbenia.persist.assets;

import java.util.Arrays;

import org.galbenia.audio.api.Audio;
import org.galbenia.collect.PackedCollection;

/**
 * Stores collections as protobuf messages.
 */
public final class CollectionEncoder {
	private CollectionEncoder() { }

	/** The stored form of a collection: its shape and every value. */
	public static Audio.CollectionData encode(PackedCollection collection) {
		Audio.CollectionData.Builder data = Audio.CollectionData.newBuilder();
		for (int d : collection.getShape().extent()) data.addDims(d);
		for (double v : collection.toArray()) data.addData(v);
		return data.build();
	}

	/**
	 * A new collection holding the stored values.
	 *
	 * @param data   the stored form
	 * @param shaped true to give the collection its stored shape; false for a flat collection
	 *               of the values
	 * @throws IllegalArgumentException when the stored shape does not hold the stored values
	 */
	public static PackedCollection decode(Audio.CollectionData data, boolean shaped) {
		int[] dims = data.getDimsList().stream().mapToInt(Integer::intValue).toArray();
		long size = dims.length == 0 ? 0 : Arrays.stream(dims).asLongStream().reduce(1, (a, b) -> a * b);

		if (dims.length == 0 || !shaped) {
			if (dims.length > 0 && size != data.getDataCount()) {
				throw new IllegalArgumentException("Shape " + Arrays.toString(dims)
						+ " does not hold " + data.getDataCount() + " values");
			}
			dims = new int[] { data.getDataCount() };
		} else if (size != data.getDataCount()) {
			throw new IllegalArgumentException("Shape " + Arrays.toString(dims)
					+ " does not hold " + data.getDataCount() + " values");
		}

		PackedCollection collection = new PackedCollection(dims);
		double[] values = new double[data.getDataCount()];
		for (int i = 0; i < values.length; i++) values[i] = data.getData(i);
		collection.setMem(0, values);
		return collection;
	}
}
