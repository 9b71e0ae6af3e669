/*
 * Builds and maintains a JavaFX 3D sub-scene whose root holds a "world" group for scene content
 * and a separate group of marker spheres for point lights. build() must run first: it creates the
 * SubScene, attaches the groups and installs a trackball camera with the drawing mouse controller
 * that every mouse, draw and stroke method below delegates to. Nodes enter through addSceneNode,
 * which dispatches by node kind. Spatial elements are converted by the processor and recorded in
 * objectMap, and refreshScene uses that map to drop the previously converted nodes before
 * re-reading the scene set through setScene.
 */
package com.galbenia.viewer;

import com.galbenia.camera.DrawStrokeListener;
import com.galbenia.camera.DrawingMouseController;
import com.galbenia.camera.TrackballCamera;
import com.galbenia.javafx3d.SpatialElementProcessor;
import com.galbenia.ui.ColorManager;
import com.galbenia.util.KelvinToRGBConverter;
import com.galbenia.util.NodeProperties;
import com.galbenia.util.UtilityObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;

import org.galbenia.algebra.Vector;
import org.galbenia.space.Scene;
import org.galbenia.spatial.SpatialElement;
import org.galbenia.spatial.SpatialSurface;

public class RingsViewerWorld {
	public static final boolean enableAxis = false;
	
	private static ColorManager colors = new ColorManager();
	
	private Scene<?> scene;
	private SubScene fxScene;
	private DrawingMouseController mouseController;

	/**
	 * Shares the static ColorManager, so every instance converts elements with the same colour
	 * manager.
	 */
	private SpatialElementProcessor spatialProcessor = new SpatialElementProcessor(colors);

	/**
	 * Maps each node produced from a SpatialElement back to its model; only
	 * addSceneNode(SpatialElement) adds entries, and refreshScene removes exactly these nodes.
	 */
	private Map<Node, Object> objectMap = new HashMap<>();
	
	private final Group root = new Group();
	/**
	 * Kept beside world under root rather than inside it, so clearing or listening to world never
	 * touches the light markers; reset clears both groups.
	 */
	private final Group lightSpheres = new Group();

	/** Marker sphere of each point light added through addLight, so removal can drop it too. */
	private final Map<Node, Sphere> lightMarkers = new HashMap<>();

	private final Group world = new Group();
	private final Group axis = UtilityObjectBuilder.build3DAxis();

	/**
	 * Stored so that groups added after addWorldListener are also watched, not only those already
	 * under world.
	 */
	private ListChangeListener<Node> listener;
	
	SubScene build() {
		// Width and height are 500 with a depth buffer and balanced antialiasing; the fill has
		// alpha 0, so whatever is behind the sub-scene shows through.
		fxScene = new SubScene(root, 500, 500, true, SceneAntialiasing.BALANCED);
		fxScene.setFill(new Color(0.0, 0.0, 0.0, 0.0));

		configureWorld();
		createDefaultCamera();
		return fxScene;
	}
	
	private void configureWorld() {
		NodeProperties.setName(world, "Scene");
		NodeProperties.setName(axis, "Axis");

		NodeProperties.setDeletable(world, false);
		NodeProperties.setDeletable(axis, false);
		
		root.getChildren().addAll(world, lightSpheres);
	}
	
	private void createDefaultCamera() {
		TrackballCamera camera = new TrackballCamera();
		mouseController = new DrawingMouseController(fxScene, camera);
		fxScene.setCamera(camera);
	}

	public void setScene(Scene<?> scene) { this.scene = scene; }
	
	public void addSceneNode(Node node) { addSceneNode(node, world); }
	
	public void addSceneNode(Node node, Group parent) {
		// A null parent falls back to world; a node that is not a Shape3D, Group or LightBase is
		// ignored without error.
		if (parent == null) parent = world;
		
		if (node instanceof Shape3D) {
			addShape((Shape3D) node, parent);
		} else if (node instanceof Group) {
			addGroup((Group) node, parent);
		} else if (node instanceof LightBase) {
			addLight((LightBase) node, parent);
		}
	}
	
	public void addSceneNode(SpatialElement model) {
		// The node is recorded in objectMap even when its type makes addSceneNode ignore it.
		Node node = spatialProcessor.process(model);
		addSceneNode(node);
		objectMap.put(node, model);
	}
	
	private void addShape(Shape3D shape, Group parent) {
		parent.getChildren().add(shape);
	}
	
