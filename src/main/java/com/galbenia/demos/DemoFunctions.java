/*
 * The demonstration scenes offered by the modelling dashboard's Demos menu and the function that
 * loads one into the viewer (clearing the scene first).
 */
package com.galbenia.demos;

import com.galbenia.util.NodeProperties;
import com.galbenia.viewer.RingsViewerModel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.AmbientLight;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Sphere;

/**
 * The list of demos and how to load one.
 */
public final class DemoFunctions {
	private DemoFunctions() { }

	/**
	 * The demos, in menu order: "Primitives" (a box, a sphere and a cylinder under a point
	 * light) and "Sphere Ring" (twelve spheres on a circle of radius 150 with ambient light).
	 */
	public static List<Demo> getModelDemos() {
		return List.of(new Demo("Primitives", DemoFunctions::primitives),
				new Demo("Sphere Ring", DemoFunctions::sphereRing));
	}

	/**
	 * Clears the viewer's scene and adds the demo's nodes.
	 */
	public static void loadDemo(Demo demo, RingsViewerModel model) {
		model.reset();
		demo.build().forEach(model::addSceneNode);
	}

	private static List<Node> primitives() {
		Box box = named(new Box(60, 60, 60), "Box", Color.STEELBLUE);
		box.setTranslateX(-100);
		Sphere sphere = named(new Sphere(35), "Sphere", Color.INDIANRED);
		Cylinder cylinder = named(new Cylinder(25, 80), "Cylinder", Color.SEAGREEN);
		cylinder.setTranslateX(100);

		PointLight light = new PointLight(Color.WHITE);
		light.setTranslateY(-200);
		light.setTranslateZ(-200);
		NodeProperties.setName(light, "Light");

		return List.of(box, sphere, cylinder, light);
	}

	private static List<Node> sphereRing() {
		List<Node> nodes = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			double a = 2 * Math.PI * i / 12;
			Sphere s = named(new Sphere(12), "Sphere " + (i + 1), Color.hsb(30.0 * i, 0.7, 0.9));
			s.setTranslateX(150 * Math.cos(a));
			s.setTranslateY(150 * Math.sin(a));
			nodes.add(s);
		}

		AmbientLight ambient = new AmbientLight(Color.gray(0.8));
		NodeProperties.setName(ambient, "Ambient Light");
		nodes.add(ambient);
		return nodes;
	}

	private static <T extends javafx.scene.shape.Shape3D> T named(T shape, String name, Color color) {
		shape.setMaterial(new PhongMaterial(color));
		NodeProperties.setName(shape, name);
		return shape;
	}
}
