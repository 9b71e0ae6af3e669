/*
 * The generation loop of an autoregressive model: each step loads the current token at the
 * current position, runs the model, and picks the next token - the prompt's next token while the
 * prompt lasts, then a token sampled from the model's logits. Sampling with temperature 0 takes
 * the most likely token; otherwise the logits are divided by the temperature, turned into
 * probabilities, cut to the smallest set of most likely tokens whose probabilities reach topP,
 * and one token is drawn from that set.
 */
package org.galbenia.ml;

import io.galbenia.lifecycle.Destroyable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.galbenia.collect.PackedCollection;

/**
 * A model that generates a sequence one token at a time.
 *
 * @param <T> the type of the tokens
 */
public abstract class AutoregressiveModel<T> implements Destroyable {
	private final PackedCollection position;
	private final PackedCollection temperature;
	private double topP = 1.0;
	private int step;
	private List<T> prompt = List.of();
	private T current;

	/**
	 * @param position    holds the position being decoded, kept up to date by this class
	 * @param temperature holds the sampling temperature
	 */
	protected AutoregressiveModel(PackedCollection position, PackedCollection temperature) {
		this.position = position;
		this.temperature = temperature;
	}

	/** The number of steps taken since the last reset: the position decoded next. */
	public int getCurrentStep() { return step; }

	/** The collection holding the position. */
	public PackedCollection getPosition() { return position; }

	/** The sampling temperature; 0 picks the most likely token. */
	public double getTemperature() { return temperature.toDouble(0); }

	/** Sets the sampling temperature, which must not be negative. */
	public void setTemperature(double value) {
		if (value < 0) throw new IllegalArgumentException("Negative temperature " + value);
		temperature.set(0, value);
	}

	/** The probability mass that nucleus sampling keeps. */
	public double getTopP() { return topP; }

	/** Sets the probability mass nucleus sampling keeps, in (0, 1]. */
	public void setTopP(double topP) {
		if (topP <= 0 || topP > 1) throw new IllegalArgumentException("topP must lie in (0, 1], not " + topP);
		this.topP = topP;
	}

	/** Sets the prompt that the first steps feed and return. */
	public void setPrompt(List<T> prompt) {
		if (prompt.isEmpty()) throw new IllegalArgumentException("A prompt needs at least one token");
		this.prompt = new ArrayList<>(prompt);
		this.current = null;
	}

	/**
	 * Takes one step: feeds the current token and returns the token that follows it.
	 *
	 * @throws IllegalStateException if there is no prompt
	 */
	public T next() {
		T input = step < prompt.size() ? prompt.get(step) : current;
		if (input == null) throw new IllegalStateException("No prompt has been set");

		position.set(0, step);
		load(input);
		PackedCollection logits = forward();
		step++;

		current = step < prompt.size() ? prompt.get(step) : sample(logits);
		return current;
	}

	/** Takes steps until {@code count} tokens past the prompt have been generated, and returns them. */
	public List<T> generate(int count) {
		List<T> out = new ArrayList<>();
		while (step + 1 < prompt.size()) next();
		for (int i = 0; i < count; i++) out.add(next());
		return out;
	}

	/** Starts a new sequence: position 0, with the prompt fed again from its start. */
	public void reset() {
		step = 0;
		current = null;
		position.set(0, 0.0);
	}

	/** Releases nothing of its own; the buffers belong to the subclass. */
	@Override
	public void destroy() { }

	/** Writes the input for the given token. */
	protected abstract void load(T token);

	/** Runs the model on the loaded input and returns its logits. */
	protected abstract PackedCollection forward();

	/** Picks the next token from the logits. */
	protected abstract T sample(PackedCollection logits);

	/**
	 * Picks a token from the first {@code vocabSize} logits.
	 *
	 * @param temperature 0 for the most likely token, otherwise the softmax temperature
	 * @param topP        the probability mass to sample from
	 */
	public static int sampleToken(PackedCollection logits, int vocabSize, double temperature, double topP,
								  Random random) {
		double[] l = logits.toArray(0, vocabSize);
		if (temperature == 0) {
			int best = 0;
			for (int i = 1; i < vocabSize; i++) if (l[i] > l[best]) best = i;
			return best;
		}

		double max = Arrays.stream(l).max().orElse(0);
		double[] p = new double[vocabSize];
		double sum = 0;
		for (int i = 0; i < vocabSize; i++) sum += p[i] = Math.exp((l[i] - max) / temperature);

		Integer[] order = new Integer[vocabSize];
		for (int i = 0; i < vocabSize; i++) order[i] = i;
		Arrays.sort(order, Comparator.comparingDouble(i -> -p[i]));

		int kept = 0;
		double mass = 0;
		while (kept < vocabSize && (kept == 0 || mass / sum < topP)) mass += p[order[kept++]];

		double r = random.nextDouble() * mass;
		for (int k = 0; k < kept; k++) {
			r -= p[order[k]];
			if (r <= 0) return order[k];
		}

		return order[kept - 1];
	}
}
