/*
 * Stands in for GitHub's REST API on loopback, for the calls the flowtree controller makes:
 * repositories and branches (each branch a list of commits), compare, pull requests (list by
 * head, create, update, merge state), issue comments, deployments, workflow dispatch and runs,
 * and organisation runners. It requires a bearer token and works out every answer from the
 * state the requests and the seeding methods build, and from the branches pushed to its git
 * folder, where each repository is the bare repository <folder>/<owner>/<repo>.git.
 */
package io.flowtree.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback GitHub REST API.
 */
public class GitHubStandIn extends StandInServer {
	private final Map<String, String> defaultBranches = new LinkedHashMap<>();
	private final Map<String, List<String>> branches = new LinkedHashMap<>();
	private final Map<String, List<ObjectNode>> pulls = new LinkedHashMap<>();
	private final Map<String, List<String>> comments = new LinkedHashMap<>();
	private final Map<String, List<ObjectNode>> deployments = new LinkedHashMap<>();
	private final Map<String, List<ObjectNode>> runs = new LinkedHashMap<>();
	private final Map<String, List<ObjectNode>> runners = new LinkedHashMap<>();
	private Path gitFolder;

	/**
	 * @param port the port, or 0 for any
	 */
	public GitHubStandIn(int port) throws IOException {
		super(port);
	}

	/**
	 * Sets a branch's commits (oldest first); the first branch of a repository is its default.
	 */
	public synchronized void setBranch(String ownerRepo, String branch, String... commits) {
		defaultBranches.putIfAbsent(ownerRepo, branch);
		branches.put(ownerRepo + "#" + branch, new ArrayList<>(List.of(commits)));
	}

	/** Reads the branches that no seeding names from the bare repositories in a folder. */
	public synchronized void setGitFolder(Path folder) {
		gitFolder = folder;
	}

	/** @return a branch's commits (oldest first): seeded, else read from the git folder; null when unknown */
	private List<String> commits(String repo, String branch) {
		List<String> seeded = branches.get(repo + "#" + branch);
		if (seeded != null || gitFolder == null) return seeded;
		try {
			Process git = new ProcessBuilder("git", "--git-dir", gitFolder.resolve(repo + ".git").toString(),
					"rev-list", "--reverse", "refs/heads/" + branch, "--").redirectErrorStream(true).start();
			List<String> commits = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
			return git.waitFor() == 0 ? commits : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	/** Adds a self-hosted runner to an organisation. */
	public synchronized void addRunner(String org, String name, String status, boolean busy, String... labels) {
		ObjectNode runner = MAPPER.createObjectNode();
		runner.put("id", runners.values().stream().mapToInt(List::size).sum() + 1);
		runner.put("name", name).put("status", status).put("busy", busy);
		ArrayNode array = runner.putArray("labels");
		for (String label : labels) array.addObject().put("name", label);
		runners.computeIfAbsent(org, k -> new ArrayList<>()).add(runner);
	}

	/** Marks a pull request merged (and closed). */
	public synchronized void merge(String ownerRepo, int number) {
		ObjectNode pr = pull(ownerRepo, number);
		// merged_at is a fixed timestamp here, not the time of merging as on GitHub.
		pr.put("state", "closed").put("merged", true).put("merged_at", "2026-01-01T00:00:00Z");
	}

	/** Closes a pull request without merging. */
	public synchronized void close(String ownerRepo, int number) {
		pull(ownerRepo, number).put("state", "closed");
	}

	/** @return the comments on an issue or pull request */
	public synchronized List<String> comments(String ownerRepo, int number) {
		return List.copyOf(comments.getOrDefault(ownerRepo + "#" + number, List.of()));
	}

	/** @return the pull requests of a repository */
	public synchronized List<ObjectNode> pulls(String ownerRepo) {
		return List.copyOf(pulls.getOrDefault(ownerRepo, List.of()));
	}

	private ObjectNode pull(String ownerRepo, int number) {
		for (ObjectNode pr : pulls.getOrDefault(ownerRepo, List.of())) {
			if (pr.path("number").asInt() == number) return pr;
		}
		return null;
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String method, String rawPath, byte[] body) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Only a header beginning "Bearer " with a token after it passes here, and every path
		// needs one; GitHub also accepts the "token" scheme and serves public repositories without
		// authentication.
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
			send(exchange, 401, "{\"message\":\"Requires authentication\"}");
			return;
		}
		String[] p = rawPath.substring(1).split("/");
		for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		Map<String, String> q = query(exchange);
		if (p.length == 4 && p[0].equals("orgs") && p[2].equals("actions") && p[3].equals("runners")) {
			ArrayNode list = MAPPER.createArrayNode();
			runners.getOrDefault(p[1], List.of()).forEach(list::add);
			ObjectNode reply = MAPPER.createObjectNode().put("total_count", list.size());
			reply.set("runners", list);
			send(exchange, 200, reply);
			return;
		}
		if (p.length < 3 || !p[0].equals("repos")) {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
			return;
		}
		String repo = p[1] + "/" + p[2];
		String section = p.length > 3 ? p[3] : "";
		if (!defaultBranches.containsKey(repo)) {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
			return;
		}
		switch (section) {
			// The repository reply carries only full_name and default_branch, where GitHub returns
			// the full repository object.
			case "" -> send(exchange, 200, MAPPER.createObjectNode().put("full_name", repo)
					.put("default_branch", defaultBranches.get(repo)));
			case "branches" -> branch(exchange, repo, String.join("/", List.of(p).subList(4, p.length)));
			case "compare" -> compare(exchange, repo, String.join("/", List.of(p).subList(4, p.length)));
			case "pulls" -> pullRequests(exchange, method, repo, p, q, json(body));
			case "issues" -> {
				if (p.length == 6 && p[5].equals("comments") && method.equals("POST")) {
					comments.computeIfAbsent(repo + "#" + p[4], k -> new ArrayList<>()).add(json(body).path("body").asText());
					// The id is the number of issues with comments so far, so it repeats across
					// comments; GitHub gives each comment its own unique id.
					send(exchange, 201, MAPPER.createObjectNode().put("id", comments.size()));
				} else {
					send(exchange, 404, "{\"message\":\"Not Found\"}");
				}
			}
			case "deployments" -> deployments(exchange, method, repo, q, json(body));
			case "actions" -> workflows(exchange, method, repo, p, q, json(body));
			default -> send(exchange, 404, "{\"message\":\"Not Found\"}");
		}
	}

