/*
 * Tests tagging the library with a small CLAP-2 model as Rings joins it: the test writes tiny
 * weights in the StateDictionary format, a byte-level tokenizer rank file and a two-tag
 * vocabulary into a resources folder; the arrangement is prepared with the bundled tagging-model
 * asset provider over that folder and the library is given the bundled vocabulary, as
 * RingsJavaFX does. Once the chosen folder is analysed, each sound long enough for the model
 * carries a score for each tag under the model and vocabulary version, and one too short for it
 * carries none.
 */
package com.galbenia.audio.pattern.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.audio.ui.LibraryFeatures;
import com.galbenia.audio.ui.LibraryUiFixture;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.TagModelVersion;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveTags;
import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.galbenia.ml.clap.Clap2Config;
import org.galbenia.persist.assets.CombinedAssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTaggingTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Rule public LibraryUiFixture fixture = new LibraryUiFixture(8000);

	@BeforeClass
	public static void startFx() { FxTestSupport.startFx(); }

	/**
	 * CLAP-2 weights of audio width 8 and text width 4 in one block each, embedding to 2, as the
	 * CLAP-2 tests make them: zero projections in the blocks, so each tower gives the direction
	 * of its pooled input embeddings.
	 */
	private static Map<String, PackedCollection> weights() {
		Map<String, PackedCollection> w = new LinkedHashMap<>();
		PackedCollection patch = new PackedCollection(8, 256);
		for (int i = 0; i < 256; i++) patch.setMem(i, 1.0 / 256);
		w.put("audio.patch_embed.weight", patch);
		w.put("audio.patch_embed.bias", new PackedCollection(8));
		w.get("audio.patch_embed.bias").setMem(1, 1.0);
		w.put("audio.register_token", new PackedCollection(8));
		block(w, "audio.blocks.0", 8, 4);
		w.put("audio.blocks.0.mlp.fc1.weight", new PackedCollection(8, 8));
		w.put("audio.blocks.0.mlp.fc2.weight", new PackedCollection(8, 4));
		w.put("audio.norm.weight", ones(8));
		PackedCollection audioProjection = new PackedCollection(2, 8);
		audioProjection.setMem(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		w.put("audio.projection.weight", audioProjection);
		w.put(Clap2Config.AUDIO_HEADS_KEY, new PackedCollection(2));

		PackedCollection embedding = new PackedCollection(Clap2Config.BOS_TOKEN + 1, 4);
		for (int token : new int[] { Clap2Config.BOS_TOKEN, Clap2Config.EOS_TOKEN }) embedding.setMem(token * 4, 1.0);
		embedding.setMem(Clap2Config.PAD_TOKEN * 4 + 2, 1.0);
		embedding.setMem('a' * 4 + 1, 1.0);
		embedding.setMem('b' * 4 + 3, 1.0);
		w.put("text.token_embedding.weight", embedding);
		block(w, "text.blocks.0", 4, 2);
		for (String m : List.of("w1", "w2", "w3")) w.put("text.blocks.0.mlp." + m + ".weight", new PackedCollection(4, 4));
		w.put("text.norm.weight", ones(4));
		PackedCollection textProjection = new PackedCollection(2, 4);
		textProjection.setMem(0, 1, 0, 0, 0, 0, 1, 0, 0);
		w.put("text.projection.weight", textProjection);
		w.put("logit_scale", new PackedCollection(1));
		return w;
	}

	private static PackedCollection ones(int n) {
		PackedCollection c = new PackedCollection(n);
		c.fill(1.0);
		return c;
	}

	private static void block(Map<String, PackedCollection> w, String prefix, int width, int headDim) {
		w.put(prefix + ".norm1.weight", ones(width));
		w.put(prefix + ".norm2.weight", ones(width));
		for (String p : List.of("q", "k", "v", "out")) w.put(prefix + ".attn." + p + ".weight", new PackedCollection(width, width));
		w.put(prefix + ".attn.q_norm.weight", ones(headDim));
		w.put(prefix + ".attn.k_norm.weight", ones(headDim));
	}

	/** The resources folder: clap2/weights, clap2/r50k_base.tiktoken, tag-vocabulary/vocabulary.txt. */
	private File resources() throws Exception {
		File resources = folder.newFolder("resources");
		Path clap = Files.createDirectories(resources.toPath().resolve("clap2"));
		StateDictionary.write(clap.resolve("weights"), weights());
		StringBuilder ranks = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			ranks.append(Base64.getEncoder().encodeToString(new byte[] { (byte) i })).append(' ').append(i).append('\n');
		}
		Files.writeString(clap.resolve("r50k_base.tiktoken"), ranks, StandardCharsets.US_ASCII);
		Path vocabulary = Files.createDirectories(resources.toPath().resolve("tag-vocabulary"));
		Files.writeString(vocabulary.resolve("vocabulary.txt"), "v7\nlow=a\nhigh=b\n");
		return resources;
	}

	@Test
	public void analysedSoundsAreTaggedWithTheVocabulary() throws Exception {
		File resources = resources();
		File root = folder.newFolder("samples");
		File kick = LibraryUiFixture.tone(root, "kick.wav", 60, 8000, 4000);
		// The model needs 1024 samples at 32 kHz, 256 frames at 8 kHz.
		File click = LibraryUiFixture.tone(root, "click.wav", 1000, 8000, 200);

		LibraryFeatures bundled = new LibraryFeatures() { };
		CombinedAssetInfoProvider assets = new CombinedAssetInfoProvider();
		assets.addProvider(bundled.getBundledTaggingModel(resources.getPath()));
		LibraryController library = ((ArrangementController) LibraryUiFixture.arrangement(
				new AudioScene<>(null, 120.0, 2, 0, 8000), assets).getController()).getLibrary();
		FxTestSupport.onFx(() -> {
			library.setTagVocabulary(bundled.getBundledTagVocabulary(resources.getPath()).orElseThrow());
			return null;
		});
		TagModelVersion version = library.getCurrentTagVersion();
		assertEquals(new TagModelVersion("clap2-small", "v7"), version);

		library.setLibraryRoot(root);
		FxTestSupport.await(() -> library.getLibrary().getLibrary() != null
				&& library.getLibrary().getLibrary().getPendingJobs() == 0 && details(library, kick) != null
				&& details(library, click) != null);

		WaveTags tags = details(library, kick).getTags(version);
		assertEquals(List.of("low", "high"), List.copyOf(tags.getTags().keySet()));
		assertTrue(tags.getTags().values().stream().allMatch(s -> Math.abs(s) <= 1.0));
		assertNull(details(library, click).getTags(version));
	}

	private static WaveDetails details(LibraryController library, File file) {
		return library.getLibrary().getLibrary().get(new FileWaveDataProvider(file.getPath()).getIdentifier());
	}
}
