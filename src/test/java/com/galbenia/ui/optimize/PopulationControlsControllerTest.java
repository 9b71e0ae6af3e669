/*
 * Tests the population controls as the Arrange mode uses them: adding networks grows the
 * population with genomes of the scene's size, running a cycle renders and rates every network
 * (a ramp that never clips rates 100%), the population is saved and loaded with its scores, and
 * trimming keeps the best.
 */
package com.galbenia.ui.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.ui.FxTestSupport;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.galbenia.spatial.ArrangementGenerationProcess;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.health.StableDurationHealthComputationTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@link PopulationControlsController}.
 */
public class PopulationControlsControllerTest {
	private static String previousLocal;

	@BeforeClass
	public static void setUp() throws Exception {
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("population-local").toString());
		FxTestSupport.startFx();
	}

	@AfterClass
	public static void tearDown() {
		if (previousLocal == null) System.clearProperty("AR_LOCAL_DESTINATION");
		else System.setProperty("AR_LOCAL_DESTINATION", previousLocal);
	}

	@Test
	public void generatesRatesSavesAndTrimsArrangements() throws Exception {
		AudioScene<?> scene = StableDurationHealthComputationTest.rampScene(1);
		PopulationControlsController controls = FxTestSupport.onFx(() -> {
			PopulationControlsController c = new PopulationControlsController();
			c.setNetworkList(new ListView<>());
			c.setAddCountField(new TextField());
			c.setAddPopButton(new Button());
			c.setRemoveCountField(new TextField());
			c.setRemovePopButton(new Button());
			c.setRemoveGenomeButton(new Button());
			c.setRunCycleButton(new Button());
			c.setCycleCountSlider(new Slider(1, 10, 1));
			c.setTotalNetworksDisplay(new Text());
			c.setTotalIterationsDisplay(new Text());
			c.setAverageScoreDisplay(new Text());
			c.setMaxScoreDisplay(new Text());
			c.setProgress(new ProgressBar());
			c.initialize();
			c.start(scene);
			c.getAddCountField().setText("2");
			c.expandPopulation();
			return c;
		});

		assertEquals(2, controls.getGenomes().size());
		assertEquals(scene.getGenome().count(), controls.getGenomes().get(1).getGenomeParameters().size());

		CountDownLatch done = new CountDownLatch(1);
		controls.iterate(1, done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));

		for (GenomicNetwork n : controls.getGenomes()) {
			// 2000 frames asked for, all unclipped and audible: 2 s and a score of 1.
			assertEquals(1.0, n.getHealthScore().getScore(), 1e-9);
			assertEquals(2.0, n.getHealthScore().getDuration(), 1e-9);
		}
		assertEquals("100%", FxTestSupport.onFx(() -> controls.getAverageScoreDisplay().getText()));
		assertEquals("2", FxTestSupport.onFx(() -> controls.getTotalNetworksDisplay().getText()));

		ArrangementGenerationProcess saved =
				new ArrangementGenerationProcess(PopulationControlsController.NETWORKS_FILE);
		saved.loadNetworks();
		List<GenomicNetwork> loaded = saved.getNetworks();
		assertEquals(2, loaded.size());
		assertEquals(controls.getGenomes().get(1).getGenomeParameters(), loaded.get(1).getGenomeParameters());
		assertEquals(controls.getGenomes().get(1).getHealthScore().getOutput(), loaded.get(1).getHealthScore().getOutput());

		FxTestSupport.onFx(() -> {
			controls.getRemoveCountField().setText("1");
			controls.trimPopulation();
			return null;
		});
		assertEquals(1, controls.getGenomes().size());
	}
}
