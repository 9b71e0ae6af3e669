/*
 * Stands in for the Claude Code command line ("claude"), which these machines lack. Called the way
 * the "claude" agent runner calls it (-p <prompt> --output-format json ...), in the job's working
 * copy, it carries out the file edits the prompt asks for, one instruction per line:
 *
 *   write "<text>" to <path>     replaces the file with the text and a newline
 *   append "<text>" to <path>    adds the text and a newline to the file
 *   delete <path>                removes the file
 *
 * then stages and commits them (unless the prompt says "do not commit"), and prints one JSON result
 * line as the real command does: type, subtype, is_error, result, session_id, num_turns (one per
 * edit, plus one) and total_cost_usd (0, nothing is billed). A prompt with no instruction changes
 * nothing, like an agent that did not do the work. "sleep <seconds>" pauses first, for tests of
 * timeouts and cancellation.
 */
package io.flowtree.jobs.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The coding-agent command stand-in.
 */
public final class ClaudeStandIn {
	private static final Pattern WRITE = Pattern.compile("(?i)^\\s*(write|append)\\s+\"(.*)\"\\s+to\\s+(\\S+)\\s*$");
	private static final Pattern DELETE = Pattern.compile("(?i)^\\s*delete\\s+(\\S+)\\s*$");
	private static final Pattern SLEEP = Pattern.compile("(?i)^\\s*sleep\\s+(\\d+)\\s*$");

	private ClaudeStandIn() { }

	/**
	 * @param args the command line: {@code -p <prompt>} and options that are accepted and ignored
	 * @throws Exception when git or the file system fails
	 */
	public static void main(String[] args) throws Exception {
		String prompt = null;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-p") || args[i].equals("--print")) prompt = args[i + 1];
		}
		if (prompt == null) {
			System.err.println("claude stand-in: no -p <prompt> given");
			System.exit(2);
		}

		Path root = Path.of("").toAbsolutePath();
		List<String> done = new ArrayList<>();
		List<String> touched = new ArrayList<>();
		for (String line : prompt.split("\n")) {
			Matcher sleep = SLEEP.matcher(line);
			if (sleep.matches()) {
				Thread.sleep(Long.parseLong(sleep.group(1)) * 1000);
				continue;
			}
			Matcher write = WRITE.matcher(line);
			if (write.matches()) {
				Path file = root.resolve(write.group(3));
				Files.createDirectories(file.getParent());
				String text = write.group(2).replace("\\n", "\n") + "\n";
				if (write.group(1).equalsIgnoreCase("append")) {
					Files.writeString(file, text, StandardCharsets.UTF_8,
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				} else {
					Files.writeString(file, text, StandardCharsets.UTF_8);
				}
				done.add(line.trim());
				touched.add(write.group(3));
				continue;
			}
			Matcher delete = DELETE.matcher(line);
			if (delete.matches()) {
				Files.deleteIfExists(root.resolve(delete.group(1)));
				done.add(line.trim());
				touched.add(delete.group(1));
			}
		}

		if (!done.isEmpty() && !prompt.toLowerCase().contains("do not commit")) {
			List<String> add = new ArrayList<>(List.of("git", "add", "--all", "--"));
			add.addAll(touched);
			run(root, add);
			run(root, List.of("git", "commit", "--quiet", "-m", done.get(0)));
		}

		String summary = done.isEmpty() ? "Nothing to change." : "Applied " + done.size() + " edit(s): "
				+ String.join("; ", done);
		System.out.println("{\"type\":\"result\",\"subtype\":\"success\",\"is_error\":false,"
				+ "\"result\":\"" + escape(summary) + "\",\"session_id\":\"" + UUID.randomUUID()
				+ "\",\"num_turns\":" + (done.size() + 1) + ",\"total_cost_usd\":0.0}");
	}

	private static void run(Path dir, List<String> command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("os.name").startsWith("Windows")
						? "NUL" : "/dev/null")).start();
		int exit = p.waitFor();
		if (exit != 0) throw new IOException(String.join(" ", command) + " failed with status " + exit);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}
