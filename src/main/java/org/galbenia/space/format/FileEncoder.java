/*
 * Writes a Scene with java.beans XML serialization. The File overload opens the output and
 * delegates to the stream overload, which acts only on XMLEncoding.
 */
package org.galbenia.space.format;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.galbenia.space.Scene;

public class FileEncoder {
	public static final int XMLEncoding = 2;
	public static final int GTSEncoding = 8; // Gnu Triangulated Surface Format (GTS)

	public static void encodeSceneFile(Scene s, File f, int type) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			encodeSceneFile(s, out, type);
		}
	}

	public static void encodeSceneFile(Scene s, OutputStream out, int type) throws IOException {
		// Any other type, GTSEncoding included, writes nothing and raises no error.
		if (type == XMLEncoding) {
			// Closing the encoder flushes the XML and also closes out.
			try (XMLEncoder encoder = new XMLEncoder(out)) {
				encoder.writeObject(s);
			}
		}
	}
}
