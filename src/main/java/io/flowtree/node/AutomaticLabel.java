/*
 * Facts about the host a node runs on that are set as node labels automatically: the operating
 * system, the processor architecture, the number of processors, and whether git, python3 and
 * docker are on the PATH.
 */
package io.flowtree.node;

import java.io.File;

/**
 * A host fact applied to host-native nodes as a label.
 */
public enum AutomaticLabel {
	/** {@code os}: the operating system name, lower case, without spaces. */
	OS("os") {
		@Override
		String value() { return System.getProperty("os.name", "unknown").toLowerCase().replace(' ', '-'); }
	},
	/** {@code arch}: the processor architecture. */
	ARCH("arch") {
		@Override
		String value() { return System.getProperty("os.arch", "unknown"); }
	},
	/** {@code cpus}: the number of processors. */
	CPUS("cpus") {
		@Override
		String value() { return String.valueOf(Runtime.getRuntime().availableProcessors()); }
	},
	/** {@code git}: whether git is on the PATH. */
	GIT("git") {
		@Override
		String value() { return String.valueOf(onPath("git")); }
	},
	/** {@code python3}: whether python3 is on the PATH. */
	PYTHON("python3") {
		@Override
		String value() { return String.valueOf(onPath("python3")); }
	},
	/** {@code docker}: whether docker is on the PATH. */
	DOCKER("docker") {
		@Override
		String value() { return String.valueOf(onPath("docker")); }
	};

	private final String key;

	AutomaticLabel(String key) {
		this.key = key;
	}

	/** @return the label key */
	public String key() { return key; }

	/** @return the fact on this host */
	abstract String value();

	/**
	 * Sets this fact on a node.
	 *
	 * @param node the node
	 */
	public void applyTo(Node node) {
		node.setLabel(key, value());
	}

	private static boolean onPath(String program) {
		String path = System.getenv("PATH");
		if (path == null) return false;
		for (String dir : path.split(File.pathSeparator)) {
			if (!dir.isEmpty() && new File(dir, program).canExecute()) return true;
		}
		return false;
	}
}
