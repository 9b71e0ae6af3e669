/*
 * Named model weights. A weights folder holds one or more weight files, named "weights" or
 * "weights_<anything>"; other files in the folder (a tokenizer's rank file, notes) are left alone.
 * Each weight file is a sequence of entries, read until the file ends, each entry being: the name
 * (modified UTF-8 with a two-byte length, as DataOutputStream.writeUTF writes it), the number of
 * dimensions and each dimension (four-byte big-endian integers), then the values as four-byte
 * big-endian floats in row-major order. write() produces that format. Names are dotted paths,
 * such as "text.blocks.0.mlp.w3.weight"; group(prefix) views the entries under a prefix, and its
 * members are the distinct next path segments, in numeric order where they are numbers. A
 * dictionary can also be read from a list of assets, each asset's file being one weight file.
 */
package org.galbenia.ml;

import io.galbenia.collect.TraversalPolicy;
import io.galbenia.lifecycle.Destroyable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.Asset;

/**
 * A map from weight names to collections.
 */
public class StateDictionary implements Destroyable {
	private final Map<String, PackedCollection> entries;

	/**
	 * Reads every weight file of a folder.
	 *
	 * @param directory the folder
	 * @throws IOException if the folder holds no weight file or a file cannot be read
	 */
	public StateDictionary(String directory) throws IOException {
		this(read(Path.of(directory)));
	}

	/**
	 * Reads the file of every asset, in list order, each being one weight file. An asset that is
	 * not on disk is fetched as {@link Asset#getFile()} does.
	 *
	 * @param assets the weight files
	 * @throws IOException if the list is empty, a file cannot be read, or a name appears twice
	 */
	public StateDictionary(List<Asset> assets) throws IOException {
		this(read(assets));
	}

	/**
	 * Wraps weights already in memory; the dictionary takes ownership of them.
	 */
	public StateDictionary(Map<String, PackedCollection> entries) {
		this.entries = new LinkedHashMap<>(entries);
	}

	/** The weight of the given name, or null when there is none. */
	public PackedCollection get(String key) {
		return entries.get(key);
	}

	/**
	 * The weight of the given name.
	 *
	 * @throws IllegalArgumentException if there is none
	 */
	public PackedCollection require(String key) {
		PackedCollection value = entries.get(key);
		if (value == null) throw new IllegalArgumentException("No weight named " + key);
		return value;
	}

	/** Whether there is a weight of the given name. */
	public boolean containsKey(String key) { return entries.containsKey(key); }

	/** The names of the weights, in the order they were read. */
	public Set<String> keySet() { return Collections.unmodifiableSet(entries.keySet()); }

	/** The weights whose names begin with {@code prefix + "."}. */
	public Group group(String prefix) {
		return new Group(prefix);
	}

	/** Releases every weight. */
	@Override
	public void destroy() {
		entries.values().forEach(PackedCollection::destroy);
		entries.clear();
	}

	/**
	 * The weights under one name prefix.
	 */
	public class Group {
		private final String prefix;

		private Group(String prefix) {
			this.prefix = prefix;
		}

		/** The prefix, without the trailing dot. */
		public String getPrefix() { return prefix; }

		/** The weight at {@code prefix + "." + key}, which must exist. */
		public PackedCollection require(String key) {
			return StateDictionary.this.require(prefix + "." + key);
		}

		/**
		 * The groups one segment below this one, in numeric order when their names are numbers
		 * and in order of first appearance otherwise.
		 */
		public List<Group> members() {
			Set<String> names = new LinkedHashSet<>();
			String start = prefix + ".";
			for (String key : entries.keySet()) {
				if (!key.startsWith(start)) continue;
				String rest = key.substring(start.length());
				int dot = rest.indexOf('.');
				names.add(dot < 0 ? rest : rest.substring(0, dot));
			}

			Stream<String> ordered = names.stream().allMatch(n -> n.matches("\\d+"))
					? names.stream().sorted(Comparator.comparingInt(Integer::parseInt))
					: names.stream();
			return ordered.map(n -> new Group(start + n)).collect(Collectors.toList());
		}
	}

	/**
	 * Writes weights to a file in the format this class reads.
	 */
	public static void write(Path file, Map<String, PackedCollection> weights) throws IOException {
		try (OutputStream o = Files.newOutputStream(file);
			 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(o))) {
			for (Map.Entry<String, PackedCollection> e : weights.entrySet()) {
				TraversalPolicy shape = e.getValue().getShape();
				out.writeUTF(e.getKey());
				out.writeInt(shape.getDimensions());
				for (int d = 0; d < shape.getDimensions(); d++) out.writeInt(shape.length(d));
				for (double v : e.getValue().toArray()) out.writeFloat((float) v);
			}
		}
	}

	private static Map<String, PackedCollection> read(Path directory) throws IOException {
		List<Path> files = new ArrayList<>();
		try (Stream<Path> list = Files.list(directory)) {
			list.filter(Files::isRegularFile)
					.filter(p -> {
						String name = p.getFileName().toString();
						return name.equals("weights") || name.startsWith("weights_");
					})
					.sorted()
					.forEach(files::add);
		}

		if (files.isEmpty()) throw new IOException("No weight file (weights or weights_*) in " + directory);

		Map<String, PackedCollection> entries = new LinkedHashMap<>();
		try {
			for (Path file : files) readFile(file, entries, directory.toString());
		} catch (IOException | RuntimeException e) {
			entries.values().forEach(PackedCollection::destroy);
			throw e;
		}
		return entries;
	}

	private static Map<String, PackedCollection> read(List<Asset> assets) throws IOException {
		if (assets == null || assets.isEmpty()) throw new IOException("No weight asset given");

		Map<String, PackedCollection> entries = new LinkedHashMap<>();
		try {
			for (Asset asset : assets) {
				readFile(asset.getFile().toPath(), entries, "asset " + asset.getName());
			}
		} catch (IOException | RuntimeException e) {
			entries.values().forEach(PackedCollection::destroy);
			throw e;
		}

		return entries;
	}

	/**
	 * Adds every entry of one weight file to the map.
	 *
	 * @param source what the file belongs to, for messages
	 */
	private static void readFile(Path file, Map<String, PackedCollection> entries, String source) throws IOException {
		try (InputStream i = Files.newInputStream(file);
			 DataInputStream in = new DataInputStream(new BufferedInputStream(i))) {
			while (true) {
				String name;
				try {
					name = in.readUTF();
				} catch (EOFException end) {
					break;
				}

				int rank = in.readInt();
				if (rank < 0 || rank > 16) throw new IOException("Weight " + name + " in " + file + " has rank " + rank);
				int[] dims = new int[rank];
				for (int d = 0; d < rank; d++) {
					dims[d] = in.readInt();
					if (dims[d] < 0) throw new IOException("Weight " + name + " in " + file + " has a negative dimension");
				}

				PackedCollection value = new PackedCollection(new TraversalPolicy(dims));
				double[] data = new double[value.getMemLength()];
				for (int k = 0; k < data.length; k++) data[k] = in.readFloat();
				if (data.length > 0) value.setMem(0, data);
				PackedCollection previous = entries.put(name, value);
				if (previous != null) {
					previous.destroy();
					throw new IOException("Weight " + name + " appears twice in " + source);
				}
			}
		} catch (EOFException cut) {
			throw new IOException("Weight file " + file + " ends inside an entry", cut);
		}
	}
}
