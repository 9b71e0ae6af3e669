/*
 * Tests of reading named weights from a folder: every weight file is read and other files are
 * left alone, groups list their members in numeric order, and damaged or missing files are
 * reported.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.galbenia.collect.PackedCollection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link StateDictionary}.
 */
public class StateDictionaryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a collection of the given dimensions and fills it from index 0 with the values.
	 */
	private static PackedCollection of(int[] dims, double... values) {
		PackedCollection c = new PackedCollection(dims);
		c.setMem(0, values);
		return c;
	}

	@Test
	public void readsEveryWeightFileOfAFolder() throws IOException {
		Path dir = folder.newFolder().toPath();
		Map<String, PackedCollection> first = new LinkedHashMap<>();
		// "blocks.10" is inserted before "blocks.2", so neither insertion order nor string order
		// yields the numeric order checked below.
		first.put("blocks.10.w", of(new int[] { 2, 2 }, 1, 2, 3, 4.5));
		first.put("blocks.2.w", of(new int[] { 1 }, 7));
		StateDictionary.write(dir.resolve("weights_a"), first);
		// The weights are split across two files, and both must be read into one dictionary.
		StateDictionary.write(dir.resolve("weights_b"), Map.of("blocks.0.w", of(new int[] { 1 }, -1)));
		// A non-weight file in the folder must be skipped rather than make the read fail.
		Files.writeString(dir.resolve("r50k_base.tiktoken"), "not weights");

		StateDictionary weights = new StateDictionary(dir.toString());
		// The [2, 2] shape must survive the write and the read, not only the four values.
		assertArrayEquals(new int[] { 2, 2 }, weights.require("blocks.10.w").getShape().extent());
		assertArrayEquals(new double[] { 1, 2, 3, 4.5 }, weights.require("blocks.10.w").toArray(), 0);
		// Member prefixes must sort by number (0, 2, 10); string sorting would give 0, 10, 2.
		assertEquals(List.of("blocks.0", "blocks.2", "blocks.10"), weights.group("blocks").members().stream()
				.map(StateDictionary.Group::getPrefix).collect(Collectors.toList()));
		// No weight "blocks.1.w" was written, so require throws instead of returning null.
		assertThrows(IllegalArgumentException.class, () -> weights.require("blocks.1.w"));
	}

	@Test
	public void reportsMissingAndDamagedFiles() throws IOException {
		Path empty = folder.newFolder().toPath();
		// A folder with no weight files at all is reported as an IOException.
		assertThrows(IOException.class, () -> new StateDictionary(empty.toString()));

		Path dir = folder.newFolder().toPath();
		Path file = dir.resolve("weights");
		StateDictionary.write(file, Map.of("w", of(new int[] { 3 }, 1, 2, 3)));
		byte[] bytes = Files.readAllBytes(file);
		// Cutting the last two bytes leaves a damaged file, which must raise an IOException rather
		// than yield partial data.
		Files.write(file, java.util.Arrays.copyOf(bytes, bytes.length - 2));
		assertThrows(IOException.class, () -> new StateDictionary(dir.toString()));
	}
}
