/*
 * Builds and maintains a JavaFX 3D sub-scene: a root group holding a world group for scene content
 * and a separate group of small marker spheres that follow point lights. build() must run before
 * any camera or mouse-listener method, because it creates the SubScene, the trackball camera and
 * the DrawingMouseController those methods use. Nodes enter through addSceneNode, which dispatches
 * by node type. SpatialElement inputs are first turned into nodes by the SpatialElementProcessor
 * and recorded in objectMap, so refreshScene can later remove and rebuild them from the Scene's
 * surfaces.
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
	
	/**
	 * Static, so every instance's SpatialElementProcessor shares one ColorManager.
	 */
	private static ColorManager colors = new ColorManager();
	private Scene<?> scene;
	private SubScene fxScene;
	
	private DrawingMouseController mouseController;
	private SpatialElementProcessor spatialProcessor;
	/**
	 * Holds only nodes built by addSceneNode(SpatialElement), each mapped back to its element;
	 * refreshScene uses the keys to know what to remove.
	 */
	private Map<Node, Object> objectMap;
	
	private final Group root;
	private final Group lightSpheres;
	/**
	 * Keyed by the PointLight node, so removeSceneNode can find and drop the marker sphere along
	 * with its light.
	 */
	private final Map<Node, Sphere> lightSphereMap = new HashMap<>();
	private final Group world;
	private final Group axis;
	/**
	 * Last listener passed to addWorldListener; while null, newly added groups get no listener.
	 */
	private ListChangeListener<Node> listener;
	
	public RingsViewerWorld() {
		this.spatialProcessor = new SpatialElementProcessor(colors);
		this.objectMap = new HashMap();
		
		this.root = new Group();
		this.lightSpheres = new Group();
		this.world = new Group();
		this.axis = UtilityObjectBuilder.build3DAxis();
	}

	SubScene build() {
		// The depth buffer is on and antialiasing is balanced; the fill set next is fully
		// transparent, so whatever lies behind the SubScene shows through.
		fxScene = new SubScene(root, 500, 500, true, SceneAntialiasing.BALANCED);
		fxScene.setFill(new Color(0.0, 0.0, 0.0, 0.0));
		// configureWorld places world under root, and createDefaultCamera sets mouseController,
		// which the listener and drawing methods dereference.
		configureWorld();
		createDefaultCamera();
		return fxScene;
	}

	private void configureWorld() {
		NodeProperties.setName(world, "Scene");
		NodeProperties.setName(axis, "Axis");
		NodeProperties.setDeletable(world, false);
		NodeProperties.setDeletable(axis, false);

		// The marker spheres sit outside world, so listeners attached to world never see them.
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
		// A null parent falls back to world; nodes that are not a Shape3D, Group or LightBase are
		// ignored.
		if (parent == null) parent = world;
		
		if (node instanceof Shape3D)
			addShape((Shape3D) node, parent);
		else if (node instanceof Group)
			addGroup((Group) node, parent);
		else if (node instanceof LightBase)
			addLight((LightBase) node, parent);
	}
	
	public void addSceneNode(SpatialElement element) {
		Node node = spatialProcessor.process(element);
		addSceneNode(node);
		objectMap.put(node, element);
	}

	private void addShape(Shape3D shape, Group parent) {
		parent.getChildren().add(shape);
	}

	private void addGroup(Group group, Group parent) {
		parent.getChildren().add(group);

		// Covers groups added after addWorldListener; groups already under world were reached by
		// its recursive walk at that time.
		if (listener != null) {
			addGroupListener(group, listener);
		}
	}

	private void addLight(LightBase light, Group parent) {
		parent.getChildren().add(light);
		
		// Only a PointLight gets a marker: a radius-5 sphere lit by the color converted from 7500
		// K, the same temperature stored on the light.
		if (light instanceof PointLight) {
			Sphere lightSphere = new Sphere(5);
			NodeProperties.setLightSphere(light, lightSphere);
			NodeProperties.setLightTemperature(light, 7500.0);
			
			Color color = new KelvinToRGBConverter().toColor(7500);
			PhongMaterial mat = new PhongMaterial(Color.WHITE);
			mat.setSelfIlluminationMap(UtilityObjectBuilder.makeSolidColorImage(color));
			lightSphere.setMaterial(mat);
			
			// Only translation and visibility are bound, so the sphere follows the light's
			// position and hides with it, but other transforms on the light are not mirrored.
			lightSphere.translateXProperty().bind(light.translateXProperty());
			lightSphere.translateYProperty().bind(light.translateYProperty());
			lightSphere.translateZProperty().bind(light.translateZProperty());
			lightSphere.visibleProperty().bind(light.visibleProperty());
			lightSpheres.getChildren().add(lightSphere);
			lightSphereMap.put(light, lightSphere);
		}
	}
	
	public void removeSceneNode(Node node) {
		// Nodes marked non-deletable, such as world, are left in place; a removed light also loses
		// its marker sphere.
		if (NodeProperties.isDeletable(node)) {
			Group parentGroup = (Group) node.getParent();
			parentGroup.getChildren().remove(node);
			Sphere lightSphere = lightSphereMap.remove(node);
			if (lightSphere != null) lightSpheres.getChildren().remove(lightSphere);
		}
	}
	
	public Map<Node, Object> getObjectMap() { return objectMap; }
	
	/**
	 * Empties content but keeps world and lightSpheres in root, along with any listener on world.
	 */
	public void reset() {
		getObjectMap().clear();
		getWorld().getChildren().clear();
		lightSpheres.getChildren().clear();
		lightSphereMap.clear();
	}
	
	public void refreshScene() {
		// Remove the nodes in the map from the scene
		getObjectMap().keySet().forEach(this::removeSceneNode);
		// Needed separately because removeSceneNode never touches objectMap.
		getObjectMap().clear();

		List<Object> contents;
		// The lock is held only for the copy, so the loop below iterates a snapshot.
		synchronized (scene) { contents = new ArrayList<>(scene); }
		
		contents.forEach(s -> {
			// Only SpatialSurface entries are rendered; their elements go back through
			// addSceneNode, which refills objectMap.
			if (s instanceof SpatialSurface) {
				addSceneNode(((SpatialSurface) s).getElement());
			}
		});
	}
	
	public Camera getActiveCamera() { return fxScene.getCamera(); }
	
	public void setActiveCamera(Camera camera) { fxScene.setCamera(camera); }

	public Group getWorld() { return world; }

	/**
	 * One listener is remembered for future groups; a second call sends new groups only the newer
	 * one.
	 */
	public void addWorldListener(ListChangeListener<Node> listener) {
		this.listener = listener;
		addGroupListener(world, listener);
	}

	public void addMouseListener(Consumer<Vector> listener) {
		mouseController.addMouseListener(listener);
	}

	public void addDrawListener(BiConsumer<Vector, Double> listener) {
		mouseController.addDrawListener(listener);
	}

	public void addStrokeListener(DrawStrokeListener listener) {
		mouseController.addStrokeListener(listener);
	}

	public void setDrawingEnabled(boolean enabled) {
		mouseController.setDrawingEnabled(enabled);
	}

	public boolean isDrawingEnabled() {
		return mouseController.isDrawingEnabled();
	}

	/**
	 * Depth-first, so the listener also sees changes in nested groups present at call time.
	 */
	private void addGroupListener(Group group, ListChangeListener<Node> listener) {
		group.getChildren().addListener(listener);

		for (Node child : group.getChildren()) {
			if (child instanceof Group) {
				addGroupListener((Group) child, listener);
			}
		}
	}
}
