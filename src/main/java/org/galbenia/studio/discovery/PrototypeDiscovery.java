/*
 * Finds the communities of similar sounds in an audio library and a representative (prototype) of
 * each. Every sound that has an embedding (the mean-pooled features of the library's model, or its
 * mean spectrum) is compared with every other by cosine similarity; each sound is joined to its
 * nearest neighbours whose similarity reaches a floor, and communities are found on that graph by
 * label propagation (deterministic: sounds in identifier order, ties to the smallest label). The
 * prototype of a community is the member with the highest mean similarity to the other members;
 * that mean is its centrality. Communities are returned largest first. buildIndex turns the result
 * into the PrototypeIndexData the library stores.
 */
package org.galbenia.studio.discovery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.audio.similarity.PrototypeIndexData;

/**
 * Discovery of prototype sounds: one representative for each community of similar sounds.
 */
public final class PrototypeDiscovery {
	/** The number of nearest neighbours each sound is joined to. */
	public static final int NEIGHBOURS = 8;

	/** The least cosine similarity for two sounds to be joined. */
	public static final double MIN_SIMILARITY = 0.8;

	/** The most rounds of label propagation. */
	private static final int MAX_ROUNDS = 50;

	private PrototypeDiscovery() { }

	/**
	 * One community of similar sounds and its prototype.
	 *
	 * @param identifier        the prototype's identifier
	 * @param communitySize     the number of sounds in the community
	 * @param centrality        the prototype's mean similarity to the other members (0 when alone)
	 * @param memberIdentifiers the identifiers of every member, prototype first
	 */
	public record PrototypeResult(String identifier, int communitySize, double centrality,
								  List<String> memberIdentifiers) {
		/** The members are copied. */
		public PrototypeResult {
			memberIdentifiers = List.copyOf(memberIdentifiers);
		}
	}

	/**
	 * Thrown when the library holds nothing to discover prototypes in.
	 */
	public static class PrototypeDiscoveryException extends Exception {
		/** An exception with the given message. */
		public PrototypeDiscoveryException(String message) {
			super(message);
		}
	}

