package io.flowtree.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.galbenia.uml.Signature;
import io.flowtree.git.GitOperations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The pre-commit new-type audit: a changed file cannot be staged until every
 * new type it declares has been examined against what already exists.
 *
 * <p>That examination is the type-equivalence scanner's verdicts, and the gate
 * refuses until they have been rendered. Each judgement is recorded in a
 * per-branch ledger (see {@link ObjectOrientedReviewLedger}), bound to the
 * content of the file and the ledger entry when it was given, so a changed
 * type is re-judged.</p>
 *
 * @see NewTypeAssessment
 */
class NewTypeAudit {

    /** The scanner's path within the repository. */
    static final String SCANNER_PATH = ".claude/hooks/lib/type_equivalence.py";

    /** The new-type ledger's path within the repository. */
    static final String LEDGER_PATH = ".claude/new-type-ledger.json";

    /** Ledger path suffix. */
    static final String LEDGER_SUFFIX = ".new-types.tsv";

    /** The recorded verdict for a type the agent found to be new work. */
    static final String AUDITED = "AUDITED";

    /** The recorded verdict for a type the audit kept. */
    static final String KEPT = "KEPT";

    /** Bounds the scanner's run. */
    static final long SCAN_TIMEOUT_SECONDS = 300;

    private static final String MAIN_SOURCE = "src/main/java/";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final GitManagedJob job;

    private ObjectOrientedReviewLedger outcomes;

    /**
     * Why the last scan failed, or null when it completed.
     *
     * <p>A failing scan is not an empty one: a scanner that fails on every file
     * reports no findings, so the cause has to survive to where the refusal is
     * written.</p>
     */
    private String failure;

    NewTypeAudit(GitManagedJob job) {
        this.job = job;
    }

    /**
     * Reports whether a file is a Java main source.
     *
     * @param path repository-relative path
     */
    static boolean isMainSource(String path) {
        return path.endsWith(".java") && path.contains(MAIN_SOURCE);
    }

    /**
     * Runs the scanner over the changed Java files.
     *
     * @return the assessments reported for the working tree, empty if the working
     *         tree holds nothing in the scanned domain or the scan failed
     */
    List<NewTypeAssessment> scan() {
        return examine().assessments();
    }

    /**
     * Runs the scanner and reports whether the scan completed.
     *
     * <p>{@link #scan()} cannot: a failure leaves it indistinguishable from a
     * clean scan. The assessments are reported empty for as long as the scan
     * fails, for the reason given on {@link #failure}.</p>
     *
     * <p>A working tree holding no changed main source is reported, not
     * scanned.</p>
     */
    Scan examine() {
        failure = null;
        List<String> changed;
        try {
            changed = changedJavaFiles();
        } catch (IOException e) {
            // Nothing was read, so there is no partial answer to certify. Fail
            // the scan and let the gate withhold rather than stage by omission.
            this.failure = "git status query failed: " + e.getMessage();
            job.warn("New-type scan failed: " + this.failure);
            return Scan.failed(List.of(), this.failure);
        }
        if (changed.stream().noneMatch(NewTypeAudit::isMainSource)) {
            return Scan.none();
        }

        Scan scan = scan(new File(job.getWorkingDirectory()), changed);
        if (scan.failed()) {
            this.failure = scan.failure();
            job.warn("New-type scan failed: " + scan.failure());
        }
        return scan;
    }

    /**
     * The reason the last scan failed, or null if it completed.
     *
     * @return the failure reason, or null
     */
    String getFailure() {
        return failure;
    }

