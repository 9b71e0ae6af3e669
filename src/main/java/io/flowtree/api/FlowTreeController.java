/*
 * Starts the flowtree controller: opens its stores, builds the GitHub and Slack clients, the
 * workstream registry, the node server with the nodes its settings name (nodes.<i>.*) and the
 * HTTP router with every handler, starts the background schedulers (lost-job recovery, tracker
 * close-out, channel archiving through the registry, the remediation gate) and listens on loopback
 * at the configured port.
 */
package io.flowtree.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.PrivateLinkIncident;
import io.flowtree.Server;
import io.flowtree.controller.JobStatsStore;
import io.flowtree.controller.LostJobRecovery;
import io.flowtree.controller.PendingJob;
import io.flowtree.controller.RemediationBudgetGuard;
import io.flowtree.controller.RemediationEscalation;
import io.flowtree.controller.RemediationStateStore;
import io.flowtree.controller.SmsOptOutStore;
import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.github.PullRequest;
import io.flowtree.github.PullRequestEscalation;
import io.flowtree.github.RunnerMonitor;
import io.flowtree.node.NodeGroup;
import io.flowtree.slack.NotifierRegistry;
import io.flowtree.slack.SlackNotifier;
import io.flowtree.tracker.TaskCloseOutReconciler;
import io.flowtree.tracker.TrackerService;
import io.flowtree.workstream.AlertRecipientEntry;
import io.flowtree.workstream.Workstream;
import io.flowtree.workstream.WorkstreamMetadataStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.galbenia.io.AlertDeliveryProvider;
import org.galbenia.io.AlertRecipients;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.SystemUtils;

/**
 * The running controller.
 *
 * <p>Settings (system property or environment variable):</p>
 * <ul>
 *   <li>{@code FLOWTREE_CONTROLLER_PORT}: the HTTP port on loopback (default 7780; 0 picks a free one);</li>
 *   <li>{@code FLOWTREE_DATA_DIR}: where the databases live (default the local destination's
 *       {@code flowtree} folder);</li>
 *   <li>{@code FLOWTREE_GITHUB_API_URL}, {@code FLOWTREE_GITHUB_TOKEN[_<ORG>]},
 *       {@code FLOWTREE_GITHUB_WEBHOOK_SECRET}: GitHub;</li>
 *   <li>{@code FLOWTREE_SLACK_API_URL}, {@code FLOWTREE_SLACK_TOKEN}: Slack;</li>
 *   <li>{@code FLOWTREE_TRACKER_URL}, {@code FLOWTREE_TRACKER_TOKEN}: the tracker (close-out off when unset);</li>
 *   <li>{@code FLOWTREE_WORKSTREAMS_FILE}: a JSON list of workstreams to register at start;</li>
 *   <li>{@code FLOWTREE_ALERT_RECIPIENTS_FILE}: a JSON list of alert recipients
 *       ({@code name, smsNumber, consent...});</li>
 *   <li>{@code FLOWTREE_TOOLS_DIR}: files served by name at {@code /api/tools/<name>};</li>
 *   <li>{@code nodes.<i>.kind}, {@code .image}, {@code .cpus}, {@code .memory}, {@code .context},
 *       {@code .labels.<name>} (system properties): the nodes that run submitted jobs, one job
 *       each at a time (see NodeConfig);</li>
 *   <li>{@code AR_SIGNALWIRE_*}: the SMS account (see SignalWireDeliveryProvider);</li>
 *   <li>{@code FLOWTREE_REMEDIATION_BUDGET}, {@code AR_CI_RUNNER_ORG},
 *       {@code AR_CI_RUNNER_FLEET_PREFERENCE}: as read by their classes.</li>
 * </ul>
 */
public final class FlowTreeController implements ConsoleFeatures, AutoCloseable {
	private final JobStatsStore stats;
	private final PendingJobRecovery recovery;
	private final RemediationStateStore remediationStore;
	private final SmsOptOutStore optOut;
	private final WorkstreamMetadataStore metadata;
	private final NotifierRegistry notifiers;
	private final Server server;
	private final LostJobRecovery lostJobs;
	private final TaskCloseOutReconciler closeOut;
	private final FlowTreeApiEndpoint endpoint;

