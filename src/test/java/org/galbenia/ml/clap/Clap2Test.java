/*
 * Tests of CLAP-2 on tiny weights that the test writes to a folder: the configuration read from
 * the weight shapes, a silent clip's audio embedding, a caption's text embedding and the scores of
 * a clip against a tag vocabulary. The transformer blocks are given zero projections, so each
 * tower's output is the direction of its pooled, RMS-normalized input embeddings, which the
 * comments work out by hand.
 */
package org.galbenia.ml.clap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.collect.PackedCollection;
import org.galbenia.ml.StateDictionary;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of {@link Clap2Config}, {@link Clap2AudioEncoder}, {@link Clap2TextEncoder} and {@link Clap2}.
 */
public class Clap2Test {
	private static final int VOCABULARY = Clap2Config.BOS_TOKEN + 1;

	/** A silent clip's tokens are [ln(1e-10), 1, 0, ...]; projected to the first two axes. */
	private static final double[] SILENCE = unit(Math.log(1e-10), 1);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static double[] unit(double a, double b) {
		double n = Math.hypot(a, b);
		return new double[] { a / n, b / n };
	}

	private final Map<String, PackedCollection> weights = new LinkedHashMap<>();

	private PackedCollection put(String name, int... dims) {
		PackedCollection w = new PackedCollection(dims);
		weights.put(name, w);
		return w;
	}

	private static void ones(PackedCollection w) { w.fill(1.0); }

	/** Audio width 8 in 2 heads, inner 4; text width 4 in 2 heads, inner 4; embeddings of 2. */
	private Map<String, PackedCollection> tinyWeights() {
		put("audio.patch_embed.weight", 8, 256).setMem(0, new double[256]);
		for (int i = 0; i < 256; i++) weights.get("audio.patch_embed.weight").set(i, 1.0 / 256);
		put("audio.patch_embed.bias", 8).set(1, 1.0);
		put("audio.register_token", 8).set(2, 5.0);
		block("audio.blocks.0", 8, 4);
		put("audio.blocks.0.mlp.fc1.weight", 8, 8);
		put("audio.blocks.0.mlp.fc2.weight", 8, 4);
		ones(put("audio.norm.weight", 8));
		put("audio.projection.weight", 2, 8).setMem(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		put(Clap2Config.AUDIO_HEADS_KEY, 2);

		PackedCollection embedding = put("text.token_embedding.weight", VOCABULARY, 4);
		embedding.set(Clap2Config.BOS_TOKEN * 4, 1.0);
		embedding.set(Clap2Config.EOS_TOKEN * 4, 1.0);
		embedding.set(Clap2Config.PAD_TOKEN * 4 + 2, 1.0);
		embedding.set('a' * 4 + 1, 1.0);
		embedding.set('b' * 4 + 3, 1.0);
		block("text.blocks.0", 4, 2);
		put("text.blocks.0.mlp.w1.weight", 4, 4);
		put("text.blocks.0.mlp.w2.weight", 4, 4);
		put("text.blocks.0.mlp.w3.weight", 4, 4);
		ones(put("text.norm.weight", 4));
		put("text.projection.weight", 2, 4).setMem(0, 1, 0, 0, 0, 0, 1, 0, 0);
		put("logit_scale", 1);
		return weights;
	}

	private void block(String prefix, int width, int headDim) {
		ones(put(prefix + ".norm1.weight", width));
		ones(put(prefix + ".norm2.weight", width));
		for (String p : List.of("q", "k", "v", "out")) put(prefix + ".attn." + p + ".weight", width, width);
		ones(put(prefix + ".attn.q_norm.weight", headDim));
		ones(put(prefix + ".attn.k_norm.weight", headDim));
	}

	/** Writes the weights to a folder and a rank file of the 256 single bytes (byte i has rank i). */
	private Path[] write() throws IOException {
		Path dir = folder.newFolder("clap").toPath();
		StateDictionary.write(dir.resolve("weights"), tinyWeights());
		StringBuilder ranks = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			ranks.append(Base64.getEncoder().encodeToString(new byte[] { (byte) i })).append(' ').append(i).append('\n');
		}
		Path rankFile = dir.resolve("r50k_base.tiktoken");
		Files.writeString(rankFile, ranks, StandardCharsets.US_ASCII);
		return new Path[] { dir, rankFile };
	}

	@Test
	public void configComesFromWeightShapes() throws IOException {
		StateDictionary dictionary = new StateDictionary(write()[0].toString());
		Clap2Config config = Clap2Config.of(dictionary, 4);

		assertArrayEquals(new int[] { 8, 1, 2, 4, 4, 1, 2, 4, VOCABULARY, 2 }, new int[] {
				config.getAudioWidth(), config.getAudioLayers(), config.getAudioHeads(), config.getAudioInnerSize(),
				config.getTextWidth(), config.getTextLayers(), config.getTextHeads(), config.getTextInnerSize(),
				config.getVocabularySize(), config.getEmbedDim() });

		weights.remove("text.projection.weight");
		assertThrows(IllegalArgumentException.class, () -> Clap2Config.of(new StateDictionary(weights), 4));
	}

	@Test
	public void silentAudioEmbedsAsItsPatchFloor() {
		Clap2AudioEncoder audio = new Clap2AudioEncoder(Clap2Config.of(new StateDictionary(tinyWeights()), 4, 1024),
				new StateDictionary(weights));

		// The register row [0, 1, 5, ...] is left out of the pooling; every patch row of silence
		// is [ln 1e-10, 1, 0, ...].
		assertArrayEquals(SILENCE, audio.encode(new PackedCollection(1024)).toArray(), 1e-6);
	}

	@Test
	public void captionEmbedsAsItsLiveTokens() {
		StateDictionary dictionary = new StateDictionary(tinyWeights());
		Clap2TextEncoder text = new Clap2TextEncoder(Clap2Config.of(dictionary, 4), dictionary);

		// BOS, 'a', EOS normalize to [2, 0, 0, 0], [0, 2, 0, 0], [2, 0, 0, 0]; their mean
		// [4/3, 2/3, ...] projects to [2, 1] / sqrt(5). The PAD position is masked out.
		int[] caption = { Clap2Config.BOS_TOKEN, 'a', Clap2Config.EOS_TOKEN };
		assertArrayEquals(unit(2, 1), text.encode(caption).toArray(), 1e-6);
		assertThrows(IllegalArgumentException.class, () -> text.encode(new int[] { VOCABULARY }));
	}

	@Test
	public void scoresGiveOneCosinePerTag() throws IOException {
		Path[] files = write();
		Clap2 clap = new Clap2(files[0].toString(), files[1].toString(), 4);

		// "a" embeds as [2, 1] / sqrt(5) and "b" as [1, 0]; each score is the cosine with the
		// silent clip's embedding.
		PackedCollection scores = clap.scores(new PackedCollection(2048), TagVocabulary.of(List.of("a", "b")));
		double[] a = unit(2, 1);
		assertEquals(2, scores.getMemLength());
		assertArrayEquals(new double[] { SILENCE[0] * a[0] + SILENCE[1] * a[1], SILENCE[0] }, scores.toArray(), 1e-6);
	}
}
