package io.flowtree.jobs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One source file, read from disk, with the little that the dispatch design depends on: which
 * fully qualified type it declares, and which type among a set of candidates it leans on.
 *
 * <p>The second is deliberately crude: names are matched with regular expressions rather than a
 * tokeniser.
 */
record JavaSourceFile(String path, String text) {

	/** package declaration */
	private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

	/**
	 * Read one file out of a checkout.
	 *
	 * @param workingDirectory checkout root
	 * @param path repository relative path
	 * @return the file
	 * @throws IOException when the file cannot be read
	 */
	static JavaSourceFile read(String workingDirectory, String path) throws IOException {

		return new JavaSourceFile(path, Files.readString(Path.of(workingDirectory, path), StandardCharsets.UTF_8));
	}

	/** @return the declared package, or the empty string for the default package */
	String packageName() {

		// Only the first match counts, so a package line inside a leading comment would be taken
		// instead of the real declaration.
		Matcher m = PACKAGE.matcher(text);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * The fully qualified name of the type this file declares. Taken from the file name rather than
	 * from any declaration inside it: one public type per file is the java convention, and reading
	 * it from the name cannot be fooled by a <code>class Floor</code> buried in a comment.
	 *
	 * @return package qualified type name, e.g. io.flowtree.jobs.ManifestTool
	 */
	String namedType() {

		String name = new File(path).getName();
		// A path without the .java suffix keeps its full file name as the type name.
		if (name.endsWith(".java"))
			name = name.substring(0, name.length() - ".java".length());

		String pkg = packageName();
		return pkg.isEmpty() ? name : pkg + "." + name;
	}

	/**
	 * The first of <code>types</code> this file plausibly references, in the collection's order.
	 * A type is referenced when its fully qualified name appears, or when its simple name appears
	 * and the type is visible without a single-type import: it lives in this file's package or its
	 * package is imported with a wildcard.
	 *
	 * @param types fully qualified candidate names, in preference order
	 * @return first candidate referenced, or null when the file stands alone
	 */
	String firstReferenced(Collection<String> types) {

		String pkg = packageName();
		for (String fqn : types) {
			if (mentions(fqn)) return fqn;

			int dot = fqn.lastIndexOf('.');
			String typePkg = dot < 0 ? "" : fqn.substring(0, dot);

			// A single-type import is not checked here because it would already contain the fully
			// qualified name, which mentions caught above. The default package has typePkg "" and
			// is visible only to files that are also in it.
			boolean visible = typePkg.equals(pkg)
							  || Pattern.compile("\\bimport\\s+" + Pattern.quote(typePkg) + "\\s*\\.\\s*\\*\\s*;")
							  .matcher(text).find();

			// When dot is -1, substring(0) keeps the whole name, so an unqualified candidate is
			// searched as is.
			if (visible && mentions(fqn.substring(dot + 1)))
				return fqn;
		}
		return null;
	}

	/** @return true when the name appears somewhere in the file, not as part of a longer name */
	private boolean mentions(String name) {

		// The lookbehind rejects a preceding dot so a simple name is not matched as the tail of
		// some other qualified name; the lookahead stops Floor matching inside FloorPlan.
		return Pattern.compile("(?<![\\w.$])" + Pattern.quote(name) + "(?![\\w$])").matcher(text).find();
	}
}
