/*
 * Checks the modelling dashboard's jobs as its start shows them: the Views menu opens each pane,
 * the Demos menu loads a demo into the viewer and Reset clears it, the scene components add each
 * basic object, the timeline adds a key frame and plays it, the object editor moves a selected
 * shape or group, steps a field with the wheel, turns a shape about the axis in its fields, marks
 * a selected shape so that it is still drawn when rotated, recolours a light by temperature and
 * opens the Materials window, and the scene tree's context menu adds and deletes nodes while its
 * check boxes hide them. Runs under Xvfb.
 */
package com.galbenia.presentation.dashboard;

import static com.galbenia.presentation.dashboard.DashboardFixture.app;
import static com.galbenia.presentation.dashboard.DashboardFixture.menuItem;
import static com.galbenia.presentation.dashboard.DashboardFixture.onFx;
import static com.galbenia.presentation.dashboard.DashboardFixture.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.airhacks.afterburner.injection.Injector;
import com.galbenia.presentation.sceneanimation.SceneAnimationModel;
import com.galbenia.scenetree.NodeCheckBoxTreeItem;
import com.galbenia.util.NodeProperties;
import com.galbenia.viewer.RingsViewerModel;

import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.CheckTreeView;
import org.junit.Before;
import org.junit.Test;

public class ModelingDashboardTest {
	private RingsViewerModel viewer;

	@Before
	public void startDashboardAndResetScene() throws Exception {
		app();
		viewer = Injector.instantiateModelOrService(RingsViewerModel.class);
		onFx(() -> { menuItem("File", "Reset scene").fire(); return null; });
	}

	private List<Node> sceneNodes() throws Exception {
		return onFx(() -> List.copyOf(viewer.getWorld().getChildren()));
	}

	private static List<Class<?>> types(List<Node> nodes) {
		return nodes.stream().map(Object::getClass).collect(Collectors.toList());
	}

	@Test
	public void viewsMenuOpensEachPane() throws Exception {
		onFx(() -> {
			Menu views = menuItem("Views", "Timeline").getParentMenu();
			assertEquals(ModelingDashboardPanes.values().length, views.getItems().size());

			for (ModelingDashboardPanes pane : ModelingDashboardPanes.values()) {
				menuItem("Views", pane.getViewTitle()).fire();
				Window window = pane.getView().getScene().getWindow();
				assertTrue(pane + " is not shown", window.isShowing());
				if (pane == ModelingDashboardPanes.SCENE_VIEWER) {
					assertSame(stage(), window);
				} else {
					assertEquals(pane.getViewTitle(), ((Stage) window).getTitle());
				}
				// Opening it again reuses the same window.
				menuItem("Views", pane.getViewTitle()).fire();
				assertSame(window, pane.getView().getScene().getWindow());
			}
			return null;
		});
	}

	@Test
	public void demosMenuLoadsDemoIntoViewerAndResetClearsIt() throws Exception {
		onFx(() -> {
			Pane viewerPane = (Pane) ModelingDashboardPanes.SCENE_VIEWER.getView();
			SubScene subScene = (SubScene) viewerPane.getChildren().get(0);
			assertSame(subScene.getRoot(), viewer.getWorld().getParent());

			menuItem("Demos", "Primitives").fire();
			return null;
		});
		assertEquals(List.of(Box.class, Sphere.class, Cylinder.class, PointLight.class), types(sceneNodes()));

		// Another demo replaces the scene: twelve spheres and an ambient light.
		onFx(() -> { menuItem("Demos", "Sphere Ring").fire(); return null; });
		assertEquals(13, sceneNodes().size());

		onFx(() -> { menuItem("File", "Reset scene").fire(); return null; });
		assertEquals(0, sceneNodes().size());
	}

	@Test
	public void sceneComponentsAddEachBasicObject() throws Exception {
		onFx(() -> {
			GridPane grid = (GridPane) ModelingDashboardPanes.SCENE_COMPONENTS.getView();
			assertEquals(5, grid.getChildren().size());
			// Two buttons per row: the fourth (Plane) sits in row 1, column 1.
			Button plane = (Button) grid.getChildren().get(3);
			assertEquals("Plane", plane.getText());
			assertEquals(1, (int) GridPane.getRowIndex(plane));
			assertEquals(1, (int) GridPane.getColumnIndex(plane));

			grid.getChildren().forEach(b -> ((Button) b).fire());
			return null;
		});

		List<Node> nodes = sceneNodes();
		assertEquals(List.of(Group.class, Box.class, Sphere.class, MeshView.class, PointLight.class), types(nodes));
		assertEquals(50.0, ((Box) nodes.get(1)).getWidth(), 0.0);
		assertEquals(50.0, ((Sphere) nodes.get(2)).getRadius(), 0.0);
	}

