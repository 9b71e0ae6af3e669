package org.galbenia.space.format;

import io.galbenia.resource.ResourceTranscoder;
import io.galbenia.resource.UnicodeResource;

import java.io.IOException;

import org.galbenia.algebra.Vector;
import org.galbenia.color.RGB;
import org.galbenia.color.Shader;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.space.Scene;
import org.galbenia.space.Triangle;

/** A resource for a simple exchange of triangles: either a vertex list and
 *  a list of triangles referencing it by index, or one triangle per line
 *  as nine coordinates. */
public class RawResource extends UnicodeResource {
	/** Reads a raw triangle file as a {@link Scene} of {@link Triangle}s
	 *  with a plain white surface. */
	public static class SceneReader implements ResourceTranscoder<RawResource, SceneResource<Triangle>>, ConsoleFeatures {
		@Override
		public SceneResource<Triangle> transcode(RawResource r) throws IOException {
			Scene<Triangle> scene = new Scene<>();

			TextFormatReader in = new TextFormatReader("RAW", r.getInputStream());
			String line = in.nextOrNull();
			if (line == null) return new SceneResource<>(scene);

			if (line.trim().split("\\s+").length == 2) {
				double[] counts = in.values(line, 2);

				Vector[] vertices = new Vector[(int) counts[0]];
				for (int i = 0; i < vertices.length; i++) {
					double[] coord = in.values(in.next(), 3);
					vertices[i] = new Vector(coord[0], coord[1], coord[2]);
				}

				for (int i = 0; i < (int) counts[1]; i++) {
					double[] indices = in.values(in.next(), 3);
					scene.add(triangle(vertices[(int) indices[0]], vertices[(int) indices[1]],
									vertices[(int) indices[2]]));
				}
			} else {
				while (line != null) {
					try {
						double[] c = in.values(line, 9);
						scene.add(triangle(new Vector(c[0], c[1], c[2]), new Vector(c[3], c[4], c[5]),
									new Vector(c[6], c[7], c[8])));
					} catch (IOException e) {
						warn("Skipping a line that is not a triangle: " + e.getMessage());
					}
					line = in.nextOrNull();
				}
			}

			return new SceneResource<>(scene);
		}

		private static Triangle triangle(Vector v1, Vector v2, Vector v3) {
			Triangle t = new Triangle(v1, v2, v3);
			t.setColor(new RGB(1.0, 1.0, 1.0));
			t.setShaders(new Shader[0]);
			return t;
		}
	}
}
