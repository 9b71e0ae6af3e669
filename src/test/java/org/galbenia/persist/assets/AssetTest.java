/*
 * Tests of assets fetched from their URL (a local file URL the test makes): a group described by a
 * provider downloads its asset into the local assets folder on first use, a download whose digest
 * does not match leaves nothing behind, and a combined provider answers from the first provider
 * that knows the group.
 */
package org.galbenia.persist.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssetTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String previous;
	private File source;

	@Before
	public void setUp() throws Exception {
		previous = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", folder.newFolder("local").getPath());
		source = folder.newFile("served.bin");
		Files.writeString(source.toPath(), "model weights");
	}

	@After
	public void tearDown() {
		if (previous == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previous);
	}

	/** A provider describing one group of one asset served from the test's file. */
	private AssetInfoProvider provider(String md5) {
		AssetInfo info = new AssetInfo();
		info.setName("weights");
		info.setUrl(source.toURI().toString());
		info.setSize(13);
		info.setMd5(md5);

		AssetGroupInfo group = new AssetGroupInfo();
		group.setName("model");
		group.setAssets(Map.of("weights", info));
		return new AssetInfoProvider() {
			@Override
			public AssetGroupInfo getAssetGroupInfo(String name) {
				return "model".equals(name) ? group : null;
			}
		};
	}

	@Test
	public void downloadsOnFirstUse() throws Exception {
		// The MD5 digest of the 13 bytes "model weights".
		AssetGroup group = provider("45a763c93a458e749ea13623eb28df88").getAssetGroup("model").orElseThrow();
		assertFalse(group.isLoaded());
		assertEquals(13, group.getTotalSize());

		String path = group.getAssetPath("weights");
		assertEquals(Asset.getAssetsDirectory("model").resolve("weights").toString(), path);
		assertEquals("model weights", Files.readString(new File(path).toPath()));
		assertTrue(group.isLoaded());
	}

	@Test
	public void rejectsADownloadThatDoesNotMatch() {
		AssetGroup group = provider("00000000000000000000000000000000").getAssetGroup("model").orElseThrow();
		assertThrows(UncheckedIOException.class, () -> group.getAllAssets().get(0).getFile());

		File[] left = Asset.getAssetsDirectory("model").toFile().listFiles();
		assertEquals(0, left == null ? 0 : left.length);
		assertFalse(group.isLoaded());
	}

	@Test
	public void combinedProviderAsksInOrder() {
		CombinedAssetInfoProvider combined = new CombinedAssetInfoProvider();
		combined.addProvider(new ExplicitAssetProvider("bundled", List.of(new Asset(source))));
		combined.addProvider(provider(null));

		assertEquals(List.of("served.bin"), combined.getAssetGroup("bundled").orElseThrow()
				.assets().map(Asset::getName).toList());
		assertEquals("model", combined.getAssetGroup("model").orElseThrow().getName());
		assertTrue(combined.getAssetGroup("other").isEmpty());
	}
}
