/*
 * Selects audio files of a library by a text test on either the file's name or the path of the
 * folder holding it (relative to the library root, with '/' separators). Six tests are offered:
 * equals, starts with, ends with and contains, the first and last also ignoring case. The filter
 * can also rename or move a relative path so that it passes, which is how files imported into a
 * category are placed.
 */
package org.galbenia.audio.data;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * A test on the name or folder of an audio file.
 */
public class FileWaveDataProviderFilter {
	/** The part of a file the test reads. */
	public enum FilterOn {
		/** The file's name, with its extension. */
		NAME("Name"),
		/** The path of the file's folder, relative to the library root. */
		PATH("Path");

		private final String readableName;

		FilterOn(String readableName) { this.readableName = readableName; }

		/** The name shown to the user. */
		public String readableName() { return readableName; }

		/** The value whose readable name is given, or null when none has it. */
		public static FilterOn fromReadableName(String name) {
			for (FilterOn f : values()) {
				if (f.readableName.equals(name)) return f;
			}
			return null;
		}
	}

	/** The test applied to the text. */
	public enum FilterType {
		EQUALS("Equals"),
		EQUALS_IGNORE_CASE("Equals (ignore case)"),
		STARTS_WITH("Starts with"),
		ENDS_WITH("Ends with"),
		CONTAINS("Contains"),
		CONTAINS_IGNORE_CASE("Contains (ignore case)");

		private final String readableName;

		FilterType(String readableName) { this.readableName = readableName; }

		/** The name shown to the user. */
		public String readableName() { return readableName; }

		/** The value whose readable name is given, or null when none has it. */
		public static FilterType fromReadableName(String name) {
			for (FilterType f : values()) {
				if (f.readableName.equals(name)) return f;
			}
			return null;
		}

		/** Whether {@code text} passes this test against {@code filter}. */
		public boolean test(String text, String filter) {
			switch (this) {
				case EQUALS: return text.equals(filter);
				case EQUALS_IGNORE_CASE: return text.equalsIgnoreCase(filter);
				case STARTS_WITH: return text.startsWith(filter);
				case ENDS_WITH: return text.endsWith(filter);
				case CONTAINS: return text.contains(filter);
				case CONTAINS_IGNORE_CASE:
					return text.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
				default: throw new IllegalStateException();
			}
		}
	}

	private FilterOn filterOn;
	private FilterType filterType;
	private String filter;

	/** A filter on names equal to the empty text, to be set up afterwards (as from JSON). */
	public FileWaveDataProviderFilter() {
		this(FilterOn.NAME, FilterType.EQUALS, "");
	}

	/**
	 * @param filterOn   the part of the file tested
	 * @param filterType the test
	 * @param filter     the text tested against
	 */
	public FileWaveDataProviderFilter(FilterOn filterOn, FilterType filterType, String filter) {
		this.filterOn = filterOn;
		this.filterType = filterType;
		this.filter = filter;
	}

	public FilterOn getFilterOn() { return filterOn; }
	public void setFilterOn(FilterOn filterOn) { this.filterOn = filterOn; }

	public FilterType getFilterType() { return filterType; }
	public void setFilterType(FilterType filterType) { this.filterType = filterType; }

	public String getFilter() { return filter; }
	public void setFilter(String filter) { this.filter = filter; }

	/**
	 * Whether the file at the given path, relative to the library root with '/' separators,
	 * passes the filter.
	 */
	public boolean matches(String relativePath) {
		if (relativePath == null || filterOn == null || filterType == null) return false;
		String f = filter == null ? "" : filter;

		int slash = relativePath.lastIndexOf('/');
		String text = filterOn == FilterOn.NAME
				? relativePath.substring(slash + 1)
				: (slash < 0 ? "" : relativePath.substring(0, slash));
		return filterType.test(text, f);
	}

	/** Whether the provider's file, taken relative to the root of {@code tree}, passes. */
	public boolean matches(FileWaveDataProviderTree<?> tree, FileWaveDataProvider provider) {
		if (provider == null) return false;
		return matches(tree.getRelativePath(provider.getResourcePath()));
	}

	/**
	 * Every file of the tree that passes, as the providers its nodes supply.
	 */
	public Stream<FileWaveDataProvider> apply(FileWaveDataProviderTree<?> tree) {
		return tree.children()
				.map(node -> ((Supplier<?>) node).get())
				.filter(FileWaveDataProvider.class::isInstance)
				.map(FileWaveDataProvider.class::cast)
				.filter(p -> matches(tree, p));
	}

	/**
	 * A path close to the given relative path that passes this filter: for a name filter the
	 * file is renamed (the filter text replaces, starts or ends the name, or is added to it),
	 * for a path filter the file is moved into a folder that passes. A path that already passes
	 * comes back unchanged.
	 */
	public Path coerceToMatch(Path relativePath) {
		String text = relativePath.toString().replace('\\', '/');
		if (matches(text) || filterOn == null || filterType == null) return relativePath;

		String f = filter == null ? "" : filter;
		Path parent = relativePath.getParent();
		String name = relativePath.getFileName().toString();

		if (filterOn == FilterOn.NAME) {
			int dot = name.lastIndexOf('.');
			String stem = dot > 0 ? name.substring(0, dot) : name;
			String extension = dot > 0 ? name.substring(dot) : "";

			String renamed;
			switch (filterType) {
				case EQUALS:
				case EQUALS_IGNORE_CASE:
					renamed = f;
					break;
				case STARTS_WITH:
					renamed = f + name;
					break;
				case ENDS_WITH:
					// A filter naming its own extension ends the whole name; otherwise it ends
					// the stem and the extension is kept.
					renamed = f.contains(".") ? stem + f : stem + f + extension;
					break;
				default:
					renamed = stem + f + extension;
			}

			return parent == null ? Path.of(renamed) : parent.resolve(renamed);
		}

		// A path filter: the folder becomes one that passes.
		String folder = parent == null ? "" : parent.toString().replace('\\', '/');
		String moved;
		switch (filterType) {
			case EQUALS:
			case EQUALS_IGNORE_CASE:
			case STARTS_WITH:
				moved = f;
				break;
			default:
				moved = folder.isEmpty() ? f : folder + "/" + f;
		}

		return moved.isEmpty() ? Path.of(name) : Path.of(moved).resolve(name);
	}

	@Override
	public String toString() {
		return filterOn + " " + filterType + " \"" + filter + "\"";
	}
}
