/*
 * Stands in for the docker command line, since no container engine runs on these machines. It
 * accepts the calls DockerCliContainerLauncher makes:
 *
 *   docker [--context <c>] run --rm -i --name <n> [--cpus c] [--memory m] [-e K=V]...
 *          [-v host:container[:ro]]... [--entrypoint <e>] <image> [args...]
 *   docker [--context <c>] rm -f <n>
 *
 * "run" starts the image's command as a local process. An image is a directory,
 * $DOCKER_STANDIN_IMAGES/<image> (image name with '/' and ':' turned into '_'); container paths
 * are mapped to host paths: a -v mount target to its source, a path whose first segment exists in
 * the image directory (such as /app) into the image directory, any other absolute path into a
 * fresh per-container directory that --rm removes afterwards. A classpath entry ending in "/*" is
 * expanded to every jar and directory in the mapped directory, so an image may hold class
 * directories. The entrypoint "java" is this JVM's java. Standard input and output pass through.
 * "rm -f" kills the named container's process tree. Running containers are recorded in
 * $DOCKER_STANDIN_STATE (default: ~/.flowtree/docker-standin) as <name>.pid.
 */
package io.flowtree.jobs.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The container engine command stand-in.
 */
public final class DockerStandIn {
	private DockerStandIn() { }

	/**
	 * @param args the docker command line
	 * @throws Exception when the container cannot be run
	 */
	public static void main(String[] args) throws Exception {
		int i = 0;
		if (args.length > 1 && args[0].equals("--context")) i = 2;
		if (i >= args.length) usage();
		switch (args[i]) {
			case "run" -> System.exit(run(args, i + 1));
			case "rm" -> System.exit(remove(args, i + 1));
			default -> usage();
		}
	}

	private static void usage() {
		System.err.println("docker stand-in: supports only 'run' and 'rm -f'");
		System.exit(125);
	}

	private static Path stateDir() throws IOException {
		String configured = System.getenv("DOCKER_STANDIN_STATE");
		Path dir = configured != null && !configured.isEmpty() ? Path.of(configured)
				: Path.of(System.getProperty("user.home"), ".flowtree", "docker-standin");
		Files.createDirectories(dir);
		return dir;
	}

	private static Path imageDir(String image) {
		String configured = System.getenv("DOCKER_STANDIN_IMAGES");
		Path root = configured != null && !configured.isEmpty() ? Path.of(configured)
				: Path.of(System.getProperty("user.home"), ".flowtree", "docker-standin", "images");
		return root.resolve(image.replace('/', '_').replace(':', '_'));
	}

	private static int run(String[] args, int i) throws Exception {
		String name = null;
		boolean remove = false;
		String entrypoint = null;
		Map<String, String> env = new LinkedHashMap<>();
		Map<String, String> mounts = new LinkedHashMap<>();
		for (; i < args.length && args[i].startsWith("-"); i++) {
			switch (args[i]) {
				case "--rm" -> remove = true;
				case "-i" -> { }
				case "--name" -> name = args[++i];
				case "--cpus", "--memory" -> i++;
				case "-e" -> {
					String kv = args[++i];
					int eq = kv.indexOf('=');
					env.put(kv.substring(0, eq), kv.substring(eq + 1));
				}
				case "-v" -> {
					String[] parts = args[++i].split(":");
					mounts.put(parts[1], parts[0]);
				}
				case "--entrypoint" -> entrypoint = args[++i];
				default -> {
					System.err.println("docker stand-in: unknown option " + args[i]);
					return 125;
				}
			}
		}
		if (i >= args.length) {
			System.err.println("docker stand-in: no image given");
			return 125;
		}
		Path image = imageDir(args[i++]);
		if (!Files.isDirectory(image)) {
			System.err.println("docker stand-in: no image directory " + image);
			return 125;
		}
		if (name == null) name = "container-" + ProcessHandle.current().pid();
		Path container = Files.createTempDirectory("docker-standin-" + name);
		PathMapper mapper = new PathMapper(image, container, mounts);

		List<String> command = new ArrayList<>();
		if (entrypoint != null) command.add(entrypoint);
		for (; i < args.length; i++) command.add(args[i]);
		if (command.isEmpty()) {
			System.err.println("docker stand-in: the image has no command");
			return 125;
		}
		if (command.get(0).equals("java")) {
			command.set(0, Path.of(System.getProperty("java.home"), "bin", "java").toString());
		}
		for (int k = 1; k < command.size(); k++) command.set(k, mapper.mapArgument(command.get(k)));

		ProcessBuilder pb = new ProcessBuilder(command).directory(container.toFile()).inheritIO();
		env.forEach((k, v) -> pb.environment().put(k, mapper.mapArgument(v)));
		Path pidFile = stateDir().resolve(name + ".pid");
		if (Files.exists(pidFile)) {
			System.err.println("docker stand-in: the container name " + name + " is already in use");
			return 125;
		}
		Process process = pb.start();
		Files.writeString(pidFile, String.valueOf(process.pid()));
		int exit;
		try {
			exit = process.waitFor();
		} finally {
			boolean killed = !Files.exists(pidFile);
			Files.deleteIfExists(pidFile);
			if (remove) deleteTree(container);
			if (killed) System.exit(137);
		}
		return exit;
	}

	private static int remove(String[] args, int i) throws IOException {
		String name = args.length > i + 1 && args[i].equals("-f") ? args[i + 1] : null;
		if (name == null) {
			System.err.println("docker stand-in: use rm -f <name>");
			return 125;
		}
		Path pidFile = stateDir().resolve(name + ".pid");
		if (!Files.exists(pidFile)) {
			System.err.println("Error: No such container: " + name);
			return 1;
		}
		long pid = Long.parseLong(Files.readString(pidFile).trim());
		Files.deleteIfExists(pidFile);
		ProcessHandle.of(pid).ifPresent(p -> {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		});
		System.out.println(name);
		return 0;
	}

	private static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) return;
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
		}
	}

	/**
	 * Maps container paths to host paths.
	 */
	private record PathMapper(Path image, Path container, Map<String, String> mounts) {
		String mapArgument(String value) {
			if (!value.contains("/")) return value;
			List<String> out = new ArrayList<>();
			for (String part : value.split(File.pathSeparator, -1)) out.add(mapPath(part));
			return String.join(File.pathSeparator, out);
		}

		private String mapPath(String path) {
			if (!path.startsWith("/")) return path;
			for (Map.Entry<String, String> m : mounts.entrySet()) {
				if (path.equals(m.getKey()) || path.startsWith(m.getKey() + "/")) {
					return m.getValue() + path.substring(m.getKey().length());
				}
			}
			String top = path.substring(1).split("/")[0];
			Path base = !top.isEmpty() && Files.exists(image.resolve(top)) ? image : container;
			String mapped = base + path;
			if (mapped.endsWith("/*")) return expand(Path.of(mapped.substring(0, mapped.length() - 2)));
			if (base == container && !path.contains("*")) {
				try {
					Files.createDirectories(Path.of(mapped).getParent());
				} catch (IOException ignored) {
					// the process reports a missing path itself
				}
			}
			return mapped;
		}

		private static String expand(Path dir) {
			List<String> entries = new ArrayList<>();
			File[] files = dir.toFile().listFiles();
			if (files != null) {
				java.util.Arrays.sort(files);
				for (File f : files) {
					if (f.isDirectory() || f.getName().endsWith(".jar")) entries.add(f.getAbsolutePath());
				}
			}
			return String.join(File.pathSeparator, entries);
		}
	}
}
