/*
 * Reads Wavefront OBJ text into a Mesh. The resource supplies an input stream, either one given at
 * construction or the one from UnicodeResource. MeshReader scans that stream line by line through
 * TextFormatReader, turning vertex lines into Vectors and face lines into zero-based index
 * triples, and wraps the result in a MeshResource.
 */
package org.galbenia.space.format;

import io.galbenia.resource.ResourceTranscoder;
import io.galbenia.resource.UnicodeResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.galbenia.algebra.Vector;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.space.Mesh;

public class ObjResource extends UnicodeResource {
	private InputStream in;

	public ObjResource() { }

	public ObjResource(File file) throws IOException {
		super(file);
	}

	public ObjResource(InputStream resource) {
		super("");
		this.in = resource;
	}

	@Override
	public InputStream getInputStream() {
		// A stream given to the constructor takes precedence over the one the superclass would
		// open.
		if (in != null) return in;
		return super.getInputStream();
	}

	/** Reads a Wavefront OBJ file as a {@link Mesh} of triangles. */
	public static class MeshReader implements ResourceTranscoder<ObjResource, MeshResource>, ConsoleFeatures {
		@Override
		public MeshResource transcode(ObjResource r) throws IOException {
			TextFormatReader in = new TextFormatReader("OBJ", r.getInputStream());

			List<Vector> points = new ArrayList<>();
			List<int[]> faces = new ArrayList<>();
			boolean polygons = false;

			String line;

			// Lines that start with neither "v " nor "f ", such as comments, normals or texture
			// coordinates, are ignored.
			while ((line = in.nextOrNull()) != null) {
				if (line.startsWith("v ")) {
					double[] d = in.values(line.substring(2), 3);
					points.add(new Vector(d[0], d[1], d[2]));
				} else if (line.startsWith("f ")) {
					String entries[] = line.substring(2).trim().split("\\s+");
					if (entries.length < 3) {
						throw in.error("a face needs at least three vertices");
					}

					// Records whether any face had more than three corners, so the warning after
					// the loop is issued once rather than per face.
					polygons = polygons | entries.length > 3;

					try {
						faces.add(triangle(entries));
					} catch (NumberFormatException e) {
						warn(in.error("skipping a face whose vertex index is not a number").getMessage());
					}
				}
			}

			if (polygons) {
				warn("Some faces are not triangles; only their first three vertices were used");
			}

			return new MeshResource(new Mesh(points.toArray(new Vector[0]), faces.toArray(new int[0][])));
		}

		/** Parses the corner entries of an OBJ face line. An entry may be
		 *  just the vertex index ("3"), or may also reference the texture
		 *  coordinate and/or normal ("3/2", "3//1" or "3/2/1"); only the
		 *  vertex index is used. */
		private static int[] triangle(String entries[]) {
			int[] face = new int[3];
			for (int i = 0; i < 3; i++) {
				// OBJ indices start at 1, so the entry "3/2/1" keeps "3" and stores 3 - 1 = 2.
				face[i] = Integer.parseInt(entries[i].split("/")[0]) - 1;
			}
			return face;
		}
	}
}
