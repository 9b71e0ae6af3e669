/*
 * Points the AU host code at a helper for a test: writes a small launcher script into a folder
 * of the test and sets the system property rings.auhost.executable to it. The launcher starts the
 * RingsAUHost stand-in (stubs/auhost/RingsAUHost, run with python3) with extra options, or runs a
 * shell body the test gives, so a test can also play a helper that fails. The socket goes into
 * the same folder (rings.appgroup.container), so nothing is left in the temporary folder.
 */
package com.galbenia.audio.auhost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Launchers for the RingsAUHost stand-in in tests.
 */
public final class AUHostStandIns {
	/** The system property AUHostManager reads. */
	public static final String EXECUTABLE_PROPERTY = "rings.auhost.executable";

	/** The system property naming the folder of the socket. */
	private static final String SOCKET_FOLDER_PROPERTY = "rings.appgroup.container";

	private AUHostStandIns() { }

	/**
	 * Uses the stand-in, started with the given extra options.
	 *
	 * @param folder  a folder of the test for the launcher
	 * @param options options after --socket PATH, e.g. --no-window-server
	 * @return the launcher
	 */
	public static Path useStandIn(File folder, String... options) throws IOException {
		Path standIn = Path.of("stubs/auhost/RingsAUHost").toAbsolutePath();
		if (!Files.isRegularFile(standIn)) throw new IOException("The stand-in is missing at " + standIn);
		StringBuilder body = new StringBuilder("exec python3 '").append(standIn).append("' \"$@\"");
		for (String option : options) body.append(" '").append(option).append("'");
		return useScript(folder, body.toString());
	}

	/**
	 * Uses a launcher with the given shell body; "$2" is the socket path, in the same folder.
	 *
	 * @param folder a folder of the test for the launcher
	 * @param body   the shell commands
	 * @return the launcher
	 */
	public static Path useScript(File folder, String body) throws IOException {
		Path launcher = folder.toPath().resolve("RingsAUHost");
		Files.writeString(launcher, "#!/bin/sh\n" + body + "\n");
		if (!launcher.toFile().setExecutable(true)) throw new IOException("Cannot make " + launcher + " executable");
		System.setProperty(EXECUTABLE_PROPERTY, launcher.toString());
		System.setProperty(SOCKET_FOLDER_PROPERTY, folder.getPath());
		return launcher;
	}

	/** Forgets the launcher. */
	public static void clear() {
		System.clearProperty(EXECUTABLE_PROPERTY);
		System.clearProperty(SOCKET_FOLDER_PROPERTY);
	}
}