	private void branch(HttpExchange exchange, String repo, String name) throws IOException {
		List<String> commits = commits(repo, name);
		if (commits == null || commits.isEmpty()) {
			send(exchange, 404, "{\"message\":\"Branch not found\"}");
			return;
		}
		ObjectNode reply = MAPPER.createObjectNode().put("name", name);
		reply.putObject("commit").put("sha", commits.get(commits.size() - 1));
		send(exchange, 200, reply);
	}

	private void compare(HttpExchange exchange, String repo, String spec) throws IOException {
		int dots = spec.indexOf("...");
		List<String> base = dots < 0 ? null : commits(repo, spec.substring(0, dots));
		List<String> head = dots < 0 ? null : commits(repo, spec.substring(dots + 3));
		if (base == null || head == null) {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
			return;
		}
		long ahead = head.stream().filter(c -> !base.contains(c)).count();
		long behind = base.stream().filter(c -> !head.contains(c)).count();
		send(exchange, 200, MAPPER.createObjectNode().put("ahead_by", ahead).put("behind_by", behind)
				.put("status", ahead > 0 ? (behind > 0 ? "diverged" : "ahead") : (behind > 0 ? "behind" : "identical")));
	}

	private void pullRequests(HttpExchange exchange, String method, String repo, String[] p,
							  Map<String, String> q, JsonNode body) throws IOException {
		List<ObjectNode> list = pulls.computeIfAbsent(repo, k -> new ArrayList<>());
		if (p.length == 4 && method.equals("GET")) {
			String state = q.getOrDefault("state", "open");
			String head = q.get("head");
			ArrayNode out = MAPPER.createArrayNode();
			for (int i = list.size() - 1; i >= 0; i--) {
				ObjectNode pr = list.get(i);
				if (!state.equals("all") && !state.equals(pr.path("state").asText())) continue;
				if (head != null && !head.equals(p[1] + ":" + pr.path("head").path("ref").asText())) continue;
				out.add(pr);
			}
			send(exchange, 200, out);
		} else if (p.length == 4 && method.equals("POST")) {
			String head = body.path("head").asText("");
			String base = body.path("base").asText("");
			if (commits(repo, head) == null || commits(repo, base) == null) {
				send(exchange, 422, "{\"message\":\"Validation Failed\"}");
				return;
			}
			for (ObjectNode pr : list) {
				if (pr.path("state").asText().equals("open") && pr.path("head").path("ref").asText().equals(head)) {
					send(exchange, 422, "{\"message\":\"A pull request already exists\"}");
					return;
				}
			}
			// Pull request numbers count from 1 per repository within pulls alone; on GitHub
			// issues and pull requests share one number sequence.
			int number = list.size() + 1;
			ObjectNode pr = MAPPER.createObjectNode();
			pr.put("number", number).put("state", "open").put("merged", false).put("draft", body.path("draft").asBoolean(false));
			pr.put("title", body.path("title").asText("")).put("body", body.path("body").asText(""));
			pr.put("html_url", "https://github.com/" + repo + "/pull/" + number);
			pr.putObject("head").put("ref", head).putObject("repo").put("clone_url", "https://github.com/" + repo + ".git");
			pr.putObject("base").put("ref", base);
			list.add(pr);
			send(exchange, 201, pr);
		} else if (p.length == 5 && (method.equals("PATCH") || method.equals("GET"))) {
			ObjectNode pr = pull(repo, Integer.parseInt(p[4]));
			if (pr == null) {
				send(exchange, 404, "{\"message\":\"Not Found\"}");
				return;
			}
			if (method.equals("PATCH")) {
				for (String field : List.of("title", "body", "state")) {
					// Any text is stored as the state here, while GitHub accepts only open or
					// closed.
					if (body.has(field)) pr.put(field, body.path(field).asText());
				}
			}
			send(exchange, 200, pr);
		} else {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
		}
	}

