/*
 * Tests the population controls as the Arrange mode uses them: adding networks grows the
 * population with genomes of the scene's size, running a cycle renders and rates every network
 * (a ramp that never clips rates 100%), the population is saved and loaded with its scores, and
 * trimming keeps the best. Through the Arrange region's own controls (ArrangeRegion.fxml, joined
 * as ArrangementController.initPopulation joins them): Add and Remove change the population, Run
 * takes its cycle count from the slider and the list and readouts show the scores, Remove Genome
 * drops the selected network, and a count that is not a number, or a negative removal, shows
 * "Invalid entry" and changes nothing.
 */
package com.galbenia.ui.optimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangeRegion;
import com.galbenia.ui.FxTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.galbenia.spatial.ArrangementGenerationProcess;
import org.galbenia.spatial.GenomicNetwork;
import org.galbenia.spatial.SpatialDataHub;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.health.StableDurationHealthComputationTest;
import org.junit.AfterClass;
import org.junit.Before;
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

	/** Each test starts without a saved population, which start would load. */
	@Before
	public void noSavedPopulation() {
		new File(PopulationControlsController.NETWORKS_FILE).delete();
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

	@Test
	@SuppressWarnings("unchecked")
	public void arrangeRegionControlsGrowRunAndTrimThePopulation() throws Exception {
		AudioScene<?> scene = StableDurationHealthComputationTest.rampScene(1);
		Map<String, Object> ui = FxTestSupport.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/galbenia/arrange/ArrangeRegion.fxml"));
			new Scene((Parent) loader.load());
			PopulationControlsController c = new PopulationControlsController();
			c.setActivePatterns(List::of);
			((ArrangeRegion) loader.getController()).attach(c);
			c.initialize();
			c.start(scene);
			// As RingsJavaFX puts the controls on the hub, which tells them of a selected network.
			SpatialDataHub.getCurrent().addSelectionListener(c);
			return loader.getNamespace();
		});
		ListView<GenomicNetwork> list = (ListView<GenomicNetwork>) ui.get("networkList");
		Button run = (Button) ui.get("runCycleButton");

		FxTestSupport.onFx(() -> {
			((TextField) ui.get("addCountField")).setText("3");
			((Button) ui.get("addPopButton")).fire();
			((Slider) ui.get("cycleCountSlider")).setValue(2);
			return null;
		});
		FxTestSupport.await(() -> list.getItems().size() == 3);
		assertEquals("Run 2 Cycles", FxTestSupport.onFx(run::getText));

		// Two cycles: three rated, then the worst replaced by a variation and rated.
		FxTestSupport.onFx(() -> { run.fire(); return null; });
		FxTestSupport.await(() -> "2".equals(((Text) ui.get("totalIterationsDisplay")).getText()) && !run.isDisabled());
		assertEquals("100%", FxTestSupport.onFx(() -> ((Text) ui.get("averageScoreDisplay")).getText()));
		assertEquals("100%", FxTestSupport.onFx(() -> ((Text) ui.get("maxScoreDisplay")).getText()));
		List<String> cells = FxTestSupport.onFx(() -> {
			list.resize(300, 200);
			list.applyCss();
			list.layout();
			return list.lookupAll(".list-cell").stream().map(n -> ((Labeled) n).getText())
					.filter(t -> t != null && !t.isEmpty()).toList();
		});
		assertEquals(3, cells.size());
		assertTrue(cells.toString(), cells.stream().allMatch(t -> t.endsWith("(100%)")));

		FxTestSupport.onFx(() -> {
			list.getSelectionModel().select(0);
			((Button) ui.get("removeGenomeButton")).fire();
			return null;
		});
		FxTestSupport.await(() -> list.getItems().size() == 2);
		FxTestSupport.onFx(() -> {
			((TextField) ui.get("removeCountField")).setText("1");
			((Button) ui.get("removePopButton")).fire();
			return null;
		});
		FxTestSupport.await(() -> list.getItems().size() == 1);

		FxTestSupport.onFx(() -> { ((TextField) ui.get("addCountField")).setText("many"); return null; });
		assertEquals("Invalid entry", dialogAfter((Button) ui.get("addPopButton")));
		FxTestSupport.onFx(() -> { ((TextField) ui.get("removeCountField")).setText("-1"); return null; });
		assertEquals("Invalid entry", dialogAfter((Button) ui.get("removePopButton")));
		assertEquals(1, FxTestSupport.onFx(() -> list.getItems().size()).intValue());
	}

	/** Presses the button, and returns the text of the dialog it opens after closing it. */
	private static String dialogAfter(Button button) throws Exception {
		Platform.runLater(button::fire);
		String[] text = new String[1];
		FxTestSupport.await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane dialog) {
					text[0] = dialog.getContentText();
					((Button) dialog.lookupButton(ButtonType.OK)).fire();
					return true;
				}
			}
			return false;
		});
		return text[0];
	}

}
