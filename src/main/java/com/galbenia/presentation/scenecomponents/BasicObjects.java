/*
 * Lists the objects a user can add, each with a display name and a build method that returns a new
 * JavaFX node on every call. Menus and button grids iterate values(), so the declaration order
 * sets their display order.
 */
package com.galbenia.presentation.scenecomponents;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PointLight;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;

public enum BasicObjects {
	GROUP("Group") {
		@Override
		public Node build() {
			return new Group();
		}
	},

	CUBE("Cube") {
		@Override
		public Node build() {
			return new Box(50, 50, 50);
		}
	},

	SPHERE("Sphere") {
		@Override
		public Node build() {
			return new Sphere(50);
		}
	},

	PLANE("Plane") {
		@Override
		public Node build() {
			TriangleMesh m = new TriangleMesh();

			// A single texture coordinate (0,0) that every face vertex refers to.
			m.getTexCoords().addAll(0, 0);

			int w = 100;
			// Four corners of a 200 x 200 square in the y = 0 plane, spanning -100 to 100 on both
			// x and z.
			m.getPoints().addAll(
					-w, 0, -w,
					-w, 0, w,
					w, 0, w,
					w, 0, -w
			);

			// Each face is three point/texcoord index pairs; the triangles (0,2,1) and (0,3,2)
			// together cover the square.
			m.getFaces().addAll(
					0,0, 2,0, 1,0,
					0,0, 3,0, 2,0
			);

			MeshView meshView = new MeshView(m);
			// With culling off, the square is drawn when seen from above and from below.
			meshView.setCullFace(CullFace.NONE);
			return meshView;
		}
	},

	POINT_LIGHT("Point Light") {
		@Override
		public Node build() {
			return new PointLight();
		}
	};

	private String friendlyName;

	BasicObjects(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public abstract Node build();
}
