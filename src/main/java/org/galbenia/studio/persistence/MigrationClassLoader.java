/*
 * Reads data written by earlier versions whose classes have since been renamed. A table maps each
 * former class name to its current one; migrateStream rewrites the class names in an XML bean
 * stream (the form XMLEncoder writes) by that table, and the loader itself resolves a former name
 * to the current class.
 */
package org.galbenia.studio.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves renamed classes of stored data.
 */
public class MigrationClassLoader extends ClassLoader {
	/** Current class names, by the former names they replace. */
	private static final Map<String, String> renamed = new ConcurrentHashMap<>();

	private static final Pattern CLASS_ATTRIBUTE = Pattern.compile("class=\"([^\"]+)\"");

	/** A loader that delegates to the given parent after mapping former names. */
	public MigrationClassLoader(ClassLoader parent) {
		super(parent);
	}

	/** Records that the class {@code formerName} is now {@code currentName}. */
	public static void rename(String formerName, String currentName) {
		renamed.put(formerName, currentName);
	}

	/** The current name of a class, given a former or current one. */
	public static String currentName(String name) {
		return renamed.getOrDefault(name, name);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(currentName(name), resolve);
	}

	/**
	 * The given XML bean stream with every former class name replaced by its current one. The
	 * stream is read fully.
	 *
	 * @throws IOException when the stream cannot be read
	 */
	public static InputStream migrateStream(InputStream in) throws IOException {
		String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = CLASS_ATTRIBUTE.matcher(xml);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement("class=\"" + currentName(m.group(1)) + "\""));
		}
		m.appendTail(out);
		return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
	}
}
