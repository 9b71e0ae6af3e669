package io.flowtree.jobs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.regex.Pattern;

import org.galbenia.io.ConsoleFeatures;

/**
 * A per-job space for Maven's <em>installed</em> artifacts, so one job's
 * installs are kept apart from those of other jobs.
 *
 * <p>With Maven's enhanced local repository feature a job's installs are
 * confined to {@code <local-repo>/flowtree-jobs/<job-directory>/}:</p>
 * <pre>{@code
 * -Daether.enhancedLocalRepository.split=true
 * -Daether.enhancedLocalRepository.localPrefix=flowtree-jobs/<job-directory>
 * }</pre>
 *
 * <p>The space is named after the job's task id. Released spaces are reaped by
 * {@link #sweepExpired(Instant, Duration)} once {@link #MAX_AGE_PROPERTY} hours
 * have passed since they were last modified.</p>
 *
 * <p>The sweep looks one level down under {@link #ROOT}, skips this job's own
 * space and checks each sibling directory's own age, so a recently modified
 * space is not reaped.</p>
 *
 * <p>Requires Maven 3.9+. On an older Maven the system properties are ignored
 * and installs flow into the shared local repository; {@link #prepare()} logs a
 * warning saying so.</p>
 */
public class MavenInstallSpace extends ManagedDirectory implements ConsoleFeatures {
	/** The directory, under the local repository, that holds one space per job. */
	public static final String ROOT = "flowtree-jobs";

	/** The environment variable Maven reads its arguments from. */
	public static final String MAVEN_ARGS = "MAVEN_ARGS";

	/**
	 * The name under which {@link #applyTo(Map)} records the local repository on
	 * the child process's environment.
	 */
	public static final String LOCAL_REPOSITORY_ENV = "FLOWTREE_MAVEN_LOCAL_REPOSITORY";

	/** The property that turns the split on. */
	public static final String SPLIT_PROPERTY = "aether.enhancedLocalRepository.split";

	/** The property that names the per-space prefix under the local repository. */
	public static final String LOCAL_PREFIX_PROPERTY = "aether.enhancedLocalRepository.localPrefix";

	/**
	 * The local repository to confine installs under, when it is not
	 * {@code ~/.m2/repository}.
	 */
	public static final String LOCAL_REPOSITORY_PROPERTY = "flowtree.mavenLocalRepository";

	/**
	 * How long a released install space is kept before the sweep reaps it, in
	 * hours.
	 */
	public static final String MAX_AGE_PROPERTY = "flowtree.mavenInstallSpaceMaxAgeHours";

	// Installed spaces are kept for this long by default.
	public static final long DEFAULT_MAX_AGE_HOURS = 48;

	/** Characters that are not safe in a directory name; each is replaced by an underscore. */
	private static final Pattern UNSAFE_NAME_CHARS =
			Pattern.compile("[^A-Za-z0-9_-]");

	private final Path localRepository;

	/**
	 * @param localRepository The local repository the spaces live under
	 * @param taskId          The job's task id, which names the space
	 */
	public MavenInstallSpace(Path localRepository, String taskId) {
		// The task id is sanitized before it becomes a path segment, so an id such as "a/b" yields
		// the single directory "a_b" rather than a nested path.
		super(localRepository.resolve(ROOT).resolve(directoryName(taskId)));
		// Kept so applyTo and the sweep work against the repository root rather than this job's
		// own space.
		this.localRepository = localRepository;
	}

	/**
	 * Allocates the space for a job, in {@code ~/.m2/repository} unless
	 * {@link #LOCAL_REPOSITORY_PROPERTY} redirects it.
	 *
	 * @param taskId The job's task id
	 * @return A new, unprepared install space
	 */
	public static MavenInstallSpace forJob(String taskId) {
		String override = System.getProperty(LOCAL_REPOSITORY_PROPERTY);
		// An empty override counts as unset and falls back to the user's home repository.
		Path repository = (override != null && !override.isEmpty())
				? Path.of(override)
				: Path.of(System.getProperty("user.home"), ".m2", "repository");
		return new MavenInstallSpace(repository, taskId);
	}

	/**
	 * The path, relative to the local repository root, under which this job's
	 * artifacts are installed -- the value Maven expects in
	 * {@code aether.enhancedLocalRepository.localPrefix}.
	 *
	 * @return The local prefix
	 */
	public String localPrefix() {
		// Uses a forward slash whatever the platform, matching the prefix form given in
		// MAVEN_ARGS.
		return ROOT + "/" + getPath().getFileName();
	}

	/**
	 * The arguments that confine this job's installs to its own space:
	 *
	 * <pre>{@code
	 * -Daether.enhancedLocalRepository.split=true -Daether.enhancedLocalRepository.localPrefix=flowtree-jobs/<job-directory>
	 * }</pre>
	 *
	 * @return The arguments
	 */
	public String mavenArgs() {
		return "-D" + SPLIT_PROPERTY + "=true"
				+ " -D" + LOCAL_PREFIX_PROPERTY + "=" + localPrefix();
	}