	@Test
	public void timelineAddsKeyFrameAndPlayMovesCamera() throws Exception {
		Pane timeline = (Pane) ModelingDashboardPanes.TIMELINE.getView();
		TableView<?> table = (TableView<?>) timeline.lookup("#keyframeTable");
		int before = onFx(() -> table.getItems().size());

		// The add button waits for the dialog, so it is pressed without waiting, then OK is pressed.
		Platform.runLater(() -> button(timeline, "Add key frame").fire());
		DialogPane dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = onFx(() -> Window.getWindows().stream()
					.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
		}
		assertNotNull("the key frame dialog did not open", dialog);
		DialogPane shown = dialog;
		onFx(() -> { ((Button) shown.lookupButton(ButtonType.OK)).fire(); return null; });
		assertEquals(before + 1, (int) onFx(() -> table.getItems().size()));

		onFx(() -> {
			viewer.getActiveCamera().setTranslateX(0);
			viewer.getActiveCamera().setTranslateZ(0);
			button(timeline, "Play").fire();
			return null;
		});
		// The key frame is at one second; wait for the timeline to finish.
		for (int i = 0; i < 100 && onFx(() -> sceneAnimation().getStatus()) != Animation.Status.STOPPED; i++) {
			Thread.sleep(100);
		}
		assertEquals(5.0, onFx(() -> viewer.getActiveCamera().getTranslateX()), 1e-9);
		assertEquals(-10.0, onFx(() -> viewer.getActiveCamera().getTranslateZ()), 1e-9);
	}

	@Test
	public void objectEditorMovesShapesAndGroupsRecoloursLightAndOpensMaterials() throws Exception {
		Box box = new Box(10, 10, 10);
		NodeProperties.setName(box, "Test box");
		Box other = new Box(10, 10, 10);
		Group group = new Group();
		PointLight light = new PointLight();
		onFx(() -> {
			viewer.addSceneNode(box);
			viewer.addSceneNode(other);
			viewer.addSceneNode(group);
			viewer.addSceneNode(light);
			Pane editor = (Pane) ModelingDashboardPanes.OBJECT_EDITOR.getView();

			tree().getSelectionModel().select(itemFor(box));
			Node shapePane = editor.getChildren().get(0);
			((TextField) shapePane.lookup("#xTranslate")).setText("25");
			((TextField) shapePane.lookup("#yScale")).setText("2");
			((TextField) shapePane.lookup("#degRotate")).setText("45");
			assertEquals(25.0, box.getTranslateX(), 0.0);
			assertEquals(2.0, box.getScaleY(), 0.0);
			assertEquals(45.0, box.getRotate(), 0.0);

			// The Materials window opens titled with the shape's name and edits its material.
			button(shapePane, "Materials...").fire();
			Stage materials = (Stage) Window.getWindows().stream()
					.filter(w -> w.isShowing() && w instanceof Stage && "Test box".equals(((Stage) w).getTitle()))
					.findFirst().orElse(null);
			assertNotNull("the Materials window did not open", materials);
			((ColorPicker) materials.getScene().lookup("#diffuseColor")).setValue(Color.RED);
			assertEquals(Color.RED, ((PhongMaterial) box.getMaterial()).getDiffuseColor());
			materials.hide();

			// Selecting another shape moves the fields to it and leaves the first one where it was.
			tree().getSelectionModel().select(itemFor(other));
			((TextField) editor.getChildren().get(0).lookup("#xTranslate")).setText("-5");
			assertEquals(-5.0, other.getTranslateX(), 0.0);
			assertEquals(25.0, box.getTranslateX(), 0.0);

			// A group gets the group pane: its name field renames the tree entry.
			tree().getSelectionModel().select(itemFor(group));
			Node groupPane = editor.getChildren().get(0);
			((TextField) groupPane.lookup("#name")).setText("Rig");
			((TextField) groupPane.lookup("#zTranslate")).setText("12");
			assertEquals("Rig", itemFor(group).getValue());
			assertEquals(12.0, group.getTranslateZ(), 0.0);

			// At 1000 K: red 255, green 99.47 ln 10 - 161.12 = 68, blue 0.
			tree().getSelectionModel().select(itemFor(light));
			Node lightPane = editor.getChildren().get(0);
			((Slider) lightPane.lookup("#tempSlider")).setValue(1000);
			assertEquals(Color.rgb(255, 68, 0), light.getColor());
			assertEquals(1000.0, NodeProperties.getLightTemperature(light).get(), 0.0);
			return null;
		});
	}

	@Test
	public void rotatedSelectedShapeIsMarkedAndStillDrawn() throws Exception {
		Box box = new Box(10, 10, 10);
		onFx(() -> {
			Node shapePane = addAndSelect(box);
			((TextField) shapePane.lookup("#degRotate")).setText("45");
			// A snapshot computes the bounds of the rotated, marked shape as each redraw does.
			ModelingDashboardPanes.SCENE_VIEWER.getView().snapshot(null, null);
			assertEquals(DrawMode.LINE, box.getDrawMode());
			tree().getSelectionModel().select(tree().getRoot());
			assertEquals(DrawMode.FILL, box.getDrawMode());
			return null;
		});
	}

