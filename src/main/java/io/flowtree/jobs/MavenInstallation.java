package io.flowtree.jobs;

import io.flowtree.git.GitOperations;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Maven installation on PATH, read once from {@code mvn --version}.
 *
 * <p>Callers branch on {@link #supportsSplitRepository()} instead of assuming
 * a Maven 3.9+ installation.</p>
 */
public class MavenInstallation {

    /** How long the one synchronous version probe may run before it is abandoned. */
    public static final long PROBE_TIMEOUT_SECONDS = 60;

    /**
     * Only major and minor are captured, so "Apache Maven 3.9.6" yields 3 and 9; find() matches
     * the first such line anywhere in the output.
     */
    private static final Pattern VERSION = Pattern.compile("Apache Maven (\\d+)\\.(\\d+)");

    private static final Object PROBE_LOCK = new Object();
    private static volatile MavenInstallation node;

    private final int major;
    private final int minor;

    /**
     * Parses the major and minor version out of {@code mvn --version} output.
     * Either component is {@code -1} when no version line can be found
     * (Maven not installed, or the probe timed out or failed to start).
     */
    MavenInstallation(String versionOutput) {
        Matcher m = VERSION.matcher(versionOutput == null ? "" : versionOutput);
        boolean found = m.find();
        // A version number too large for an int would throw NumberFormatException here, out of the
        // constructor.
        this.major = found ? Integer.parseInt(m.group(1)) : -1;
        this.minor = found ? Integer.parseInt(m.group(2)) : -1;
    }

    /**
     * Returns the Maven installation on PATH, probing once on first use.
     * Always terminates: the probe merges its stderr into its stdout file and
     * gives up after {@link #PROBE_TIMEOUT_SECONDS}. Maven not being on PATH at
     * all is not an error here; it is reported as version -1 so callers take
     * the pre-3.9 path.
     *
     * @return the (possibly version -1) installation; never {@code null}
     */
    public static MavenInstallation node() {
        // Double-checked locking: the volatile read lets later calls skip the lock once a probe
        // has been cached.
        MavenInstallation cached = node;
        if (cached != null) return cached;
        synchronized (PROBE_LOCK) {
            // Re-read under the lock so a thread that waited behind the first probe does not run a
            // second one.
            if (node != null) return node;
            try {
                node = probe();
            } catch (InterruptedException e) {
                // An interrupted probe is not cached, so a later call probes again; the interrupt
                // flag is restored for the caller.
                Thread.currentThread().interrupt();
                return new MavenInstallation(null);
            }
            return node;
        }
    }

    /**
     * Returns {@code true} if this is Maven 3.9 or newer.
     *
     * @return {@code true} if the split-repository flags may be used
     */
    public boolean supportsSplitRepository() {
        // Example: 3.8 is false, 3.9 and 4.0 are true, and -1 (unknown) is false.
        return major > 3 || (major == 3 && minor >= 9);
    }

    private static MavenInstallation probe() throws InterruptedException {
        Path output = null;
        try {
            output = Files.createTempFile("mvn-version-", ".txt");
            ProcessBuilder pb = new ProcessBuilder("mvn", "--version")
                    .redirectErrorStream(true)
                    .redirectOutput(output.toFile());
            // The probe searches the same augmented PATH that git commands use, so a Maven found
            // there is the one reported.
            GitOperations.augmentPath(pb);
            Process p = pb.start();
            // The output goes to a file rather than a pipe, so a chatty process cannot block on a
            // full buffer before the timeout.
            boolean exited;
            try {
                exited = p.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                p.destroyForcibly();
                throw e;
            }
            if (!exited) {
                p.destroyForcibly();
                // A timed-out probe reports version -1, and node() caches that result for the life
                // of the process.
                return new MavenInstallation(null);
            }
            return new MavenInstallation(Files.readString(output, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new MavenInstallation(null);
        } finally {
            if (output != null) {
                // A failure to delete the temporary file is ignored so that it cannot mask the
                // parsed result.
                try { Files.deleteIfExists(output); } catch (IOException ignored) { }
            }
        }
    }
}
