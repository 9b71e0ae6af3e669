/*
 * Test support: starts the stand-ins for GitHub, Slack, the SMS service and the tracker, points the
 * controller's settings at them, starts the controller on a free loopback port with a fresh data
 * folder (in this JVM, or as its own process with a docker node as a user does), and sends real HTTP
 * requests to it.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.jobs.JobsTestSupport;
import io.flowtree.stubs.GitHubStandIn;
import io.flowtree.stubs.SlackStandIn;
import io.flowtree.stubs.SmsStandIn;
import io.flowtree.stubs.TrackerStandIn;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.TemporaryFolder;

/**
 * A running controller with its stand-ins.
 */
class ControllerFixture implements AutoCloseable {
	static final String SECRET = "webhook-secret";
	static final String REPO = "https://github.com/acme/widgets";

	final GitHubStandIn github;
	final SlackStandIn slack;
	final SmsStandIn sms;
	final TrackerStandIn tracker;
	final Path dataDir;
	FlowTreeController controller;
	private int port;
	private final Map<String, String> settings;
	private final HttpClient http = HttpClient.newHttpClient();

	ControllerFixture() throws IOException {
		github = new GitHubStandIn(0);
		slack = new SlackStandIn(0, "xoxb-test");
		sms = new SmsStandIn(0, "proj", "tok");
		tracker = new TrackerStandIn(0, "tracker-token");
		dataDir = Files.createTempDirectory("flowtree-test");
		Path alerts = dataDir.resolve("recipients.json");
		Files.createDirectories(dataDir.resolve("tools"));
		Files.writeString(dataDir.resolve("tools").resolve("hello.sh"), "echo hello\n");
		System.setProperty("ar.privateLinkIncidentLog", dataDir.resolve("incidents.jsonl").toString());
		Files.writeString(alerts, "[{\"name\":\"ops\",\"smsNumber\":\"+15550100001\",\"consentMethod\":\"web\"}]");
		settings = Map.ofEntries(
				Map.entry("FLOWTREE_GITHUB_API_URL", github.baseUrl()),
				Map.entry("FLOWTREE_GITHUB_TOKEN", "gh-token"),
				Map.entry("FLOWTREE_GITHUB_WEBHOOK_SECRET", SECRET),
				Map.entry("FLOWTREE_SLACK_API_URL", slack.baseUrl()),
				Map.entry("FLOWTREE_SLACK_TOKEN", "xoxb-test"),
				Map.entry("FLOWTREE_TRACKER_URL", tracker.baseUrl()),
				Map.entry("FLOWTREE_TRACKER_TOKEN", "tracker-token"),
				Map.entry("FLOWTREE_ALERT_RECIPIENTS_FILE", alerts.toString()),
				Map.entry("FLOWTREE_TOOLS_DIR", dataDir.resolve("tools").toString()),
				Map.entry("AR_SIGNALWIRE_URL", sms.baseUrl()),
				Map.entry("AR_SIGNALWIRE_PROJECT", "proj"),
				Map.entry("AR_SIGNALWIRE_TOKEN", "tok"),
				Map.entry("AR_SIGNALWIRE_FROM", "+15550109999"),
				Map.entry("AR_SIGNALWIRE_MESSAGE_LIMIT", "100"));
		settings.forEach(System::setProperty);
		start();
	}

	/** Starts (or restarts) the controller on the same data folder. */
	void start() throws IOException {
		controller = new FlowTreeController(dataDir, 0);
		port = controller.getPort();
	}

	/**
	 * Stops the controller of this JVM and starts it as its own process on the same data folder,
	 * with more settings and a docker node that runs jobs with the container and agent stand-ins;
	 * waits until it answers. GitHub's acme/widgets is the bare repository
	 * {@code git/acme/widgets.git} of {@code tmp}, with one commit on master, which git reaches in
	 * place of github.com.
	 */
	Process startProcess(TemporaryFolder tmp, Map<String, String> more) throws IOException, InterruptedException {
		File acme = tmp.newFolder("git", "acme");
		File origin = Files.move(JobsTestSupport.originWithCommit(acme).toPath(), acme.toPath().resolve("widgets.git")).toFile();
		github.setBranch("acme/widgets", "master", JobsTestSupport.git(origin, "rev-parse", "master"));
		github.setGitFolder(acme.getParentFile().toPath());
		JobsTestSupport.workerImage(tmp.newFolder("images", "flowtree-worker"));
		Path bin = Path.of("stubs/bin").toAbsolutePath();
		Map<String, String> env = Map.ofEntries(
				Map.entry("PATH", bin + File.pathSeparator + System.getenv("PATH")),
				Map.entry("AR_CLAUDE_COMMAND", bin.resolve("claude").toString()),
				Map.entry("DOCKER_STANDIN_IMAGES", tmp.getRoot() + "/images"),
				Map.entry("DOCKER_STANDIN_STATE", tmp.newFolder("state").getPath()),
				Map.entry("TRANSCRIPT_DIR_HOST", tmp.newFolder("transcripts").getPath()),
				Map.entry("GIT_CONFIG_COUNT", "3"),
				Map.entry("GIT_CONFIG_KEY_0", "url." + acme.getParent() + "/.insteadOf"),
				Map.entry("GIT_CONFIG_VALUE_0", "https://github.com/"),
				Map.entry("GIT_CONFIG_KEY_1", "user.name"), Map.entry("GIT_CONFIG_VALUE_1", "Agent"),
				Map.entry("GIT_CONFIG_KEY_2", "user.email"), Map.entry("GIT_CONFIG_VALUE_2", "agent@example.com"));
		controller.close();
		controller = null;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Map<String, String> all = new LinkedHashMap<>(settings);
		all.putAll(more);
		all.put("nodes.0.kind", "docker");
		all.put("nodes.0.image", "flowtree-worker");
		all.put("FLOWTREE_CONTROLLER_PORT", String.valueOf(port));
		all.put("FLOWTREE_DATA_DIR", dataDir.toString());
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		all.forEach((k, v) -> command.add("-D" + k + "=" + v));
		command.add(FlowTreeController.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dataDir.resolve("controller.log").toFile());
		builder.environment().putAll(env);
		Process process = builder.start();
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try {
				send("GET", "/api/agents", null);
				return process;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IOException("The controller did not start: " + Files.readString(dataDir.resolve("controller.log")));
	}

	/** Stops the controller, keeping the stand-ins and the data. */
	void stopController() {
		controller.close();
	}

	String url(String path) {
		return "http://localhost:" + port + path;
	}

	HttpResponse<String> send(String method, String path, String body, String... headers) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i + 1 < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	JsonNode json(String method, String path, String body) throws IOException, InterruptedException {
		return JsonFieldExtractor.MAPPER.readTree(send(method, path, body).body());
	}

	/** Registers a workstream on a branch of {@link #REPO}; returns its Slack channel id. */
	String workstream(String id, String branch) throws IOException, InterruptedException {
		JsonNode reply = json("POST", "/api/workstreams", "{\"workstreamId\":\"" + id + "\",\"repoUrl\":\"" + REPO
				+ "\",\"defaultBranch\":\"" + branch + "\",\"kind\":\"feature\"}");
		return reply.path("workstream").path("channelId").asText(null);
	}

	@Override
	public void close() {
		if (controller != null) controller.close();
		github.close();
		slack.close();
		sms.close();
		tracker.close();
		settings.keySet().forEach(System::clearProperty);
		System.clearProperty("ar.privateLinkIncidentLog");
	}
}
