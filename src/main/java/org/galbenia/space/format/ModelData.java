/*
 * Decodes a scene from a stream in one of the supported encodings: a JavaBeans XML file (as
 * FileEncoder writes), raw triangles, a GNU Triangulated Surface (GTS), a Wavefront OBJ file or
 * an ASCII PLY file. The mesh formats give a scene of one Mesh; raw triangles give a scene of
 * Triangles.
 */
package org.galbenia.space.format;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import io.galbenia.resource.UnicodeResource;

import org.galbenia.algebra.Vector;
import org.galbenia.color.ShadableSurface;
import org.galbenia.space.Mesh;
import org.galbenia.space.Scene;

/**
 * The scene encodings and their decoding.
 */
public class ModelData {
	/** A scene (or a single surface) written by {@link java.beans.XMLEncoder}. */
	public static final int XMLEncoding = 2;

	/** Raw triangles, as {@link RawResource} reads them. */
	public static final int RAWEncoding = 4;

	/**
	 * The GNU Triangulated Surface format: a line "vertexCount edgeCount faceCount", then one line
	 * "x y z" per vertex, one line "v1 v2" per edge (vertex numbers from 1) and one line
	 * "e1 e2 e3" per face (edge numbers from 1; consecutive edges share a vertex).
	 */
	public static final int GTSEncoding = 8;

	/** A Wavefront OBJ file, as {@link ObjResource} reads it. */
	public static final int OBJEncoding = 16;

	/** An ASCII PLY file, as {@link PlyResource} reads it. */
	public static final int PLYEncoding = 32;

	/** The methods that XMLEncoder names for the lists, maps and arrays of a scene. */
	private static final Set<String> XML_METHODS = Set.of("add", "put", "get", "set");

	/** The classes outside the project's own packages that an encoded scene may name. */
	private static final Set<String> XML_CLASSES = Set.of("java.beans.XMLDecoder",
			"java.lang.String", "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet",
			"boolean", "byte", "char", "short", "int", "long", "float", "double");

	/**
	 * Decodes a scene, with no default surface.
	 *
	 * @see #decodeScene(InputStream, int, ExceptionListener, ShadableSurface)
	 */
	public static Scene<?> decodeScene(InputStream in, int type, ExceptionListener l) throws IOException {
		return decodeScene(in, type, l, null);
	}

	/**
	 * Decodes a scene from the given stream.
	 *
	 * @param in   the encoded scene
	 * @param type one of the encodings above
	 * @param l    told of the problems the XML decoder recovers from; {@code null} for the
	 *             decoder's own reporting
	 * @param def  if not {@code null}, the surface of the scene when the stream holds none
	 * @throws IOException              if the stream cannot be read or is not of the encoding
	 * @throws IllegalArgumentException if the type is not one of the encodings
	 */
	public static Scene<?> decodeScene(InputStream in, int type, ExceptionListener l,
									ShadableSurface def) throws IOException {
		Scene<?> scene;

		if (type == XMLEncoding) {
			scene = decodeXml(in, l);
		} else if (type == RAWEncoding) {
			RawResource raw = new RawResource();
			load(raw, in);
			scene = new RawResource.SceneReader().transcode(raw).getScene();
		} else if (type == GTSEncoding) {
			scene = sceneOf(decodeGts(in));
		} else if (type == OBJEncoding) {
			scene = sceneOf(new ObjResource.MeshReader().transcode(new ObjResource(in)).getMesh());
		} else if (type == PLYEncoding) {
			PlyResource ply = new PlyResource();
			load(ply, in);
			scene = sceneOf(new PlyResource.MeshReader().transcode(ply).getMesh());
		} else {
			throw new IllegalArgumentException("Unknown scene encoding " + type);
		}

		if (scene.isEmpty() && def != null) {
			Scene<ShadableSurface> withDefault = sceneOf(def);
			withDefault.setCamera(scene.getCamera());
			withDefault.setLights(scene.getLights());
			return withDefault;
		}

		return scene;
	}

	private static Scene<?> decodeXml(InputStream in, ExceptionListener l) throws IOException {
		Object decoded;

		try (XMLDecoder d = new XMLDecoder(checkedXml(in), null, l)) {
			decoded = d.readObject();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException("The XML holds no object", e);
		}

		if (decoded instanceof Scene) return (Scene<?>) decoded;
		if (decoded instanceof ShadableSurface) return sceneOf((ShadableSurface) decoded);
		throw new IOException("The XML holds " + (decoded == null ? "null" : "a " + decoded.getClass().getName())
				+ ", not a scene or surface");
	}

