/*
 * Tests of reading named weights from a list of assets: each asset's file is one weight file,
 * read in list order; a name given by two assets, or an empty list, is an error.
 */
package org.galbenia.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.Asset;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link StateDictionary#StateDictionary(List)}.
 */
public class StateDictionaryAssetTest {
	/**
	 * A fresh folder is made for each test and removed afterwards, so file names can repeat across
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes one weight file holding a single 1-D collection of the values under the given name,
	 * and returns it for an Asset to wrap.
	 */
	private File weights(String file, String name, double... values) throws IOException {
		File f = folder.newFile(file);
		PackedCollection c = new PackedCollection(values.length);
		c.setMem(0, values);
		StateDictionary.write(f.toPath(), Map.of(name, c));
		return f;
	}

	@Test
	public void readsTheFileOfEveryAsset() throws IOException {
		Asset encoder = new Asset(weights("encoder.bin", "encoder.w", 1.5, -2));
		Asset decoder = new Asset(weights("decoder.bin", "decoder.w", 0.25));

		StateDictionary d = new StateDictionary(List.of(encoder, decoder));
		// The names must follow the order of the asset list: the encoder's file is read first.
		assertEquals(List.of("encoder.w", "decoder.w"), List.copyOf(d.keySet()));
		// A delta of 0 requires the values to read back exactly.
		assertArrayEquals(new double[] { 1.5, -2 }, d.require("encoder.w").toArray(), 0);
		assertArrayEquals(new double[] { 0.25 }, d.require("decoder.w").toArray(), 0);
	}

	@Test
	public void refusesRepeatedNamesAndEmptyLists() throws IOException {
		// Both files define "w" with different values.
		Asset a = new Asset(weights("a.bin", "w", 1));
		Asset b = new Asset(weights("b.bin", "w", 2));

		try {
			new StateDictionary(List.of(a, b));
			fail("A name in two assets was accepted");
		} catch (IOException e) {
			// Passing the message as the assertion text shows the actual message if the check
			// fails.
			assertTrue(e.getMessage(), e.getMessage().contains("appears twice"));
		}

		try {
			// The explicit type makes the empty list a List<Asset>; even with no files to read,
			// the result is an IOException.
			new StateDictionary(List.<Asset>of());
			fail("An empty list was accepted");
		} catch (IOException expected) {
		}
	}
}
