package io.flowtree.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.flowtree.git.GitOperations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The type-duplication ratchet, enforced before anything is staged.
 *
 * <p>The scanner produces the findings for every changed main-source Java file;
 * duplications that are neither built on an existing type nor kept by the audit
 * are refused, together with every changed file that refers to a withheld type.
 * Audit outcomes are recorded per branch, keyed by the type's content and its
 * recorded justification.</p>
 */
class NewTypeAudit {

    /**
     * The scanner, read from the base branch because a change can rewrite it.
     * The working-tree copy is used only when the base branch does not carry
     * the scanner.
     */
    static final String SCANNER_PATH = ".claude/hooks/lib/type_equivalence.py";

    /** The ledger where justifications for new types are recorded. */
    static final String LEDGER_PATH = ".claude/new-type-ledger.json";

    /** The verdict recorded when the audit has reviewed a duplicated type without keeping it. */
    static final String AUDITED = "AUDITED";

    /** The verdict recorded when the audit keeps a duplicated type. */
    static final String KEPT = "KEPT";

    /** The suffix of the per-branch file that records the audit's outcomes. */
    static final String LEDGER_SUFFIX = ".new-types.tsv";

    /** How long the scanner may run before it is abandoned. */
    static final long SCAN_TIMEOUT_SECONDS = 300;

    /** Only main-source types are audited. */
    private static final String MAIN_SOURCE = "src/main/java/";

    private static final String DIGEST = "SHA-256";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final GitManagedJob job;
    private ObjectOrientedReviewLedger outcomes;

    /** Why the most recent scan could not run, for the log and the refusal. */
    private String failure;

    NewTypeAudit(GitManagedJob job) {
        this.job = job;
    }

    /**
     * Whether a path is a main-source Java type.
     *
     * @param path a repo-relative path
     * @return {@code true} for a Java file under a main source root
     */
    static boolean isMainSource(String path) {
        // contains rather than startsWith, so module paths such as "mod/src/main/java/..." also
        // count.
        return path.endsWith(".java") && path.contains(MAIN_SOURCE);
    }

    /**
     * Scans the working tree and returns every top type the change introduces, with
     * the evidence for each.
     *
     * @return the findings, empty when nothing was introduced or the audit could
     *         not run -- see {@link #getFailure()}
     */
    List<NewTypeAssessment> scan() {
        return examine().assessments();
    }

    /**
     * Runs the scan and reports how it ended, so that a caller whose answer the
     * scanner was meant to give can refuse rather than decide without it.
     *
     * @return the scan's outcome
     */
    Scan examine() {
        // Cleared at the start so getFailure() reflects only the latest run.
        failure = null;

        List<String> files;
        try {
            files = changedJavaFiles();
        } catch (IOException e) {
            failure = "git status query failed: " + e.getMessage();
            job.warn("New-type scan failed: " + failure);
            // A failed git query returns no files, so refusals() has nothing to attribute the
            // failure to, while getFailure() still reports it.
            return Scan.failed(List.of(), failure);
        }
        // The scanner only runs when at least one changed file is main source; test-only changes
        // skip it.
        if (files.stream().noneMatch(NewTypeAudit::isMainSource)) {
            return Scan.none();
        }

        Scan scan = scan(new File(job.getWorkingDirectory()), files);
        if (scan.failed()) {
            failure = scan.failure();
            job.warn("New-type scan failed: " + scan.failure());
        }
        return scan;
    }

    /**
     * Why the most recent scan could not run, or {@code null} when it ran.
     *
     * @return the failure
     */
    String getFailure() { return failure; }