	/**
	 * Adds the split-repository configuration to a child process's environment,
	 * preserving anything already supplied via {@link #MAVEN_ARGS}, either in the
	 * given environment or in this process's own, and records the local
	 * repository under {@link #LOCAL_REPOSITORY_ENV}.
	 *
	 * @param environment The environment that will be handed to the child
	 */
	public void applyTo(Map<String, String> environment) {
		// A key present in the given environment wins even when its value is null or blank, in
		// which case this process's own MAVEN_ARGS is not consulted.
		String existing = environment.containsKey(MAVEN_ARGS)
				? environment.get(MAVEN_ARGS)
				: System.getenv(MAVEN_ARGS);
		// Existing arguments come first, so the split properties are appended after whatever the
		// caller already set.
		String combined = (existing == null || existing.isBlank())
				? mavenArgs()
				: existing.trim() + " " + mavenArgs();
		environment.put(MAVEN_ARGS, combined);
		environment.put(LOCAL_REPOSITORY_ENV, localRepository.toString());
	}

	/**
	 * Reaps expired install spaces, warns if the node's Maven will not honor
	 * the split, then reports on this job's own space.
	 */
	public void prepare() {
		// Reaping runs before the warning and log, so expired spaces are removed even when the
		// node's Maven ignores the split.
		int reaped = sweepExpired(Instant.now(), maxAge());
		if (reaped > 0)
			log("Deleted " + reaped + " expired Maven install space(s) under " +
					localRepository.resolve(ROOT));

		if (!MavenInstallation.node().supportsSplitRepository()) {
			warn("The node's mvn is older than 3.9 or could not be run; it ignores " +
					MAVEN_ARGS + " and the split local repository, so this job's " +
					"installed artifacts are NOT isolated from other jobs on this node");
		}
		log("Maven installs for this job go to " + getPath());
	}

	/**
	 * Deletes this job's install space.
	 */
	public void release() {
		try {
			// A failed delete is only logged, so release never throws.
			delete();
		} catch (IOException e) {
			warn("Could not delete Maven install space " + getPath() +
					": " + e.getMessage());
		}
	}

	/**
	 * Deletes the install spaces under {@link #ROOT}, other than this one, whose
	 * last modification is older than {@code maxAge}, returning how many were
	 * reaped.
	 *
	 * @param now    The instant to measure age against
	 * @param maxAge How old a space must be to be reaped
	 * @return The number of spaces deleted
	 */
	int sweepExpired(Instant now, Duration maxAge) {
		Path root = localRepository.resolve(ROOT);
		if (!Files.isDirectory(root)) return 0;

		// With a 48 hour max age and now at noon, anything last modified before noon two days
		// earlier is older than the cutoff.
		FileTime cutoff = FileTime.from(now.minus(maxAge));
		int reaped = 0;
		try (DirectoryStream<Path> spaces = Files.newDirectoryStream(root)) {
			for (Path space : spaces) {
				// Matching by file name keeps this job's own space out of the sweep even if it is
				// already old.
				if (space.getFileName().equals(getPath().getFileName())) continue;
				// Plain files under the root are left alone; only directories are treated as
				// spaces.
				if (!Files.isDirectory(space)) continue;
				// A space modified exactly at the cutoff is kept; only strictly older ones are
				// deleted.
				if (Files.getLastModifiedTime(space).compareTo(cutoff) >= 0) continue;

				new ManagedDirectory(space).delete();
				reaped++;
			}
		} catch (IOException e) {
			warn("Could not sweep expired Maven install spaces under " + root +
					": " + e.getMessage());
		}
		return reaped;
	}

	/**
	 * How long a released install space is kept before {@link #sweepExpired}
	 * reaps it.
	 *
	 * @return The maximum age
	 */
	static Duration maxAge() {
		String hours = System.getProperty(MAX_AGE_PROPERTY);
		if (hours != null && !hours.isBlank()) {
			try {
				long parsed = Long.parseLong(hours.trim());
				// Zero, negative or unparseable values fall back to the default rather than
				// disabling expiry.
				if (parsed > 0) return Duration.ofHours(parsed);
			} catch (NumberFormatException ignored) {
				// fall through to the default
			}
		}
		return Duration.ofHours(DEFAULT_MAX_AGE_HOURS);
	}

	/**
	 * A filesystem-safe directory name for a task id: the id is kept as is
	 * except for characters outside letters, digits, underscores and hyphens,
	 * which become underscores.
	 *
	 * @param taskId The job's task id
	 * @return The directory name
	 */
	private static String directoryName(String taskId) {
		// A null or empty id would name the root itself, so it is rejected.
		if (taskId == null || taskId.isEmpty())
			throw new IllegalArgumentException("A Maven install space needs a task id");
		return UNSAFE_NAME_CHARS.matcher(taskId).replaceAll("_");
	}
}
