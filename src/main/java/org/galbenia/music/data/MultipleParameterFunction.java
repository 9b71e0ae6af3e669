/*
 * A list of ParameterFunctions evaluated together, one value per function. Layered envelopes
 * keep one of these per volume point, with one function for each layer.
 */
package org.galbenia.music.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Several parameter functions, evaluated at one parameter set.
 */
public class MultipleParameterFunction {
	private List<ParameterFunction> functions;

	/** An empty list of functions. */
	public MultipleParameterFunction() {
		this.functions = new ArrayList<>();
	}

	/** A list of {@code count} functions drawn at random. */
	public static MultipleParameterFunction random(int count, Random random) {
		MultipleParameterFunction f = new MultipleParameterFunction();
		for (int i = 0; i < count; i++) f.functions.add(ParameterFunction.random(random));
		return f;
	}

	/** The functions. */
	public List<ParameterFunction> getFunctions() { return functions; }

	/** Sets the functions. */
	public void setFunctions(List<ParameterFunction> functions) { this.functions = functions; }

	/**
	 * The value of each function at a parameter set.
	 *
	 * @param params the parameter set
	 * @return one value per function, each in [0, 1)
	 */
	public double[] apply(ParameterSet params) {
		return functions.stream().mapToDouble(f -> f.apply(params)).toArray();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MultipleParameterFunction
				&& Objects.equals(((MultipleParameterFunction) o).functions, functions);
	}

	@Override
	public int hashCode() { return Objects.hashCode(functions); }
}