    /**
     * Runs the scanner against the working tree once, passing the HEAD copy of
     * every changed file as that file's baseline.
     *
     * @param root the working tree
     * @param files the changed files
     * @return the outcome
     */
    private Scan scan(File root, List<String> files) {
        FileStager.GitOperations git = job.asGitOperations();

        // Kept until the scanner has exited, because its arguments name these files.
        List<Path> temporary = new ArrayList<>();
        // The temporary file list is filled inside the try, so the finally block deletes whatever
        // was created even if a later step throws.
        try {
            String program = scannerProgram(git, root);
            if (program == null) {
                return Scan.none(); // no scanner is available, so there is nothing to audit with
            }
            // The scanner text runs from a temporary copy, so a working-tree file at the same path
            // is never the one executed.
            Path script = Files.createTempFile("type_equivalence", ".py");
            temporary.add(script);
            Files.writeString(script, program, StandardCharsets.UTF_8);

            List<String> command = new ArrayList<>(
                    List.of("python3", script.toString(), "scan", "--root", root.getAbsolutePath()));
            for (String file : files) {
                String head = git.executeForStdoutOrNull("show", "HEAD:" + file);
                if (head == null) {
                    // A file with no version at HEAD is introduced whole:
                    // there is nothing for its declarations to be measured against.
                    command.add(file);
                    continue;
                }
                Path copy = Files.createTempFile("head", ".java");
                temporary.add(copy);
                Files.writeString(copy, head, StandardCharsets.UTF_8);
                // Argument form "path::headCopy" pairs each working-tree file with its HEAD
                // baseline.
                command.add(file + "::" + copy);
            }
            return Scan.parse(run(command, root), files);
        } catch (IOException e) {
            // Every changed file is passed to the failure, so refusals() can hold them all back.
            return Scan.failed(files, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Scan.failed(files, "interrupted");
        } finally {
            for (Path p : temporary) {
                try { Files.deleteIfExists(p); } catch (IOException ignored) { /* best effort */ }
            }
        }
    }

    /**
     * Reads the scanner out of the base branch, or returns the working-tree copy
     * when the base branch does not carry it.
     *
     * @param git the base-branch reader
     * @param root the working tree, searched only for local copies
     * @return the scanner program, or {@code null} when none is available
     */
    private String scannerProgram(FileStager.GitOperations git, File root)
            throws IOException, InterruptedException {
        String baseBranch = job.getBaseBranch();
        String base = "origin/" + (baseBranch == null || baseBranch.isBlank()
                ? "master" : baseBranch);

        File local = new File(root, SCANNER_PATH);
        // "^{commit}" makes rev-parse succeed only when the ref names a commit.
        if (git.execute("rev-parse", "--verify", "--quiet", base + "^{commit}") != 0) {
            if (local.isFile()) {
                // A base branch that cannot be resolved gives no trusted copy to
                // read, and the branch-supplied scanner is not run in its place.
                throw new IOException("base branch " + base
                        + " cannot be resolved, so the scanner cannot be read from it; "
                        + "the working-tree copy is not trusted");
            }
            return null;
        }
        Set<String> inBase = git.executeForPaths(
                "ls-tree", "--name-only", "-z", base, "--", SCANNER_PATH);
        // A null listing means git could not be asked, which differs from an empty set meaning the
        // file is absent in base.
        if (inBase == null) {
            // The scanner cannot be attributed to the base branch, and measuring
            // with the checkout's copy would measure with the branch's own scanner.
            throw new IOException("cannot list " + SCANNER_PATH + " in " + base
                    + "; the base-branch scanner copy cannot be verified, so the working-tree copy is not trusted");
        }
        if (!inBase.isEmpty()) {
            String spec = base + ":" + SCANNER_PATH;
            String program = git.executeForStdoutOrNull("show", spec);
            if (program == null || program.isBlank()) {
                // An empty script would run cleanly and report nothing.
                throw new IOException("cannot read " + spec);
            }
            return program;
        }
        // Reached only when the base branch resolves but lacks the scanner; then the working-tree
        // copy, if any, is used.
        return local.isFile() ? Files.readString(local.toPath(), StandardCharsets.UTF_8) : null;
    }

    /**
     * Runs the scanner and captures its output.
     *
     * @param command the full command line
     * @param root the working directory
     * @return the scanner's JSON
     * @throws IOException if it times out or exits non-zero
     */
    private static String run(List<String> command, File root) throws IOException, InterruptedException {
        // Captured to a file rather than a pipe, so a full pipe buffer cannot stall the scanner.
        Path output = Files.createTempFile("type_equivalence", ".json");
        try {
            Process process = new ProcessBuilder(command)
                    .directory(root)
                    .redirectOutput(output.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            boolean exited;
            try {
                exited = process.waitFor(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                process.destroyForcibly();
                throw e;
            }
            if (!exited) {
                // destroyForcibly does not wait for the process to exit before the output file is
                // deleted.
                process.destroyForcibly();
                throw new IOException("scanner timed out after " + SCAN_TIMEOUT_SECONDS + "s");
            }
            if (process.exitValue() != 0) {
                throw new IOException("scanner exited with " + process.exitValue());
            }
            return Files.readString(output, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(output);
        }
    }

    /**
     * The unsettled duplications this change introduced that have no recorded
     * audit outcome for their current content.
     *
     * @return the unaudited duplications, empty when there are none
     */
    List<NewTypeAssessment> unaudited() {
        List<NewTypeAssessment> out = new ArrayList<>();
        for (NewTypeAssessment a : scan()) {
            // Duplications settled by a lift never need an audit outcome.
            if (a.isUnsettled() && outcome(a) == null) {
                out.add(a);
            }
        }
        return out;
    }

    /**
     * Records that the audit has ruled on the named duplicated types, as
     * {@link #KEPT} when it kept the type and {@link #AUDITED} otherwise.
     *
     * @param fqns the resolved duplications' fully qualified names
     */
    void markAudited(Collection<String> fqns) {
        // examine() rescans, so recorded content ids match the tree as it is now rather than at an
        // earlier scan.
        for (NewTypeAssessment a : examine().assessments()) {
            if (!fqns.contains(a.getFqn())) continue;
            outcomes().record(a.getFqn(), contentId(a),
                    a.isKeptByAudit() ? KEPT : AUDITED);
        }
    }

    /**
     * The audit's recorded outcome for a duplication as it stands now.
     *
     * @param a the duplication
     * @return {@link #KEPT}, {@link #AUDITED}, or {@code null} when no ruling
     *         exists for this content -- a type edited after it was judged has no
     *         judgment of what it now is
     */
    String outcome(NewTypeAssessment a) {
        return outcomes().verdict(a.getFqn(), contentId(a));
    }

    /**
     * The content identity of a duplication: the type's code together with the
     * recorded justification, so that editing either voids an earlier ruling.
     *
     * @param a the duplication
     * @return a digest of the type's code and the recorded justification
     */
    private String contentId(NewTypeAssessment a) {
        String text = "";
        String workDir = job.getWorkingDirectory();
        // With no working directory the digest covers the justification alone.
        if (workDir != null) {
            try {
                text = Files.readString(Path.of(workDir, a.getPath()), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                // The type may have been deleted, which changes the digest and thereby
                // orphans the entry.
            }
        }
        String entry = a.getLedgerEntry() == null ? "" : a.getLedgerEntry();
        try {
            byte[] digest = MessageDigest.getInstance(DIGEST)
                    .digest((text + "\0" + entry).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every JRE is required to provide SHA-256.
            throw new IllegalStateException(DIGEST + " is unavailable", e);
        }
    }

    private ObjectOrientedReviewLedger outcomes() {
        if (outcomes == null) {
            // Opened lazily, once per audit object; the accepted verdicts are limited to AUDITED
            // and KEPT.
            outcomes = ObjectOrientedReviewLedger.forBranch(job, LEDGER_SUFFIX, Set.of(AUDITED, KEPT));
        }
        return outcomes;
    }

    /**
     * The changed files that must not be staged, each with the reason.
     *
     * @return file to reason
     */
    Map<String, String> refusals() {
        return refusals(examine(), changedJavaSources());
    }

    /**
     * Derives the refusals from a scan that has already run.
     *
     * @param scan the scan's outcome
     * @param sources the changed sources, keyed by path
     * @return file to reason
     */
    private Map<String, String> refusals(Scan scan, Map<String, JavaSourceFile> sources) {
        // Insertion order is kept so refusals list failures and duplicates before dependents.
        Map<String, String> out = new LinkedHashMap<>();
        // Everything refused, plus everything the refused files declare: a type
        // declared in a file held back is held back with it.
        Set<String> withheld = new LinkedHashSet<>();

        if (scan.failed()) {
            for (String file : scan.files()) {
                // A failed scan refuses every file it was asked about, because nothing it should
                // have measured is known.
                out.put(file, "the new-type audit could not run (" + scan.failure()
                        + "); no changed Java file is staged until it does");
            }
        }
        for (NewTypeAssessment a : scan.assessments()) {
            if (!a.isUnsettled()) {
                continue;
            }
            // A duplication the audit kept is not refused -- until something edits
            // the type, after which its content identity no longer matches.
            if (KEPT.equals(outcome(a))) {
                continue;
            }
            // Several duplicates in one file are joined into one reason separated by "; ".
            out.merge(a.getPath(), a.refusalReason(), (x, y) -> x + "; " + y);
            withheld.add(a.getFqn());
        }
        for (String file : out.keySet()) {
            // sources.get may be null for an unreadable file; declaredBy then falls back to the
            // scanner list or nothing.
            withheld.addAll(scan.declaredBy(file, sources.get(file)));
        }

        // Every file that can stand alone is still staged; only dependents of
        // withheld types are held back with them.
        withholdDependents(scan, out, withheld, sources);
        return out;
    }

    /**
     * Withholds every changed file that refers to a type being withheld, and
     * transitively the files that refer to the types those declare.
     *
     * @param scan the findings
     * @param refused accumulated file to reason, gaining the dependents
     * @param withheld every held-back type, grown transitively
     * @param sources the changed sources, keyed by path
     */
    private static void withholdDependents(Scan scan, Map<String, String> refused,
                                           Set<String> withheld, Map<String, JavaSourceFile> sources) {
        // Fixed-point loop: each pass may withhold new files whose types widen the set, and it
        // stops after a pass that adds none.
        boolean grew = !withheld.isEmpty();
        while (grew) {
            grew = false;
            for (Map.Entry<String, JavaSourceFile> source : sources.entrySet()) {
                if (refused.containsKey(source.getKey())) {
                    continue;
                }
                String type = source.getValue().firstReferenced(withheld);
                if (type == null) {
                    continue;
                }
                refused.put(source.getKey(), "refers to " + type + ", a new type that is not staged;"
                        + " staging this file without it would commit code that does not compile");
                withheld.addAll(scan.declaredBy(source.getKey(), source.getValue()));
                // Files already refused are skipped, so every file is added at most once and the
                // loop ends.
                grew = true; // its own types may be depended upon in turn
            }
        }
    }

    /**
     * The working tree's changed Java files.
     *
     * @return repo-relative paths, nonexistent files excluded
     * @throws IOException when git cannot be asked, which would otherwise read as
     *         "no files changed" and open the gate
     */
    private List<String> changedJavaFiles() throws IOException {
        List<String> out = new ArrayList<>();
        String workDir = job.getWorkingDirectory();
        if (workDir == null) {
            return out;
        }
        for (String file : GitOperations.requireChangedFiles(workDir)) {
            if (file.endsWith(".java") && !GitOperations.isExcludedPath(file)
                    && new File(workDir, file).isFile()) {
                out.add(file);
            }
        }
        return out;
    }

    /**
     * Every changed source's content on disk, keyed by path.
     *
     * @return the sources
     */
    private Map<String, JavaSourceFile> changedJavaSources() {
        Map<String, JavaSourceFile> out = new LinkedHashMap<>();
        List<String> files;
        try {
            files = changedJavaFiles();
        } catch (IOException e) {
            job.warn("Cannot list changed files for the new-type audit: " + e.getMessage());
            // An empty map means no dependents are withheld; the scan itself reports its own
            // failure.
            return out;
        }
        for (String file : files) {
            try {
                out.put(file, JavaSourceFile.read(job.getWorkingDirectory(), file));
            } catch (IOException e) {
                job.warn("Cannot read " + file + " for the new-type audit: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * The outcome of one scanner run.
     *
     * @param assessments the findings, empty when none were found or the scan did
     *        not run
     * @param added every top-level type the change introduced, duplicate or not
     * @param files the changed files the scan was asked about, so that a failure can
     *        still be attributed to them
     * @param declared each changed file's top types, exactly as the scanner found
     *        them -- a file it could not parse has none, and is then attributed
     *        by name
     * @param failure why the scan could not run, or {@code null} when it ran;
     *        emptiness is only the absence of duplications when this is
     */
    record Scan(List<NewTypeAssessment> assessments, List<String> added, List<String> files,
                Map<String, List<String>> declared, String failure) {

        /**
         * A scan that ran and found nothing, or had nothing it could measure.
         *
         * @return the empty outcome
         */
        static Scan none() {
            return new Scan(List.of(), List.of(), List.of(), Map.of(), null);
        }

        /**
         * A scan that could not run.
         *
         * @param files the changed files this failure blocks
         * @param failure why it could not run
         * @return the failed outcome
         */
        static Scan failed(List<String> files, String failure) {
            // A null reason is replaced, so failed() stays true for every outcome built here.
            return new Scan(List.of(), List.of(), List.copyOf(files), Map.of(),
                    failure == null ? "unknown failure" : failure);
        }

        /**
         * Parses the scanner's output.
         *
         * @param json the scanner's stdout
         * @param files the paths it was asked about
         * @return the outcome
         * @throws IOException when the output is not a recognizable scan, including
         *         a missing "added" or "types" array
         */
        static Scan parse(String json, List<String> files) throws IOException {
            JsonNode root = MAPPER.readTree(json);
            if (root == null || !root.isObject()) {
                throw new IOException("scanner output is not a JSON object");
            }
            JsonNode addedNode = root.get("added");
            if (addedNode == null || !addedNode.isArray()) {
                throw new IOException("scanner output has no \"added\" array");
            }
            List<String> added = new ArrayList<>();
            for (JsonNode fqn : addedNode) {
                if (!fqn.isTextual() || fqn.asText().isBlank()) {
                    throw new IOException("scanner output has a blank \"added\" entry");
                }
                added.add(fqn.asText());
            }
            Map<String, List<String>> declared = new LinkedHashMap<>();
            // A missing "declared" field yields an empty map, unlike "added" and "types", which
            // are required.
            root.path("declared").fields().forEachRemaining(e -> {
                List<String> types = new ArrayList<>();
                for (JsonNode fqn : e.getValue()) {
                    types.add(fqn.asText());
                }
                declared.put(e.getKey(), List.copyOf(types));
            });
            return new Scan(NewTypeAssessment.parseAll(root), List.copyOf(added), List.copyOf(files),
                    Map.copyOf(declared), null);
        }

        /**
         * Every type a changed file declares: the scanner's enumeration where it
         * has one, or the file's named type where it has none.
         *
         * @param path the changed file
         * @param source the file, when readable
         * @return its top types
         */
        List<String> declaredBy(String path, JavaSourceFile source) {
            List<String> types = declared.get(path);
            // An empty list from the scanner is treated like a missing one, and the file's named
            // type is used instead.
            if (types != null && !types.isEmpty()) {
                return types;
            }
            return source == null ? List.of() : List.of(source.namedType());
        }

        /**
         * Whether the scan could not run.
         *
         * @return {@code true} when its result is unknown
         */
        boolean failed() { return failure != null; }
    }

}
