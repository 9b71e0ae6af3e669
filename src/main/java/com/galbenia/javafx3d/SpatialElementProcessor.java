/*
 * Converts spatial layout elements (org.galbenia.spatial) into JavaFX 3D nodes for the viewer:
 * a SpatialGroup becomes a Group moved to the group's position holding its converted elements;
 * a dot SpatialValue becomes a small sphere coloured by its temperature; any other SpatialValue
 * becomes a cell (box) coloured by its index (alternate shade when alt); a bare element becomes a
 * sphere in DEFAULT_COLOR. Also converts JavaFX points to framework vectors.
 */
package com.galbenia.javafx3d;

import com.galbenia.ui.ColorManager;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;

import org.galbenia.algebra.Vector;
import org.galbenia.spatial.SpatialElement;
import org.galbenia.spatial.SpatialGroup;
import org.galbenia.spatial.SpatialValue;

/**
 * Turns spatial elements into JavaFX nodes.
 */
public class SpatialElementProcessor {
	/** The colour of elements that have no colour of their own; the start-up sets it to the accent. */
	public static Color DEFAULT_COLOR = Color.web("#4d9de0");

	/** Radius of a dot of value 0; larger values give larger dots. */
	public static final double DOT_RADIUS = 1.0;
	/** Edge of a cell. */
	public static final double CELL_SIZE = 4.0;

	private final ColorManager colors;

	/**
	 * A processor taking index and temperature colours from the given manager.
	 */
	public SpatialElementProcessor(ColorManager colors) {
		this.colors = colors;
	}

	/**
	 * The node for an element, or null for null.
	 */
	public Node process(SpatialElement element) {
		if (element == null) return null;

		if (element instanceof SpatialGroup) {
			Group group = new Group();
			place(group, element.getPosition());
			for (SpatialElement e : ((SpatialGroup) element).getElements()) {
				Node child = process(e);
				if (child != null) group.getChildren().add(child);
			}

			return group;
		}

		Shape3D shape;
		Color color;

		if (element instanceof SpatialValue) {
			SpatialValue<?> value = (SpatialValue<?>) element;
			if (value.isDot()) {
				shape = new Sphere(DOT_RADIUS * (1.0 + Math.max(0.0, value.getValue())));
				color = colors.colorForTemperature(value.getTemperature());
			} else {
				shape = new Box(CELL_SIZE, CELL_SIZE, CELL_SIZE);
				if (value.getIndex() < 0) {
					color = DEFAULT_COLOR;
				} else {
					color = value.isAlt() ? colors.getAltColor(value.getIndex()) : colors.getMainColor(value.getIndex());
				}
			}
		} else {
			shape = new Sphere(DOT_RADIUS);
			color = DEFAULT_COLOR;
		}

		PhongMaterial material = new PhongMaterial(color);
		material.setSpecularColor(color.brighter());
		shape.setMaterial(material);
		place(shape, element.getPosition());
		return shape;
	}

	private static void place(Node node, Vector position) {
		if (position == null) return;
		node.setTranslateX(position.getX());
		node.setTranslateY(position.getY());
		node.setTranslateZ(position.getZ());
	}

	/**
	 * The vector with the point's coordinates, or null for null (a ray that misses gives null).
	 */
	public static Vector vector(Point3D point) {
		return point == null ? null : new Vector(point.getX(), point.getY(), point.getZ());
	}
}