	private void deployments(HttpExchange exchange, String method, String repo, Map<String, String> q,
							 JsonNode body) throws IOException {
		List<ObjectNode> list = deployments.computeIfAbsent(repo, k -> new ArrayList<>());
		if (method.equals("GET")) {
			ArrayNode out = MAPPER.createArrayNode();
			for (ObjectNode d : list) {
				if (q.containsKey("sha") && !q.get("sha").equals(d.path("sha").asText())) continue;
				if (q.containsKey("environment") && !q.get("environment").equals(d.path("environment").asText())) continue;
				out.add(d);
			}
			send(exchange, 200, out);
			return;
		}
		List<String> commits = commits(repo, body.path("ref").asText(""));
		if (commits == null) {
			send(exchange, 422, "{\"message\":\"No ref found\"}");
			return;
		}
		ObjectNode d = MAPPER.createObjectNode().put("id", list.size() + 1)
				.put("ref", body.path("ref").asText()).put("sha", commits.get(commits.size() - 1))
				.put("environment", body.path("environment").asText("production"))
				.put("description", body.path("description").asText(""));
		list.add(d);
		send(exchange, 201, d);
	}

	private void workflows(HttpExchange exchange, String method, String repo, String[] p,
						   Map<String, String> q, JsonNode body) throws IOException {
		if (p.length != 7 || !p[4].equals("workflows")) {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
			return;
		}
		String key = repo + "#" + p[5];
		List<ObjectNode> list = runs.computeIfAbsent(key, k -> new ArrayList<>());
		if (p[6].equals("runs") && method.equals("GET")) {
			ArrayNode out = MAPPER.createArrayNode();
			for (ObjectNode run : list) {
				if (q.containsKey("head_sha") && !q.get("head_sha").equals(run.path("head_sha").asText())) continue;
				out.add(run);
			}
			ObjectNode reply = MAPPER.createObjectNode().put("total_count", out.size());
			reply.set("workflow_runs", out);
			send(exchange, 200, reply);
		} else if (p[6].equals("dispatches") && method.equals("POST")) {
			List<String> commits = commits(repo, body.path("ref").asText(""));
			if (commits == null) {
				send(exchange, 422, "{\"message\":\"No ref found\"}");
				return;
			}
			list.add(MAPPER.createObjectNode().put("id", list.size() + 1)
					.put("head_branch", body.path("ref").asText()).put("head_sha", commits.get(commits.size() - 1)));
			// The run is recorded at once, with only id, head_branch and head_sha; on GitHub the
			// dispatch returns 204 and the run appears later, with status and conclusion.
			send(exchange, 204, "");
		} else {
			send(exchange, 404, "{\"message\":\"Not Found\"}");
		}
	}

	/**
	 * Runs the stand-in until the process ends, with one repository seeded from the arguments.
	 *
	 * @param args port (default 7782), then optionally owner/repo, default branch and its commit,
	 *             then optionally the git folder
	 */
	public static void main(String[] args) throws Exception {
		GitHubStandIn github = new GitHubStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 7782);
		if (args.length > 3) github.setBranch(args[1], args[2], args[3]);
		if (args.length > 4) github.setGitFolder(Path.of(args[4]));
		System.out.println("GitHub stand-in at " + github.baseUrl());
		Thread.currentThread().join();
	}
}