	@Test
	public void rotationAxisFieldsTurnTheSelectedShape() throws Exception {
		Box box = new Box(10, 10, 10);
		onFx(() -> {
			Node shapePane = addAndSelect(box);
			TextField x = (TextField) shapePane.lookup("#xRotate");
			((TextField) shapePane.lookup("#zRotate")).setText("0");
			x.setText("1");
			x.fireEvent(new ActionEvent()); // as Enter does
			assertEquals(Rotate.X_AXIS, box.getRotationAxis());

			// A field that holds no number throws in the handler and leaves the axis as it was.
			x.setText("abc");
			assertThrows(NumberFormatException.class, () -> x.fireEvent(new ActionEvent()));
			assertEquals(Rotate.X_AXIS, box.getRotationAxis());
			return null;
		});
	}

	@Test
	public void wheelStepsATranslationShownWithGrouping() throws Exception {
		Box box = new Box(10, 10, 10);
		box.setTranslateX(1000);
		onFx(() -> {
			// The field shows 1,000; one wheel step up moves the shape by 10.
			TextField x = (TextField) addAndSelect(box).lookup("#xTranslate");
			x.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false,
					false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
					ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
			assertEquals(1010.0, box.getTranslateX(), 0.0);
			return null;
		});
	}

	@Test
	public void sceneTreeContextMenuAddsAndDeletesAndCheckBoxesHide() throws Exception {
		onFx(() -> {
			CheckTreeView<String> tree = tree();
			ContextMenu menu = tree.getContextMenu();
			Group world = viewer.getWorld();

			tree.getSelectionModel().select(tree.getRoot());
			menuEntry(menu, "Add", "Cube").fire();
			menuEntry(menu, "Add", "Group").fire();
			assertEquals(List.of(Box.class, Group.class), types(world.getChildren()));
			Box cube = (Box) world.getChildren().get(0);
			Group group = (Group) world.getChildren().get(1);

			// With a group selected the new node goes into that group.
			tree.getSelectionModel().select(itemFor(group));
			menuEntry(menu, "Add", "Sphere").fire();
			assertEquals(1, group.getChildren().size());
			assertEquals(1, itemFor(group).getChildren().size());

			// The world itself cannot be deleted; the cube can.
			tree.getSelectionModel().select(tree.getRoot());
			menuEntry(menu, "Delete", "Confirm").fire();
			assertEquals(2, world.getChildren().size());
			tree.getSelectionModel().select(itemFor(cube));
			menuEntry(menu, "Delete", "Confirm").fire();
			assertEquals(List.of(group), world.getChildren());
			assertEquals(1, tree.getRoot().getChildren().size());

			// Unchecking hides the group only; a light is also switched off.
			((NodeCheckBoxTreeItem) itemFor(group)).setSelected(false);
			assertFalse(group.isVisible());
			assertTrue(group.getChildren().get(0).isVisible());
			PointLight light = new PointLight();
			viewer.addSceneNode(light);
			((NodeCheckBoxTreeItem) itemFor(light)).setSelected(false);
			assertFalse(light.isVisible());
			assertFalse(light.isLightOn());
			return null;
		});
	}

	private static Timeline sceneAnimation() {
		return Injector.instantiateModelOrService(SceneAnimationModel.class).getTimeline();
	}

	@SuppressWarnings("unchecked")
	/** Adds the shape to the scene, selects it in the scene tree and returns its transform pane. */
	private Node addAndSelect(Node shape) {
		viewer.addSceneNode(shape);
		tree().getSelectionModel().select(itemFor(shape));
		return ((Pane) ModelingDashboardPanes.OBJECT_EDITOR.getView()).getChildren().get(0);
	}

	private static CheckTreeView<String> tree() {
		return (CheckTreeView<String>) ((Pane) ModelingDashboardPanes.SCENE_TREE.getView()).getChildren().get(0);
	}

	private static TreeItem<String> itemFor(Node node) {
		return find(tree().getRoot(), node);
	}

	private static TreeItem<String> find(TreeItem<String> item, Node node) {
		if (((NodeCheckBoxTreeItem) item).getNode() == node) return item;
		for (TreeItem<String> child : item.getChildren()) {
			TreeItem<String> found = find(child, node);
			if (found != null) return found;
		}
		return null;
	}

	private static MenuItem menuEntry(ContextMenu menu, String sub, String item) {
		return menu.getItems().stream().filter(m -> m.getText().equals(sub)).map(m -> (Menu) m)
				.flatMap(m -> m.getItems().stream()).filter(i -> i.getText().equals(item))
				.findFirst().orElseThrow();
	}

	private static Button button(Node root, String text) {
		return (Button) root.lookupAll(".button").stream()
				.filter(b -> b instanceof Button && text.equals(((Button) b).getText()))
				.findFirst().orElseThrow();
	}
}