	/**
	 * The communities of similar sounds in the library, largest first.
	 *
	 * @param library        the library whose sounds are grouped
	 * @param maxPrototypes  the most communities returned
	 * @param progress       receives status messages as discovery goes on; may be null
	 * @throws PrototypeDiscoveryException when no sound of the library can be compared
	 */
	public static List<PrototypeResult> discoverPrototypes(AudioLibrary library, int maxPrototypes,
														   Consumer<String> progress)
			throws PrototypeDiscoveryException {
		Consumer<String> status = progress == null ? m -> { } : progress;
		WaveDetailsFactory factory = library.getWaveDetailsFactory();

		// Embeddings by identifier, in identifier order; only the most common length compares.
		Map<String, double[]> all = new TreeMap<>();
		library.allDetails().forEach(d -> {
			double[] e = factory.embedding(d);
			if (e != null && e.length > 0) all.put(d.getIdentifier(), e);
		});

		Map<Integer, Integer> lengths = new HashMap<>();
		all.values().forEach(e -> lengths.merge(e.length, 1, Integer::sum));
		int length = lengths.entrySet().stream()
				.max(Map.Entry.<Integer, Integer>comparingByValue()
						.thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder())))
				.map(Map.Entry::getKey)
				.orElseThrow(() -> new PrototypeDiscoveryException("No analysed sounds to compare"));

		List<String> ids = new ArrayList<>();
		List<double[]> vectors = new ArrayList<>();
		all.forEach((id, e) -> {
			if (e.length == length) {
				ids.add(id);
				vectors.add(e);
			}
		});

		int n = ids.size();
		status.accept("Comparing " + n + " sounds...");
		// Similarities are computed when needed rather than kept for every pair, so memory grows
		// with the number of sounds and not with its square.
		Similarity similarity = (i, j) -> i == j ? 1.0 : WaveDetailsFactory.cosine(vectors.get(i), vectors.get(j));
		List<Map<Integer, Double>> edges = neighbourGraph(n, similarity);

		status.accept("Finding communities...");
		int[] labels = communities(edges);

		Map<Integer, List<Integer>> groups = new TreeMap<>();
		for (int i = 0; i < n; i++) groups.computeIfAbsent(labels[i], k -> new ArrayList<>()).add(i);

		List<PrototypeResult> results = new ArrayList<>();
		for (List<Integer> members : groups.values()) {
			results.add(prototype(members, ids, similarity));
		}

		results.sort(Comparator.comparingInt(PrototypeResult::communitySize).reversed()
				.thenComparing(Comparator.comparingDouble(PrototypeResult::centrality).reversed())
				.thenComparing(PrototypeResult::identifier));
		return results.size() > maxPrototypes ? new ArrayList<>(results.subList(0, Math.max(0, maxPrototypes))) : results;
	}

	/**
	 * The index of the given results, computed now.
	 *
	 * @param modelIdentifier the feature model the similarities came from
	 * @param librarySize     the number of sounds in the library
	 */
	public static PrototypeIndexData buildIndex(List<PrototypeResult> results, String modelIdentifier,
												int librarySize) {
		return new PrototypeIndexData(modelIdentifier, librarySize, results.stream()
				.map(r -> new PrototypeIndexData.Community(r.identifier(), r.centrality(), r.memberIdentifiers()))
				.toList());
	}

	/** The similarity of two sounds, by their index. */
	@FunctionalInterface
	private interface Similarity {
		double of(int i, int j);
	}

	/**
	 * Each sound joined to its nearest neighbours at or above the similarity floor; the graph is
	 * undirected, an edge weighing the similarity of its two sounds.
	 */
	private static List<Map<Integer, Double>> neighbourGraph(int n, Similarity similarity) {
		List<Map<Integer, Double>> edges = new ArrayList<>();
		for (int i = 0; i < n; i++) edges.add(new HashMap<>());

		double[] row = new double[n];
		for (int i = 0; i < n; i++) {
			List<Integer> nearest = new ArrayList<>();
			for (int j = 0; j < n; j++) {
				row[j] = similarity.of(i, j);
				if (j != i && row[j] >= MIN_SIMILARITY) nearest.add(j);
			}
			nearest.sort(Comparator.<Integer>comparingDouble(j -> -row[j]).thenComparing(j -> j));
			for (int j : nearest.subList(0, Math.min(NEIGHBOURS, nearest.size()))) {
				edges.get(i).put(j, row[j]);
				edges.get(j).put(i, row[j]);
			}
		}

		return edges;
	}

	/** The community label of each sound, by label propagation on the graph. */
	private static int[] communities(List<Map<Integer, Double>> edges) {
		int n = edges.size();
		int[] labels = new int[n];
		for (int i = 0; i < n; i++) labels[i] = i;

		for (int round = 0; round < MAX_ROUNDS; round++) {
			boolean changed = false;
			for (int i = 0; i < n; i++) {
				if (edges.get(i).isEmpty()) continue;

				Map<Integer, Double> weight = new TreeMap<>();
				edges.get(i).forEach((j, w) -> weight.merge(labels[j], w, Double::sum));

				int best = labels[i];
				double bestWeight = weight.getOrDefault(best, 0.0);
				for (Map.Entry<Integer, Double> e : weight.entrySet()) {
					// Strictly heavier labels win; among equal ones the smallest label.
					if (e.getValue() > bestWeight + 1e-12
							|| (Math.abs(e.getValue() - bestWeight) <= 1e-12 && e.getKey() < best)) {
						best = e.getKey();
						bestWeight = e.getValue();
					}
				}

				if (best != labels[i]) {
					labels[i] = best;
					changed = true;
				}
			}

			if (!changed) break;
		}

		return labels;
	}

	/** The prototype of one community: the member most similar on average to the others. */
	private static PrototypeResult prototype(List<Integer> members, List<String> ids, Similarity similarity) {
		int best = members.get(0);
		double bestCentrality = -Double.MAX_VALUE;
		for (int i : members) {
			double sum = 0;
			for (int j : members) if (j != i) sum += similarity.of(i, j);
			double centrality = members.size() > 1 ? sum / (members.size() - 1) : 0.0;
			if (centrality > bestCentrality) {
				best = i;
				bestCentrality = centrality;
			}
		}

		List<String> memberIds = new ArrayList<>();
		memberIds.add(ids.get(best));
		for (int i : members) if (i != best) memberIds.add(ids.get(i));
		return new PrototypeResult(ids.get(best), members.size(), bestCentrality, memberIds);
	}
}
