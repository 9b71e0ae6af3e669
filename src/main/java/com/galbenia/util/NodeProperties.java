/*
 * Extra properties of scene nodes kept in each node's own property map (Node.getProperties()):
 * the name shown in the scene tree and editors, whether the user may delete the node, and for
 * lights the marker sphere and the colour temperature in kelvin.
 */
package com.galbenia.util;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.shape.Sphere;

/**
 * Static accessors for the viewer's properties of a node.
 */
public final class NodeProperties {
	private static final String NAME = NodeProperties.class.getName() + ".name";
	private static final String DELETABLE = NodeProperties.class.getName() + ".deletable";
	private static final String LIGHT_SPHERE = NodeProperties.class.getName() + ".lightSphere";
	private static final String LIGHT_TEMPERATURE = NodeProperties.class.getName() + ".lightTemperature";

	/** The temperature a light is given when none was set, in kelvin. */
	public static final double DEFAULT_TEMPERATURE = 6500.0;

	private NodeProperties() { }

	/**
	 * The name property of the node, or null when the node has not been named.
	 */
	public static StringProperty getName(Node node) {
		return (StringProperty) node.getProperties().get(NAME);
	}

	/**
	 * Names the node. The node keeps one name property, so anything bound to it sees the change.
	 *
	 * @return the node's name property
	 */
	public static StringProperty setName(Node node, String name) {
		StringProperty property = getName(node);
		if (property == null) {
			property = new SimpleStringProperty(node, "name", name);
			node.getProperties().put(NAME, property);
		} else {
			property.set(name);
		}

		return property;
	}

	/**
	 * Whether the user may delete the node; true unless set otherwise.
	 */
	public static boolean isDeletable(Node node) {
		Object value = node.getProperties().get(DELETABLE);
		return value == null || (Boolean) value;
	}

	/** Marks whether the user may delete the node. */
	public static void setDeletable(Node node, boolean deletable) {
		node.getProperties().put(DELETABLE, deletable);
	}

	/** The marker sphere shown for a light, or null. */
	public static Sphere getLightSphere(Node light) {
		return (Sphere) light.getProperties().get(LIGHT_SPHERE);
	}

	/** Sets the marker sphere shown for a light. */
	public static void setLightSphere(Node light, Sphere sphere) {
		light.getProperties().put(LIGHT_SPHERE, sphere);
	}

	/**
	 * The colour temperature of a light in kelvin; a light without one is given
	 * {@link #DEFAULT_TEMPERATURE}.
	 */
	public static DoubleProperty getLightTemperature(Node light) {
		DoubleProperty property = (DoubleProperty) light.getProperties().get(LIGHT_TEMPERATURE);
		if (property == null) {
			property = new SimpleDoubleProperty(light, "temperature", DEFAULT_TEMPERATURE);
			light.getProperties().put(LIGHT_TEMPERATURE, property);
		}

		return property;
	}

	/** Sets the colour temperature of a light in kelvin. */
	public static void setLightTemperature(Node light, double kelvin) {
		getLightTemperature(light).set(kelvin);
	}
}
