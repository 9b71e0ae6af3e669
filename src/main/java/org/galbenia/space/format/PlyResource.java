package org.galbenia.space.format;

import io.galbenia.resource.ResourceTranscoder;
import io.galbenia.resource.UnicodeResource;

import java.io.File;
import java.io.IOException;

import org.galbenia.io.ConsoleFeatures;
import org.galbenia.space.DefaultVertexData;
import org.galbenia.space.Mesh;

/** A resource for polygon mesh files of the Stanford PLY (Polygon File
 *  Format) family. Only the ASCII flavour is read. */
public class PlyResource extends UnicodeResource {
	/** When enabled, progress is logged while loading large vertex and
	 *  face lists. */
	public static boolean enableVerbose = false;

	private static final int PROGRESS_INTERVAL = 100000;

	public PlyResource() { }

	public PlyResource(File file) throws IOException {
		super(file);
	}

	/** Reads a PLY file as a {@link Mesh} of triangles. */
	public static class MeshReader implements ResourceTranscoder<PlyResource, MeshResource>, ConsoleFeatures {
		@Override
		public MeshResource transcode(PlyResource r) throws IOException {
			TextFormatReader in = new TextFormatReader("PLY", r.getInputStream());

			int vertexCount = 0;
			int faceCount = 0;

			String line = in.next();

			while (line.startsWith("end_header") == false) {
				if (line.startsWith("element vertex")) {
					vertexCount = count(line);
				} else if (line.startsWith("element face")) {
					faceCount = count(line);
				}

				line = in.next();
			}

			DefaultVertexData data = new DefaultVertexData(vertexCount, faceCount);

			int v = 0;
			while (v < vertexCount) {
				double[] point = in.values(in.next(), 3);
				data.getVertices().set(v, point[0], point[1], point[2]);
				v++;
				progress(v, vertexCount, "vertices");
			}

			int indicesSkipped = 0;

			int f = 0;
			while (f < faceCount) {
				double[] indices = in.values(in.next(), 4);
				if ((int) indices[0] != 3) indicesSkipped++;
				data.setTriangle(f, (int) indices[1], (int) indices[2], (int) indices[3]);
				f++;
				progress(f, faceCount, "faces");
			}

			if (indicesSkipped > 0) {
				warn("Some faces are not triangles; only their first three vertices were used");
			}

			log("Loaded " + vertexCount + " vertices and " + faceCount + " faces");
			return new MeshResource(new Mesh(data));
		}

		/** Reads the count referenced by an "element vertex"/"element face" header line. */
		private static int count(String elementLine) {
			return Integer.parseInt(elementLine.substring(elementLine.lastIndexOf(" ") + 1).trim());
		}

		private void progress(int loaded, int total, String item) {
			if (enableVerbose && (loaded % PROGRESS_INTERVAL) == 0) {
				log(loaded + " of " + total + " " + item + " loaded");
			}
		}
	}
}