	/**
	 * Builds and starts the controller.
	 *
	 * @param dataDir where the databases live
	 * @param port    the HTTP port on loopback; 0 picks a free one
	 * @throws IOException when the server cannot listen or a configured file cannot be read
	 */
	public FlowTreeController(Path dataDir, int port) throws IOException {
		Files.createDirectories(dataDir);
		stats = new JobStatsStore(dataDir.resolve(JobStatsStore.DATABASE_NAME).toString());
		recovery = new PendingJobRecovery(dataDir.resolve(PendingJobRecovery.DATABASE_NAME).toString());
		remediationStore = new RemediationStateStore(dataDir.resolve("remediation").toString());
		optOut = new SmsOptOutStore(dataDir.resolve("sms-opt-out").toString());
		metadata = new WorkstreamMetadataStore(dataDir.resolve(WorkstreamMetadataStore.DATABASE_NAME).toString());

		GitHubProxyHandler github = GitHubProxyHandler.fromSettings();
		notifiers = new NotifierRegistry(SlackNotifier.fromSettings());
		server = new Server(new NodeGroup("controller"));
		server.getNodeGroup().createNodes(System.getProperties(), 1, 0, Map.of());

		RemediationEscalation escalation = new RemediationEscalation((repoUrl, branch) -> {
			PullRequest pr = github.findOpenPullRequest(GitHubProxyHandler.extractOwnerRepo(repoUrl), branch);
			return pr == null ? null : new PullRequestEscalation(pr.htmlUrl(), List.of(), List.of(), false);
		});
		RemediationBudgetGuard remediation = RemediationBudgetGuard.forChannel(remediationStore, notifiers, escalation);

		endpoint = new FlowTreeApiEndpoint("localhost", port, notifiers, stats, metadata, remediationStore,
				remediation, github, new RunnerMonitor(github), toolFiles());
		endpoint.setWebhookSecret(SystemUtils.getProperty("FLOWTREE_GITHUB_WEBHOOK_SECRET", null));
		endpoint.setServer(server, recovery);
		List<AlertRecipientEntry> recipients = readList("FLOWTREE_ALERT_RECIPIENTS_FILE", new TypeReference<>() { });
		AlertRecipients directory = AlertRecipientEntry.directory(recipients);
		Map<String, String> numbers = AlertRecipientEntry.numbers(recipients);
		endpoint.setAlerting(directory, numbers, optOut);
		Consumer<String> alertSink = message -> alertAll(directory, numbers, message);
		PrivateLinkIncident.installAlertSink(alertSink);

		List<Workstream> workstreams = readList("FLOWTREE_WORKSTREAMS_FILE", new TypeReference<>() { });
		metadata.loadMetadata(workstreams);
		workstreams.forEach(notifiers::register);
		metadata.saveMetadata(workstreams);

		lostJobs = new LostJobRecovery(stats, notifiers::postWorkstreamNotice,
				alertSink, server::isQueued, null);
		lostJobs.start();
		endpoint.setLostJobRecovery(lostJobs);

		String trackerUrl = SystemUtils.getProperty("FLOWTREE_TRACKER_URL", null);
		if (trackerUrl != null && !trackerUrl.isBlank()) {
			closeOut = new TaskCloseOutReconciler(
					new TrackerService(trackerUrl, SystemUtils.getProperty("FLOWTREE_TRACKER_TOKEN", null)),
					notifiers::workstreamFor, github::listPullRequests);
			closeOut.start();
			endpoint.setCloseOut(closeOut);
		} else {
			closeOut = null;
		}

		Map<String, String> pending = new LinkedHashMap<>();
		for (PendingJob job : stats.getPendingJobs(null)) pending.put(job.jobId(), job.workstreamId());
		int recovered = recovery.recover(pending.keySet(), factory -> {
			endpoint.registerAutoPr(factory, pending.get(factory.getTaskId()));
			server.addTask(factory);
		});
		if (recovered > 0) log("Re-queued " + recovered + " recoverable job(s)");

		try {
			endpoint.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		} catch (IOException | RuntimeException e) {
			close();
			throw e;
		}
		log("Controller listening on http://localhost:" + endpoint.getListeningPort());
	}

	/** Sends an operator alert to every recipient that has a channel and has not opted out. */
	private void alertAll(AlertRecipients directory, Map<String, String> numbers, String message) {
		for (Map.Entry<String, AlertDeliveryProvider> recipient : directory.all().entrySet()) {
			String number = numbers.get(recipient.getKey());
			if (recipient.getValue() == null || (number != null && optOut.isOptedOut(number))) continue;
			recipient.getValue().deliver(message);
		}
	}

	private static Map<String, Path> toolFiles() throws IOException {
		Map<String, Path> tools = new LinkedHashMap<>();
		String dir = SystemUtils.getProperty("FLOWTREE_TOOLS_DIR", null);
		if (dir == null || dir.isBlank() || !Files.isDirectory(Path.of(dir))) return tools;
		try (Stream<Path> files = Files.list(Path.of(dir))) {
			files.filter(Files::isRegularFile).forEach(f -> tools.put(f.getFileName().toString(), f));
		}
		return tools;
	}

	private static <T> List<T> readList(String setting, TypeReference<List<T>> type) throws IOException {
		String file = SystemUtils.getProperty(setting, null);
		if (file == null || file.isBlank()) return new ArrayList<>();
		List<T> list = JsonFieldExtractor.MAPPER.readValue(Path.of(file).toFile(), type);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	/** @return the port the API listens on */
	public int getPort() { return endpoint.getListeningPort(); }

	/** @return the node server holding queued tasks */
	public Server getServer() { return server; }

	/** @return the recoverable-job store */
	public PendingJobRecovery getRecovery() { return recovery; }

	/** Stops the server and schedulers and closes the stores. */
	@Override
	public void close() {
		endpoint.stop();
		PrivateLinkIncident.installAlertSink(null);
		lostJobs.stop();
		if (closeOut != null) closeOut.stop();
		stats.close();
		recovery.close();
		remediationStore.close();
		optOut.close();
		metadata.close();
	}

	/**
	 * Starts the controller with the settings and runs until the process ends.
	 *
	 * @param args unused
	 * @throws Exception when the controller cannot start
	 */
	public static void main(String[] args) throws Exception {
		Path dataDir = Path.of(SystemUtils.getProperty("FLOWTREE_DATA_DIR", SystemUtils.getLocalDestination("flowtree")));
		int port = SystemUtils.getInt("FLOWTREE_CONTROLLER_PORT").orElse(7780);
		FlowTreeController controller = new FlowTreeController(dataDir, port);
		Runtime.getRuntime().addShutdownHook(new Thread(controller::close, "flowtree-shutdown"));
		Thread.currentThread().join();
	}
}