	/**
	 * The XML read whole, once it is seen to name only the project's classes, plain values and the
	 * collections of {@link #XML_CLASSES}, and only the methods of {@link #XML_METHODS}, as
	 * FileEncoder writes; the XML decoder would make any other class and call any other method.
	 *
	 * @throws IOException if the stream cannot be read, is not XML or names anything else
	 */
	static InputStream checkedXml(InputStream in) throws IOException {
		byte[] xml = in.readAllBytes();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
				private StringBuilder className;

				@Override
				public void startElement(String uri, String local, String name, Attributes a) throws SAXException {
					checkClass(a.getValue("class"));
					checkMethod(a.getValue("method"));
					if (name.equals("method")) checkMethod(a.getValue("name"));
					className = name.equals("class") ? new StringBuilder() : null;
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (className != null) className.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String local, String name) throws SAXException {
					if (className != null) checkClass(className.toString().trim());
					className = null;
				}
			});
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("The XML is not a scene: " + e.getMessage(), e);
		}

		return new ByteArrayInputStream(xml);
	}

	private static void checkClass(String name) throws SAXException {
		if (name == null) return;
		// An array names its component: "[I" an int array, "[Lorg.galbenia.algebra.Vector;" one
		// of vectors.
		String component = name.replaceFirst("^\\[+(L(.*);|[ZBCSIJFD]$)", "$2");
		if (component.isEmpty() && name.startsWith("[")) return;
		if (XML_CLASSES.contains(component) || component.startsWith("org.galbenia.")
				|| component.startsWith("com.galbenia.")) return;
		throw new SAXException("it names the class " + name);
	}

	private static void checkMethod(String name) throws SAXException {
		if (name != null && !XML_METHODS.contains(name)) throw new SAXException("it names the method " + name);
	}

	private static Mesh decodeGts(InputStream in) throws IOException {
		TextFormatReader r = new TextFormatReader("GTS", in);
		double[] counts = r.values(r.next(), 3);

		Vector[] vertices = new Vector[count(r, counts[0])];
		for (int i = 0; i < vertices.length; i++) {
			double[] c = r.values(r.next(), 3);
			vertices[i] = new Vector(c[0], c[1], c[2]);
		}

		int[][] edges = new int[count(r, counts[1])][];
		for (int i = 0; i < edges.length; i++) {
			double[] e = r.values(r.next(), 2);
			edges[i] = new int[] { index(r, e[0], vertices.length, "vertex"), index(r, e[1], vertices.length, "vertex") };
		}

		int[][] faces = new int[count(r, counts[2])][];
		for (int i = 0; i < faces.length; i++) {
			double[] f = r.values(r.next(), 3);
			faces[i] = triangle(edges[index(r, f[0], edges.length, "edge")],
								edges[index(r, f[1], edges.length, "edge")],
								edges[index(r, f[2], edges.length, "edge")]);
			if (faces[i] == null) throw r.error("the edges of the face do not make a triangle");
		}

		return new Mesh(vertices, faces);
	}

	/**
	 * The vertices of the triangle whose edges are given in order around it, starting with the
	 * vertex of the first edge that the second edge does not share; {@code null} if the edges do
	 * not make a triangle.
	 */
	private static int[] triangle(int[] e1, int[] e2, int[] e3) {
		int shared;
		if (e1[1] == e2[0] || e1[1] == e2[1]) {
			shared = e1[1];
		} else if (e1[0] == e2[0] || e1[0] == e2[1]) {
			shared = e1[0];
		} else {
			return null;
		}

		int start = e1[0] == shared ? e1[1] : e1[0];
		int end = e2[0] == shared ? e2[1] : e2[0];
		if (start == end || start == shared || end == shared) return null;

		boolean closed = (e3[0] == end && e3[1] == start) || (e3[0] == start && e3[1] == end);
		return closed ? new int[] { start, shared, end } : null;
	}

	private static int count(TextFormatReader r, double value) throws IOException {
		if (value < 0 || value != Math.rint(value)) throw r.error(number(value) + " is not a count");
		return (int) value;
	}

	/** The index from 0 of the item numbered {@code value} from 1. */
	private static int index(TextFormatReader r, double value, int count, String item) throws IOException {
		if (value < 1 || value > count || value != Math.rint(value)) {
			throw r.error("there is no " + item + " " + number(value) + " of " + count);
		}

		return (int) value - 1;
	}

	private static String number(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}

	private static void load(UnicodeResource r, InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		r.load(data, 0, data.length);
	}

	private static <T extends ShadableSurface> Scene<T> sceneOf(T surface) {
		Scene<T> scene = new Scene<>();
		scene.add(surface);
		return scene;
	}
}
