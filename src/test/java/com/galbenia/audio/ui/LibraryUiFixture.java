/*
 * What the library UI tests share: an AudioLibraryUI that keeps every file, with the program's local
 * and shared folders in temporary folders for the length of a test, and short tones written as WAV
 * files. For the tests that go through the main window: the arrangement loaded and prepared as
 * RingsJavaFX does, shown in a window, and a drag from one node to another made with the mouse.
 */
package com.galbenia.audio.ui;

import static org.junit.Assert.assertTrue;

import com.galbenia.arrange.ArrangementController;
import com.galbenia.ui.FxTestSupport;

import java.io.File;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.galbenia.audio.data.WaveData;
import org.galbenia.collect.PackedCollection;
import org.galbenia.persist.assets.AssetInfoProvider;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.stream.AudioStreamManager;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

public class LibraryUiFixture extends ExternalResource {
	private final int sampleRate;
	private final TemporaryFolder local = new TemporaryFolder();
	private String previousLocal;
	private String previousShared;
	private AudioLibraryUI library;

	public LibraryUiFixture(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	@Override
	protected void before() throws Throwable {
		local.create();
		previousLocal = System.getProperty("AR_LOCAL_DESTINATION");
		previousShared = System.getProperty("AR_SHARED_DESTINATION");
		System.setProperty("AR_LOCAL_DESTINATION", local.newFolder("local").getPath());
		System.setProperty("AR_SHARED_DESTINATION", local.newFolder("shared").getPath());
		library = new AudioLibraryUI(sampleRate);
		library.setFilter(path -> true);
	}

	@Override
	protected void after() {
		library.dispose();
		restore("AR_LOCAL_DESTINATION", previousLocal);
		restore("AR_SHARED_DESTINATION", previousShared);
		local.delete();
	}

	private static void restore(String key, String value) {
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}

	/** The library of the current test. */
	public AudioLibraryUI library() { return library; }

	/** The program's local folder for the current test. */
	public File local() { return new File(System.getProperty("AR_LOCAL_DESTINATION")); }

	/** The program's shared folder for the current test. */
	public File shared() { return new File(System.getProperty("AR_SHARED_DESTINATION")); }

	/** A mono tone of the given frequency and length, at half scale, written as a WAV file. */
	public static File tone(File dir, String name, double hz, int sampleRate, int frames) {
		PackedCollection data = new PackedCollection(1, frames);
		for (int i = 0; i < frames; i++) data.setMem(i, 0.5 * Math.sin(2 * Math.PI * hz * i / sampleRate));
		File f = new File(dir, name);
		assertTrue(new WaveData(data, sampleRate).save(f));
		return f;
	}

	/**
	 * The main window's arrangement view, loaded (with the regions it includes, whose controllers
	 * are in its namespace) and prepared with the scene, the mixer and the asset provider, as
	 * RingsJavaFX does.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static FXMLLoader arrangement(AudioScene<?> scene, AssetInfoProvider assets) throws Exception {
		AudioMixerController mixer = FxTestSupport.load("AudioMixerView").getController();
		mixer.prepare((AudioScene) scene, new AudioStreamManager(0, scene.getSampleRate()), "live", 9);
		FXMLLoader view = FxTestSupport.load("ArrangementView");
		ArrangementController arrange = view.getController();
		FxTestSupport.onFx(() -> {
			arrange.prepare((AudioScene) scene, mixer, 9, assets);
			return null;
		});
		return view;
	}

	/** Shows the node in a window of the given size at the top left of the screen. */
	public static Stage show(Parent root, double width, double height) throws Exception {
		return FxTestSupport.onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(root, width, height));
			stage.setX(0);
			stage.setY(0);
			stage.show();
			return stage;
		});
	}

	/**
	 * Drags with the mouse from the middle of one node (or the given point of it) to the middle
	 * of another, in steps, and lets go.
	 */
	public static void drag(Node from, Point2D start, Node to) throws Exception {
		Point2D a = FxTestSupport.onFx(() -> from.localToScreen(start == null
				? new Point2D(from.getLayoutBounds().getWidth() / 2, from.getLayoutBounds().getHeight() / 2) : start));
		Point2D b = FxTestSupport.onFx(() -> to.localToScreen(
				to.getLayoutBounds().getWidth() / 2, to.getLayoutBounds().getHeight() / 2));
		FxTestSupport.onFx(() -> {
			Robot robot = new Robot();
			robot.mouseMove(a);
			robot.mousePress(MouseButton.PRIMARY);
			return null;
		});
		for (int i = 1; i <= 10; i++) {
			Point2D p = a.add(b.subtract(a).multiply(i / 10.0));
			Thread.sleep(40);
			FxTestSupport.onFx(() -> { new Robot().mouseMove(p); return null; });
		}
		Thread.sleep(150);
		FxTestSupport.onFx(() -> { new Robot().mouseRelease(MouseButton.PRIMARY); return null; });
	}

}
