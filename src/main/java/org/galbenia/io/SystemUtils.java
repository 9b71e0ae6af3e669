/*
 * Reads settings and facts about the machine. A setting is a Java system property of the given
 * name or, when no such property is set, an environment variable of that name; getInt and
 * isEnabled parse it. isMacOS reports the running operating system. The local and shared
 * destinations are the folders where the programs keep their files: by default under the user's
 * home, moved with the settings AR_LOCAL_DESTINATION and AR_SHARED_DESTINATION, read on every call.
 */
package org.galbenia.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

/**
 * Settings, operating-system checks and the folders the programs write to.
 */
public final class SystemUtils {
	/** Setting that moves the local destination. */
	private static final String LOCAL_DESTINATION_SETTING = "AR_LOCAL_DESTINATION";

	/** Setting that moves the shared destination. */
	private static final String SHARED_DESTINATION_SETTING = "AR_SHARED_DESTINATION";

	/** Folder under the user's home that holds both default destinations. */
	private static final String HOME_FOLDER = ".galbenia";

	private SystemUtils() { }

	/**
	 * The value of a setting: the system property of that name if it is set, otherwise the
	 * environment variable of that name if it is set, otherwise the default.
	 *
	 * @param name         the name of the property and of the variable
	 * @param defaultValue returned when neither is set; may be {@code null}
	 * @return the value found, unchanged, or the default
	 */
	public static String getProperty(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value == null) value = System.getenv(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * A setting read as a whole number.
	 *
	 * @param name the name of the setting
	 * @return the number, or empty when the setting is unset or blank; a value that is not a whole
	 *         number is reported as a warning and also gives empty
	 */
	public static Optional<Integer> getInt(String name) {
		String value = getProperty(name, null);
		if (value == null || value.isBlank()) return Optional.empty();

		try {
			return Optional.of(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			Console.root().warn(name + " is not a whole number: \"" + value + "\"; it is ignored", null);
			return Optional.empty();
		}
	}

	/**
	 * A setting read as a switch. {@code true}, {@code yes}, {@code on}, {@code enabled} and
	 * {@code 1} turn it on; {@code false}, {@code no}, {@code off}, {@code disabled} and
	 * {@code 0} turn it off; case and surrounding spaces are ignored.
	 *
	 * @param name the name of the setting
	 * @return whether it is on, or empty when it is unset or blank; any other value is reported as
	 *         a warning and also gives empty
	 */
	public static Optional<Boolean> isEnabled(String name) {
		String value = getProperty(name, null);
		if (value == null || value.isBlank()) return Optional.empty();

		switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "true": case "yes": case "on": case "enabled": case "1":
				return Optional.of(true);
			case "false": case "no": case "off": case "disabled": case "0":
				return Optional.of(false);
			default:
				Console.root().warn(name + " is neither on nor off: \"" + value + "\"; it is ignored", null);
				return Optional.empty();
		}
	}

	/**
	 * Whether this program runs on macOS, judged from the {@code os.name} system property.
	 *
	 * @return {@code true} on macOS
	 */
	public static boolean isMacOS() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return os.startsWith("mac") || os.contains("darwin");
	}

	/**
	 * The folder where this machine's own files are kept (settings, library state, captures):
	 * the value of {@code AR_LOCAL_DESTINATION} when set, otherwise {@code ~/.galbenia/local}.
	 * It is created when missing; when it cannot be created a warning is written and the path is
	 * still returned, so that a caller checking whether it is writable finds out.
	 *
	 * @return the absolute path of the folder
	 */
	public static Path getLocalDestination() {
		return destination(LOCAL_DESTINATION_SETTING, "local");
	}

	/**
	 * A file or folder in the local destination. Nothing is created for the name itself.
	 *
	 * @param name a name relative to {@link #getLocalDestination()}
	 * @return the absolute path, as text
	 */
	public static String getLocalDestination(String name) {
		return getLocalDestination().resolve(name).toString();
	}

	/**
	 * A file or folder in the shared destination, the folder for files meant to be read by other
	 * programs and other installations: the value of {@code AR_SHARED_DESTINATION} when set,
	 * otherwise {@code ~/.galbenia/shared}. The folder is created when missing, as for
	 * {@link #getLocalDestination()}.
	 *
	 * @param name a name relative to the shared destination
	 * @return the absolute path, as text
	 */
	public static String getSharedDestination(String name) {
		return destination(SHARED_DESTINATION_SETTING, "shared").resolve(name).toString();
	}

	/**
	 * Creates a folder and any missing parents.
	 *
	 * @param directory the folder
	 * @return the same path, for chaining
	 * @throws UncheckedIOException when it cannot be created, or a file that is not a folder is
	 *                              in the way
	 */
	public static Path ensureDirectoryExists(Path directory) {
		try {
			Files.createDirectories(directory);
			return directory;
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to create the folder " + directory, e);
		}
	}

	/**
	 * The folder named by a setting, or the default one under the user's home; a leading
	 * {@code ~} in the setting stands for the home folder, and a relative path is taken from the
	 * working folder.
	 */
	private static Path destination(String setting, String defaultFolder) {
		Path home = Path.of(System.getProperty("user.home"));
		String configured = getProperty(setting, null);

		Path folder;
		if (configured == null || configured.isBlank()) {
			folder = home.resolve(HOME_FOLDER).resolve(defaultFolder);
		} else {
			String path = configured.trim();
			if (path.equals("~")) {
				folder = home;
			} else if (path.startsWith("~/") || path.startsWith("~" + File.separator)) {
				folder = home.resolve(path.substring(2));
			} else {
				folder = Path.of(path);
			}
		}

		folder = folder.toAbsolutePath().normalize();
		try {
			Files.createDirectories(folder);
		} catch (IOException e) {
			Console.root().warn("Unable to create the folder " + folder + " (" + setting + "): " + e, null);
		}

		return folder;
	}
}