	private void addGroup(Group group, Group parent) {
		parent.getChildren().add(group);
		// The listener goes onto the new group and every nested group it already contains.
		if (listener != null) addGroupListener(group, listener);
	}
	
	private void addLight(LightBase light, Group parent) {
		parent.getChildren().add(light);
		
		// Only point lights get a marker: a radius-5 sphere coloured for 7500 K through a
		// self-illumination map, so it shows that colour regardless of scene lighting.
		if (light instanceof PointLight) {
			Sphere lightSphere = new Sphere(5.0);
			
			NodeProperties.setLightSphere(light, lightSphere);
			NodeProperties.setLightTemperature(light, 7500.0);
			
			Color color = new KelvinToRGBConverter().toColor(7500.0);
			PhongMaterial mat = new PhongMaterial(Color.WHITE);
			mat.setSelfIlluminationMap(UtilityObjectBuilder.makeSolidColorImage(color));
			lightSphere.setMaterial(mat);
			
			// The bindings keep the marker at the light's position and hidden whenever the light
			// is hidden.
			lightSphere.translateXProperty().bind(light.translateXProperty());
			lightSphere.translateYProperty().bind(light.translateYProperty());
			lightSphere.translateZProperty().bind(light.translateZProperty());
			lightSphere.visibleProperty().bind(light.visibleProperty());
			lightSpheres.getChildren().add(lightSphere);
			lightMarkers.put(light, lightSphere);
		}
	}
	

	public void removeSceneNode(Node node) {
		// Nodes marked non-deletable, such as world, are left in place; a deletable node must have
		// a Group as its parent, since the parent is cast.
		if (NodeProperties.isDeletable(node)) {
			Group parentGroup = (Group)node.getParent();
			parentGroup.getChildren().remove(node);
			lightSpheres.getChildren().remove(lightMarkers.remove(node));
		}
	}
	
	public Map<Node, Object> getObjectMap() { return objectMap; }

	public void reset() {
		getObjectMap().clear();
		getWorld().getChildren().clear();
		lightSpheres.getChildren().clear();
		lightMarkers.clear();
	}
	
	public void refreshScene() {
		// Only nodes converted from spatial elements are removed; nodes added directly with
		// addSceneNode(Node) stay in the world.
		getObjectMap().keySet().forEach(this::removeSceneNode);
		getObjectMap().clear();

		List<Object> contents;
		// Copies the scene under its own lock so the conversion below iterates a snapshot;
		// setScene must have been called before this.
		synchronized (scene) { contents = new ArrayList<>(scene); }

		contents.forEach(s -> {
			// Only SpatialSurface entries become nodes; any other scene content is skipped.
			if (s instanceof SpatialSurface) {
				addSceneNode(((SpatialSurface) s).getElement());
			}
		});
	}
	
	
	public Camera getActiveCamera() { return fxScene.getCamera(); }
	
	public void setActiveCamera(Camera camera) {
		fxScene.setCamera(camera);
	}
	
	
	public Group getWorld() { return world; }
	
	public void addWorldListener(ListChangeListener<Node> listener) {
		// A later call replaces the stored listener for future groups, while the earlier listener
		// stays attached to the lists it was already added to.
		this.listener = listener;
		addGroupListener(world, listener);
	}

	/**
	 * Add a mouse listener that receives world coordinates when clicked.
	 */
	public void addMouseListener(Consumer<Vector> listener) {
		mouseController.addMouseListener(listener);
	}

	/**
	 * Add a drawing listener that receives world coordinates and pressure during drawing.
	 */
	public void addDrawListener(BiConsumer<Vector, Double> listener) {
		mouseController.addDrawListener(listener);
	}

	/**
	 * Add a stroke lifecycle listener for drawing events.
	 */
	public void addStrokeListener(DrawStrokeListener listener) {
		mouseController.addStrokeListener(listener);
	}

	/**
	 * Enable or disable drawing mode.
	 */
	public void setDrawingEnabled(boolean enabled) {
		mouseController.setDrawingEnabled(enabled);
	}

	/**
	 * Returns whether drawing mode is currently enabled.
	 */
	public boolean isDrawingEnabled() {
		return mouseController.isDrawingEnabled();
	}

	/**
	 * Set the Z plane for drawing projection.
	 */
	public void setDrawingPlaneZ(double z) {
		mouseController.setDrawingPlaneZ(z);
	}

	private void addGroupListener(Group group, ListChangeListener<Node> listener) {
		group.getChildren().addListener(listener);
		
		for (Node child : group.getChildren()) {
			if (child instanceof Group) addGroupListener((Group) child, listener);
		}
	}
}