    /**
     * @param root the worktree the scanner runs in
     * @param changed the repository-relative paths the gate is checking, so the
     *        caller rules on exactly the files it owns
     */
    private Scan scan(File root, List<String> changed) {
        FileStager.GitOperations git = job.asGitOperations();
        List<Path> temporary = new ArrayList<>();
        try {
            String program = scannerProgram(git, root);
            if (program == null) {
                return Scan.none();  // nothing to scan against in this checkout
            }
            Path copy = Files.createTempFile("type_equivalence", ".py");
            temporary.add(copy);
            Files.writeString(copy, program, StandardCharsets.UTF_8);

            List<String> command = new ArrayList<>(List.of(
                    "python3", copy.toString(),
                    "scan", "--root", root.getAbsolutePath()));
            for (String file : changed) {
                String head = git.executeForStdoutOrNull("show", "HEAD:" + file);
                if (head == null) {
                    command.add(file);  // a file new on this branch has no baseline
                    continue;
                }
                Path blob = Files.createTempFile("head", ".java");
                temporary.add(blob);
                Files.writeString(blob, head, StandardCharsets.UTF_8);
                command.add(file + "::" + blob);
            }
            return Scan.parse(run(command, root), changed);
        } catch (IOException e) {
            return Scan.failed(changed, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Scan.failed(changed, "interrupted");
        } finally {
            for (Path path : temporary) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // leave it for the OS
                }
            }
        }
    }

    /**
     * The scanner the base branch ships.
     *
     * <p>When the scanner is tracked on the base branch, that copy is the one run;
     * the working-tree copy is read only when the base does not carry the scanner
     * at all.</p>
     *
     * @return the program to run, or null when the scanner is absent
     * @throws IOException when the base branch cannot be resolved while a
     *         working-tree copy exists, or when the scanner cannot be listed or
     *         read from the base
     */
    private String scannerProgram(FileStager.GitOperations git, File root)
            throws IOException, InterruptedException {
        String branch = job.getBaseBranch();
        String base = "origin/" + (branch == null || branch.isBlank() ? "master" : branch);

        File worktreeCopy = new File(root, SCANNER_PATH);
        if (git.execute("rev-parse", "--verify", "--quiet", base + "^{commit}") != 0) {
            if (!worktreeCopy.isFile()) {
                return null;  // no scanner anywhere -- nothing to withhold
            }
            // The scanner is here but its baseline is not; the working-tree copy
            // is not trusted to decide the gate.
            throw new IOException("base branch " + base + " cannot be resolved, so the"
                    + " scanner cannot be read from it; the working-tree copy is not"
                    + " trusted");
        }

        Set<String> tracked = git.executeForPaths(
                "ls-tree", "--name-only", "-z", base, "--", SCANNER_PATH);
        if (tracked == null) {
            throw new IOException("cannot list " + SCANNER_PATH + " in " + base
                    + "; the base-branch scanner copy cannot be verified, so the"
                    + " working-tree copy is not trusted");
        }

        if (!tracked.isEmpty()) {
            // Tracked on the base: that copy is the definition.
            String spec = base + ":" + SCANNER_PATH;
            String program = git.executeForStdoutOrNull("show", spec);
            if (program == null || program.isBlank()) {
                throw new IOException("cannot read " + spec);
            }
            return program;
        }
        // Not on the base, so this change introduces it.
        return worktreeCopy.isFile()
                ? Files.readString(worktreeCopy.toPath(), StandardCharsets.UTF_8)
                : null;
    }

    private static String run(List<String> command, File root) throws IOException, InterruptedException {
        // A file, not a pipe: a pipe left unread past its buffer blocks the
        // writer while this reader waits for an exit it cannot reach.
        Path report = Files.createTempFile("type_equivalence", ".json");
        try {
            Process process = new ProcessBuilder(command)
                    .directory(root)
                    .redirectOutput(report.toFile())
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
                process.destroyForcibly();
                throw new IOException("scanner timed out after " + SCAN_TIMEOUT_SECONDS + "s");
            }
            if (process.exitValue() != 0) {
                throw new IOException("scanner exited with " + process.exitValue());
            }
            return Files.readString(report, StandardCharsets.UTF_8);
        } finally {
            Files.deleteIfExists(report);
        }
    }

    /**
     * The unsettled assessments that have no recorded verdict yet. The rule
     * lives on {@link NewTypeAssessment#isUnsettled()}.
     *
     * @return the assessments still awaiting a verdict, empty when none do
     */
    List<NewTypeAssessment> unaudited() {
        List<NewTypeAssessment> out = new ArrayList<>();
        for (NewTypeAssessment assessment : scan()) {
            if (assessment.isUnsettled() && outcome(assessment) == null) {
                out.add(assessment);
            }
        }
        return out;
    }

    /**
     * Records a verdict for each named type the scanner reported: KEPT when the
     * audit kept it, AUDITED otherwise. Names the scanner does not report are
     * skipped.
     *
     * @param fqns the fully-qualified names judged
     */
    void markAudited(Collection<String> fqns) {
        for (NewTypeAssessment assessment : examine().assessments()) {
            if (!fqns.contains(assessment.getFqn())) continue;
            outcomes().record(assessment.getFqn(), contentId(assessment),
                    assessment.isKeptByAudit() ? KEPT : AUDITED);
        }
    }

    String outcome(NewTypeAssessment assessment) {
        return outcomes().verdict(assessment.getFqn(), contentId(assessment));
    }

    /**
     * What the ledger binds a verdict to: the exact bytes of the declaring file
     * together with the assessment's ledger entry, so a verdict does not survive
     * a change to either. A file that cannot be read hashes like empty content.
     */
    private String contentId(NewTypeAssessment assessment) {
        String file = "";
        String workDir = job.getWorkingDirectory();
        if (workDir != null) {
            try {
                file = Files.readString(Path.of(workDir, assessment.getPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // An unreadable file is treated as empty content.
            }
        }
        String entry = assessment.getLedgerEntry() == null ? "" : assessment.getLedgerEntry();
        return Signature.sha256(file + "\u0000" + entry);
    }

    private ObjectOrientedReviewLedger outcomes() {
        if (outcomes == null) {
            outcomes = ObjectOrientedReviewLedger.forBranch(job, LEDGER_SUFFIX, Set.of(AUDITED, KEPT));
        }
        return outcomes;
    }

    // ---- Refusals -----------------------------------------------------------

    /**
     * The files the gate refuses to stage, each mapped to why.
     *
     * @return paths to their refusal reasons, empty when nothing is refused
     */
    Map<String, String> refusals() {
        return refusals(examine(), changedJavaSources());
    }

    /**
     * Rules on a single scan and a single reading of the sources, so the sources
     * the dependency closure classifies are the ones the scan was judged on.
     */
    private Map<String, String> refusals(Scan scan, Map<String, JavaSourceFile> sources) {
        Map<String, String> out = new LinkedHashMap<>();
        Set<String> refused = new LinkedHashSet<>();
        if (scan.failed()) {
            // A scan that did not complete has looked at nothing, so nothing can
            // be waved through on its strength.
            for (String path : scan.files()) {
                out.put(path, "the new-type audit could not run (" + scan.failure()
                        + "); no changed Java file is staged until it does");
            }
        }
        for (NewTypeAssessment assessment : scan.assessments()) {
            if (!assessment.isUnsettled() || KEPT.equals(outcome(assessment))) continue;
            out.merge(assessment.getPath(), assessment.refusalReason(), (a, b) -> a + "; " + b);
            refused.add(assessment.getFqn());
        }
        // Every type declared in a refused file is withheld along with it.
        for (String path : out.keySet()) {
            refused.addAll(scan.declaredBy(path, sources.get(path)));
        }
        // Files referring to withheld types must be withheld too, or the staged
        // tree would not compile.
        withholdDependents(scan, out, refused, sources);
        return out;
    }

    /**
     * Extends the refusal over changed files that refer to declarations being
     * withheld, iterating until no further file is refused, since a dependent's
     * own declarations are withheld in turn.
     *
     * @param scan the scan the refusal rests on, used for each file's declared
     *             types
     * @param refused the files already refused, mapped to their reasons; extended
     *                in place
     * @param withheld the fully-qualified names being withheld; extended in place
     * @param sources the file readings the refusal was ruled on
     */
    private static void withholdDependents(Scan scan,
                                           Map<String, String> refused,
                                           Set<String> withheld,
                                           Map<String, JavaSourceFile> sources) {
        boolean grew = !withheld.isEmpty();
        while (grew) {
            grew = false;
            for (Map.Entry<String, JavaSourceFile> candidate : sources.entrySet()) {
                if (refused.containsKey(candidate.getKey())) continue;
                String dependency = candidate.getValue().firstReferenced(withheld);
                if (dependency == null) continue;
                refused.put(candidate.getKey(), "refers to " + dependency + ", a new type that"
                        + " is not staged; staging this file without it would commit code that"
                        + " does not compile");
                withheld.addAll(scan.declaredBy(candidate.getKey(), candidate.getValue()));
                grew = true;
            }
        }
    }

    /**
     * The changed files that are Java, as repository-relative paths.
     *
     * <p>Excluded paths and paths that are not a file on disk are left out.</p>
     */
    private List<String> changedJavaFiles() throws IOException {
        List<String> out = new ArrayList<>();
        String workDir = job.getWorkingDirectory();
        if (workDir == null) return out;
        // requireChangedFiles: an unreadable listing must fail rather than read
        // as "nothing changed".
        for (String path : GitOperations.requireChangedFiles(workDir)) {
            if (path.endsWith(".java")
                    && !GitOperations.isExcludedPath(path)
                    && new File(workDir, path).isFile()) {
                out.add(path);
            }
        }
        return out;
    }

    /**
     * The changed Java files, read once, keyed by repository-relative path.
     *
     * <p>An unreadable file is absent rather than fatal; it is reported as a
     * warning.</p>
     */
    private Map<String, JavaSourceFile> changedJavaSources() {
        Map<String, JavaSourceFile> out = new LinkedHashMap<>();
        List<String> paths;
        try {
            paths = changedJavaFiles();
        } catch (IOException e) {
            job.warn("Cannot list changed files for the new-type audit: " + e.getMessage());
            return out;
        }
        for (String path : paths) {
            try {
                out.put(path, JavaSourceFile.read(job.getWorkingDirectory(), path));
            } catch (IOException e) {
                job.warn("Cannot read " + path + " for the new-type audit: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * What a scan found, and whether it finished.
     *
     * <p>{@code added} carries the declarations the scanner reported as added,
     * {@code files} is the set the scan was asked to cover, and {@code declared}
     * maps each file to the types the scanner found declared in it.</p>
     *
     * <p>{@code failure} carries why the scan did not finish, and is null when
     * it did: a scan that found nothing and a scan that could not look both have
     * an empty {@code assessments}.</p>
     */
    record Scan(List<NewTypeAssessment> assessments, List<String> added, List<String> files,
                Map<String, List<String>> declared, String failure) {
        static Scan none() {
            return new Scan(List.of(), List.of(), List.of(), Map.of(), null);
        }

        /** A scan of {@code files} that could not produce an answer. */
        static Scan failed(List<String> files, String failure) {
            return new Scan(List.of(), List.of(), List.copyOf(files), Map.of(),
                    failure == null ? "unknown failure" : failure);
        }

        static Scan parse(String json, List<String> changed) throws IOException {
            JsonNode root = MAPPER.readTree(json);
            if (root == null || !root.isObject()) {
                throw new IOException("scanner output is not a JSON object");
            }
            JsonNode added = root.get("added");
            if (added == null || !added.isArray()) {
                throw new IOException("scanner output has no \"added\" array");
            }
            List<String> fqns = new ArrayList<>();
            for (JsonNode node : added) {
                if (!node.isTextual() || node.asText().isBlank()) {
                    // A blank entry would key the ledger on nothing.
                    throw new IOException("scanner output has a blank \"added\" entry");
                }
                fqns.add(node.asText());
            }
            // The scanner's own per-file ownership of declared types.
            Map<String, List<String>> declared = new LinkedHashMap<>();
            root.path("declared").fields().forEachRemaining(entry -> {
                List<String> names = new ArrayList<>();
                for (JsonNode name : entry.getValue()) names.add(name.asText());
                declared.put(entry.getKey(), List.copyOf(names));
            });
            return new Scan(NewTypeAssessment.parseAll(root), List.copyOf(fqns),
                    List.copyOf(changed), Map.copyOf(declared), null);
        }

        /**
         * What a file declares, as the scanner read it, falling back to the
         * source file's named type for a file the scanner reported nothing for.
         */
        List<String> declaredBy(String path, JavaSourceFile source) {
            List<String> owned = declared.get(path);
            if (owned != null && !owned.isEmpty()) return owned;
            return source == null ? List.of() : List.of(source.namedType());
        }

        /** Reports whether the scan did not complete and carries no answer. */
        boolean failed() {
            return failure != null;
        }
    }
}
