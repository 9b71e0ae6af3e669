/*
 * Tests merging media brushes as the arrangement joins them: the merge panel
 * (MediaBrushMerge.fxml) shows one slider per audio condition of the selected model, entering
 * sculpting shows it, a slider sets that condition's contribution on the model controller's
 * MediaBrushMerge, and the conditioning latent the merge samples follows the contribution.
 */
package com.galbenia.audio.sculpting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.galbenia.collect.PackedCollection;
import org.galbenia.studio.generate.AudioModel;
import org.galbenia.studio.ml.AudioComposer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galbenia.audio.generative.ui.AudioModelController;
import com.galbenia.ui.FxTestSupport;

public class MediaBrushMergeControllerTest {
	private static String previousLocal;

	@BeforeClass
	public static void startFx() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("merge-local").toString());
		FxTestSupport.startFx();
	}

	@AfterClass
	public static void restoreLocal() {
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	private static PackedCollection features(double a, double b) {
		PackedCollection f = new PackedCollection(2, 1);
		f.setMem(0, a, b);
		return f;
	}

	@Test
	public void slidersSetContributionsThatMoveTheConditioning() throws Exception {
		AudioModelController models = new AudioModelController();
		AudioModel model = new AudioModel();
		model.addAudioCondition("kick");
		model.addAudioCondition("pad");

		FxTestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MediaBrushMergeController.class.getResource("MediaBrushMerge.fxml"));
			loader.load();
			MediaBrushMergeController merge = loader.getController();
			merge.setModelController(models);
			assertTrue(((Label) loader.getNamespace().get("emptyLabel")).isVisible());

			// Entering sculpting shows the panel; binding a model tells it the model (the
			// arrangement makes updateSelectedModel the model controller's change listener).
			merge.setSculpting(true);
			merge.updateSelectedModel(model);
			assertTrue(merge.getTop().isVisible());
			assertFalse(((Label) loader.getNamespace().get("emptyLabel")).isVisible());
			VBox rows = (VBox) loader.getNamespace().get("sourceRows");
			assertEquals(2, rows.getChildren().size());
			HBox pad = (HBox) rows.getChildren().get(1);
			assertEquals("pad", ((Label) pad.getChildren().get(0)).getText());
			((Slider) pad.getChildren().get(1)).setValue(0.25);
			return null;
		});

		MediaBrushMerge merge = models.getMediaBrushMerge();
		assertEquals(1.0, merge.getContribution("kick"), 0.0);
		assertEquals(0.25, merge.getContribution("pad"), 0.0);

		// Weights 1/2 per dimension and position (1, 1) give each source a score of
		// contribution * sigmoid(1): kick (1, 0) at full weight plus pad (0, 1) at a quarter.
		AudioComposer composer = new AudioComposer(null, 2, 7);
		double[] latent = merge.conditioningLatent(composer, List.of(
				new MediaBrushMerge.Source("kick", features(1, 0)),
				new MediaBrushMerge.Source("pad", features(0, 1)))).get().evaluate().toArray();
		double s = 1 / (1 + Math.exp(-1));
		assertArrayEquals(new double[] { s, 0.25 * s }, latent, 1e-12);

		// A model without the pad condition drops its weight.
		model.removeAudioCondition("pad");
		FxTestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MediaBrushMergeController.class.getResource("MediaBrushMerge.fxml"));
			loader.load();
			MediaBrushMergeController panel = loader.getController();
			panel.setModelController(models);
			panel.updateSelectedModel(model);
			return null;
		});
		assertFalse(merge.hasContribution("pad"));
	}
}
