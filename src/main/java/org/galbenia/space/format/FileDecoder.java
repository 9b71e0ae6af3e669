/*
 * Turns a file into one ShadableSurface, picking the decoder from an integer type code. Type 2
 * reads the surface object directly with XMLDecoder, while types 4, 8, 16 and 32 go through the
 * inherited decodeScene and are then reduced to a single surface. The file stream is opened and
 * closed here.
 */
package org.galbenia.space.format;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Scene;
import org.galbenia.space.SurfaceGroup;

public class FileDecoder extends ModelData {
	public static ShadableSurface decodeSurfaceFile(File f, int type, ExceptionListener l, ShadableSurface def) throws IOException {
		try (FileInputStream in = new FileInputStream(f)) {
			if (type == 2) {
				XMLDecoder d = new XMLDecoder(checkedXml(in));
				d.setExceptionListener(l);

				Object map = d.readObject();
				return (ShadableSurface) map;
			} else if (type == 4) {
				// All surfaces of the decoded scene become one group
				Scene<?> scene = decodeScene(in, 4, l, def);
				return new SurfaceGroup(scene.getSurfaces());
			} else if (type == 8 || type == 16 || type == 32) {
				// Only the first surface of the decoded scene is used
				Scene<?> scene = decodeScene(in, type, l, def);
				return (ShadableSurface) scene.get(0);
			}
		}

		// Reached for any other type code, after the stream has already been closed.
		return null;
	}
}
