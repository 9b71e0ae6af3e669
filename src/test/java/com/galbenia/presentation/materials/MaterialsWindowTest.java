/*
 * Checks the Materials window as MaterialsPaneLoaderTest's main opens it on its own: the window
 * titled "Materials" shows the materials view, the texture library folder saved in the settings
 * is listed as tiles, and with a shape made active, choosing a diffuse or specular colour or
 * typing a specular power changes the shape's material, and with texturing on a clicked library
 * tile becomes its texture. Runs on the JavaFX thread (Xvfb here).
 */
package com.galbenia.presentation.materials;

import static com.galbenia.ui.FxTestSupport.onFx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.airhacks.afterburner.injection.Injector;
import com.galbenia.AppProperties;
import com.galbenia.config.PersistentProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Test;

public class MaterialsWindowTest {

	private static Stage materialsStage() throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				Stage stage = onFx(() -> Window.getWindows().stream()
						.filter(w -> w instanceof Stage && "Materials".equals(((Stage) w).getTitle()) && w.isShowing())
						.map(w -> (Stage) w).findFirst().orElse(null));
				if (stage != null) return stage;
			} catch (IllegalStateException toolkitNotStarted) {
				// The launcher thread has not started the toolkit yet.
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void opensOnItsOwnAndColourChangesMaterial() throws Exception {
		if (System.getProperty("AR_LOCAL_DESTINATION") == null) {
			System.setProperty("AR_LOCAL_DESTINATION", Files.createTempDirectory("rings-local").toString());
		}
		Path textures = Files.createTempDirectory("textures");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", textures.resolve("stone.png").toFile());
		Files.writeString(textures.resolve("notes.txt"), "not an image");
		PersistentProperties.setProperty(AppProperties.TEXTURE_LIBRARY_URI, textures.toString());

		Thread launcher = new Thread(() -> MaterialsPaneLoaderTest.main(new String[0]), "materials-window");
		launcher.setDaemon(true);
		launcher.start();

		Stage stage = materialsStage();
		assertNotNull("the Materials window did not open", stage);
		onFx(() -> { Platform.setImplicitExit(false); return null; });

		// The library folder's one image becomes one tile.
		TilePane tiles = (TilePane) stage.getScene().lookup("#tilePane");
		for (int i = 0; i < 50 && onFx(() -> tiles.getChildren().size()) < 1; i++) Thread.sleep(100);
		assertEquals(1, (int) onFx(() -> tiles.getChildren().size()));

		onFx(() -> {
			assertEquals(textures.toString(), ((TextField) stage.getScene().lookup("#textureLibraryURI")).getText());

			Box box = new Box(10, 10, 10);
			MaterialsModel model = Injector.instantiateModelOrService(MaterialsModel.class);
			model.setActiveObject(box);
			PhongMaterial material = (PhongMaterial) box.getMaterial();
			assertNotNull(material);

			((ColorPicker) stage.getScene().lookup("#diffuseColor")).setValue(Color.web("#cc3300"));
			assertEquals(Color.web("#cc3300"), material.getDiffuseColor());
			((ColorPicker) stage.getScene().lookup("#specColor")).setValue(Color.WHITE);
			assertEquals(Color.WHITE, material.getSpecularColor());
			((TextField) stage.getScene().lookup("#specPowerValue")).setText("64");
			assertEquals(64.0, material.getSpecularPower(), 0.0);

			// Texture on with no tile chosen sets no map.
			CheckBox texture = (CheckBox) stage.getScene().lookup("#textureCheckbox");
			texture.fire();
			assertNull(material.getDiffuseMap());

			// Clicking the library's tile then puts its image on the shape.
			javafx.scene.Node tile = tiles.getChildren().get(0);
			javafx.event.Event.fireEvent(tile, new javafx.scene.input.MouseEvent(
					javafx.scene.input.MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, javafx.scene.input.MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, true, null));
			assertNotNull(material.getDiffuseMap());
			assertEquals(4.0, material.getDiffuseMap().getWidth(), 0.0);

			stage.close();
			return null;
		});
	}
}
