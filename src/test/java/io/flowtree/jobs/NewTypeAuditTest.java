/*
 * The new-type gate of a coding-agent job: a change that adds a type the base branch's
 * type-equivalence scanner reports as a duplicate is not committed until the scanner's verdict
 * (from the repository's new-type ledger) keeps it; the kept verdict is then recorded in the
 * branch's ledger and the file is committed.
 */
package io.flowtree.jobs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewTypeAuditTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A scanner that reports every declared type as a duplicate of com.example.Existing. */
	private static final String SCANNER = String.join("\n",
			"import json, os, re, sys",
			"args = sys.argv[1:]",
			"root = args[args.index('--root') + 1]",
			"files = [a.split('::')[0] for a in args[args.index('--root') + 2:]]",
			"ledger_path = os.path.join(root, '.claude', 'new-type-ledger.json')",
			"ledger = json.load(open(ledger_path)) if os.path.exists(ledger_path) else {}",
			"types, declared, added = [], {}, []",
			"for f in files:",
			"    src = open(os.path.join(root, f)).read()",
			"    pkg = re.search(r'package\\s+([\\w.]+);', src)",
			"    for name in re.findall(r'\\b(?:class|interface|record|enum)\\s+(\\w+)', src):",
			"        fqn = (pkg.group(1) + '.' if pkg else '') + name",
			"        added.append(fqn)",
			"        declared.setdefault(f, []).append(fqn)",
			"        entry = ledger.get(fqn)",
			"        types.append({'fqn': fqn, 'path': f, 'candidates': [{'fqn': 'com.example.Existing',",
			"            'path': 'src/main/java/com/example/Existing.java', 'score': 0.9,",
			"            'sentence': 'also mixes tracks', 'blocks': True}], 'gaps': [], 'lift': None,",
			"            'justified': entry is not None,",
			"            'ledger': {'audit': {'verdict': entry.get('verdict')}} if entry else None})",
			"print(json.dumps({'added': added, 'declared': declared, 'types': types}))",
			"");

	private List<CodingAgentJobOutput> run(File work, String prompt) throws Exception {
		CodingAgentJob job = new CodingAgentJob("task-n", prompt + "\ndo not commit");
		job.setWorkingDirectory(work.getAbsolutePath());
		// The base branch is master, where the scanner has been pushed.
		job.setBaseBranch("master");
		List<CodingAgentJobOutput> outputs = new ArrayList<>();
		job.setOutputConsumer(o -> outputs.add((CodingAgentJobOutput) o));
		job.run();
		job.getCompletableFuture().get();
		return outputs;
	}

	@Test
	public void withholdsANewTypeUntilItsVerdictKeepsIt() throws Exception {
		File origin = JobsTestSupport.originWithCommit(tmp.getRoot());
		File seed = new File(tmp.getRoot(), "seed");
		// The scanner goes into the seed clone at the path the audit expects, then is committed
		// and pushed to master.
		Path scanner = seed.toPath().resolve(NewTypeAudit.SCANNER_PATH);
		Files.createDirectories(scanner.getParent());
		Files.writeString(scanner, SCANNER);
		JobsTestSupport.git(seed, "add", ".");
		JobsTestSupport.git(seed, "commit", "--quiet", "-m", "scanner");
		JobsTestSupport.git(seed, "push", "--quiet", "origin", "master");
		// The work clone is made after the push, so it holds the scanner.
		File work = JobsTestSupport.clone(origin, new File(tmp.getRoot(), "work"));
		JobsTestSupport.useClaudeStandIn(tmp.getRoot());
		String mixer = "src/main/java/com/example/Mixer.java";

		// The first run writes a new class, which the scanner flags as a duplicate, and an
		// unrelated notes file.
		List<CodingAgentJobOutput> first = run(work, "write \"package com.example;\\npublic class Mixer {}\" to "
				+ mixer + "\nwrite \"mixer notes\" to notes.txt");

		// The job's output names the withheld file.
		assertTrue(first.get(0).getOutput().contains("Withheld by the new-type audit: " + mixer));
		// HEAD holds only notes.txt, so the rest of the change was still committed.
		assertEquals("notes.txt", JobsTestSupport.git(work, "show", "--name-only", "--format=", "HEAD"));
		// Mixer.java is left untracked in the working copy, not deleted.
		assertEquals("?? " + mixer, JobsTestSupport.git(work, "status", "--porcelain", "--untracked-files=all"));

		// The second run writes a ledger entry that gives the type a kept verdict; the scanner
		// reads that verdict back and marks the type justified.
		run(work, "write \"{\"com.example.Mixer\": {\"verdict\": \"kept\"}}\" to "
				+ NewTypeAudit.LEDGER_PATH);

		// HEAD now names only Mixer.java, so the ledger file written in this run is not part of
		// that commit.
		assertEquals(mixer, JobsTestSupport.git(work, "show", "--name-only", "--format=", "HEAD"));
		// The branch's ledger lives under .flowtree-locks in the parent of the work clone.
		try (Stream<Path> files = Files.walk(tmp.getRoot().toPath().resolve(".flowtree-locks"))) {
			List<Path> ledgers = files.filter(Files::isRegularFile).toList();
			assertEquals(1, ledgers.size());
			String line = Files.readString(ledgers.get(0)).strip();
			// The one recorded line ends with a tab, KEPT, a tab and the type's qualified name.
			assertTrue(line, line.endsWith("\tKEPT\tcom.example.Mixer"));
		}
	}
}
