/*
 * A scale: an ordered, fixed list of keys, lowest first. valueAt gives the key at a step of the
 * scale and length the number of steps, so a one-octave major scale on C3 has length 7 and
 * valueAt(2) is E3.
 */
package org.galbenia.audio.tone;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An ordered list of keys.
 *
 * @param <T> the key type
 */
public class Scale<T extends KeyPosition<T>> {
	private final List<T> keys;

	/**
	 * A scale of the given keys, in the given order.
	 *
	 * @param keys the keys; none may be null
	 * @throws NullPointerException when the list or one of its keys is null
	 */
	public Scale(List<T> keys) {
		this.keys = List.copyOf(keys);
	}

	/**
	 * The key at the given step.
	 *
	 * @param index the step, from 0 to {@link #length()} - 1
	 * @return the key
	 * @throws IndexOutOfBoundsException when the step is outside the scale
	 */
	public T valueAt(int index) {
		return keys.get(index);
	}

	/**
	 * The number of keys in the scale.
	 *
	 * @return the number of keys
	 */
	public int length() {
		return keys.size();
	}

	/** The keys, separated by spaces, e.g. "C3 D3 E3". */
	@Override
	public String toString() {
		return keys.stream().map(String::valueOf).collect(Collectors.joining(" "));
	}
}
