/*
 * The controller's HTTP server (NanoHTTPD) and router. It owns the request handlers of this
 * package and routes each path to one of them: the GitHub webhook, terminal pull-request events
 * (which cancel the workstream's earlier jobs), the automated-jobs switch,
 * runner listing and selection, job status reports and block reports, alerts and inbound SMS,
 * pushed tools, the pod GitHub proxy, workstream registration, notices, plan instructions and
 * settled CI,
 * remediation decisions, window statistics, pending and lost jobs, tracker close-out and the
 * private-link incident log. It also hands the node server's queued jobs to its nodes and records,
 * publishes and clears each job when its node is done.
 */
package io.flowtree.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fi.iki.elonen.NanoHTTPD;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.PrivateLinkIncident;
import io.flowtree.Server;
import io.flowtree.controller.JobStatsStore;
import io.flowtree.controller.LostJobRecovery;
import io.flowtree.controller.PendingJob;
import io.flowtree.controller.RemediationBudgetGuard;
import io.flowtree.controller.RemediationStateStore;
import io.flowtree.controller.WindowQuery;
import io.flowtree.github.GitHubProxyHandler;
import io.flowtree.job.Job;
import io.flowtree.job.JobFactory;
import io.flowtree.jobs.CodingAgentJobFactory;
import io.flowtree.jobs.CodingAgentJobOutput;
import io.flowtree.jobs.JobCompletionEvent;
import io.flowtree.node.Node;
import io.flowtree.submission.ResourceLimitOverrides;
import io.flowtree.github.RunnerMonitor;
import io.flowtree.jobs.BlockReportRegistry;
import io.flowtree.slack.NotifierRegistry;
import io.flowtree.tracker.TaskCloseOutReconciler;
import io.flowtree.workstream.Workstream;
import io.flowtree.workstream.WorkstreamMetadataStore;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.galbenia.io.AlertRecipients;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.io.JobOutput;
import org.galbenia.util.SmsOptOutRegistry;

/**
 * The controller's HTTP API.
 *
 * <p>Every answer is JSON except the tool download (text) and the inbound-SMS reply (messaging
 * markup). A path that names no route answers 404; a request a route cannot use answers 400 with
 * {@code {ok:false,error}}.</p>
 */
public class FlowTreeApiEndpoint extends NanoHTTPD implements ConsoleFeatures {
	private static final String WORKSTREAMS = "/api/workstreams";

	private final RequestBodyReader bodyReader = new RequestBodyReader();
	private final NotifierRegistry notifiers;
	private final JobStatsStore stats;
	private final WorkstreamMetadataStore metadata;
	private final RemediationStateStore remediationStore;
	private final RemediationBudgetGuard remediation;
	private final GitHubProxyHandler github;
	private final AutomatedJobsSwitch automatedJobs = new AutomatedJobsSwitch();
	private final BlockReportRegistry blockReports = new BlockReportRegistry();
	private final BlockedEndpointHandler blocked;
	private final GitHubWebhookHandler webhook;
	private final RunnerQueryHandler runners;
	private final AlertEndpoints alerts;
	private final ToolDownloadHandler tools;
	private final PullRequestEventHandler pullRequestEvents;
	private final PhaseConfigQueryHandler phaseConfig;
	private final AgentsQueryHandler agents = new AgentsQueryHandler();
	private Server server;
	private PendingJobRecovery recovery;
	/** Jobs of queued tasks that no node had room for yet, by task id. */
	private final Map<String, Job> waiting = new ConcurrentHashMap<>();
	private DelayedJobQueue delayed;
	private AutoPullRequestPublisher publisher;
	private LostJobRecovery lostJobs;
	private TaskCloseOutReconciler closeOut;

	/**
	 * Creates the server; {@link #start()} begins listening.
	 *
	 * @param host             the address to listen on (loopback for the controller)
	 * @param port             the port, or 0 for any free port
	 * @param notifiers        the workstreams and their notifiers
	 * @param stats            the job ledger
	 * @param metadata         the workstream metadata store
	 * @param remediationStore the remediation ledger
	 * @param remediation      the remediation gate built on that ledger
	 * @param github           the GitHub client and pod proxy
	 * @param runnerMonitor    the runner inventory
	 * @param toolFiles        pushed tools by name
	 */
	public FlowTreeApiEndpoint(String host, int port, NotifierRegistry notifiers, JobStatsStore stats,
							   WorkstreamMetadataStore metadata, RemediationStateStore remediationStore,
							   RemediationBudgetGuard remediation, GitHubProxyHandler github,
							   RunnerMonitor runnerMonitor, Map<String, Path> toolFiles) {
		super(host, port);
		this.notifiers = notifiers;
		this.stats = stats;
		this.metadata = metadata;
		this.remediationStore = remediationStore;
		this.remediation = remediation;
		this.github = github;
		this.blocked = new BlockedEndpointHandler(blockReports, this::readBody, this::errorResponse, this::log);
		this.webhook = new GitHubWebhookHandler(notifiers, bodyReader);
		this.runners = new RunnerQueryHandler(runnerMonitor);
		this.alerts = new AlertEndpoints(this::readBody);
		this.tools = new ToolDownloadHandler(toolFiles);
		this.pullRequestEvents = new PullRequestEventHandler(stats, notifiers::resolveBranch,
				(ws, event) -> notifiers.postWorkstreamNotice(ws, "Cancelled job " + event.getJobId() + ": " + event.getMessage()));
		// No workspace registry is kept, so the workspace layer of a preview is always empty.
		this.phaseConfig = new PhaseConfigQueryHandler(notifiers::workstreamFor, workspaceId -> null);
	}

	/**
	 * @param server   the node server that submitted jobs go to, whose nodes run them, and whose
	 *                 peers the agents query lists
	 * @param recovery the store that keeps each submitted job until it finishes
	 */
	public void setServer(Server server, PendingJobRecovery recovery) {
		this.server = server;
		this.recovery = recovery;
		this.delayed = new DelayedJobQueue(server);
		this.publisher = new AutoPullRequestPublisher(github);
		server.setDispatcher(this::dispatch);
	}

	/**
	 * Hands a queued task's next job to the first node of the server's group with room for it.
	 *
	 * @return whether the task has handed out all its jobs
	 */
	private boolean dispatch(JobFactory factory) {
		String id = factory.getTaskId();
		Job job = waiting.containsKey(id) ? waiting.remove(id) : factory.nextJob();
		if (job == null) return true;
		AtomicReference<JobOutput> output = new AtomicReference<>();
		job.setOutputConsumer(output::set);
		for (Node node : server.getNodeGroup().getNodes()) {
			Thread run = node.addJob(job);
			if (run == null) continue;
			stats.recordStarted(id, server.getNodeGroup().getName() + "-" + node.getIndex(), Instant.now());
			new Thread(() -> finish(id, job, run, output), "flowtree-job " + id).start();
			return factory.getCompleteness() >= 1.0;
		}
		waiting.put(id, job);
		return false;
	}

	/**
	 * Waits for a node to finish a job, records its outcome, publishes its pull request when one
	 * was asked for and it pushed a commit, clears its recovery record, and offers the waiting
	 * tasks to the nodes again.
	 */
	private void finish(String id, Job job, Thread run, AtomicReference<JobOutput> output) {
		try {
			run.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		CodingAgentJobOutput result = output.get() instanceof CodingAgentJobOutput o ? o : null;
		stats.recordCompleted(id, result == null ? CodingAgentJobOutput.STATUS_FAILED : result.getStatus(),
				result == null ? 0 : result.getCostUsd(), result == null ? 0 : result.getNumTurns(), Instant.now());
		if (result != null && result.getCommitHash() != null) {
			publisher.publish(JobCompletionEvent.completed(result, job.getTaskString()));
		} else {
			publisher.discard(id);
		}
		recovery.clear(id);
		server.setDispatcher(this::dispatch);
	}

	/** @param secret the GitHub webhook secret, or null to refuse every delivery */
	public void setWebhookSecret(String secret) { webhook.setSecret(secret); }

	/**
	 * Configures alerting.
	 *
	 * @param recipients the alert recipients
	 * @param numbers    each recipient's phone number
	 * @param optOut     the SMS opt-out registry; null leaves inbound SMS unavailable
	 */
	public void setAlerting(AlertRecipients recipients, Map<String, String> numbers, SmsOptOutRegistry optOut) {
		alerts.setRecipients(recipients);
		alerts.setCompliance(numbers, optOut);
	}

	/** @param lostJobs the lost-job scanner the API can run on demand */
	public void setLostJobRecovery(LostJobRecovery lostJobs) { this.lostJobs = lostJobs; }

	/** @param closeOut the tracker close-out reconciler the API can run on demand */
	public void setCloseOut(TaskCloseOutReconciler closeOut) { this.closeOut = closeOut; }

	/** @return the automated-jobs switch */
	public AutomatedJobsSwitch getAutomatedJobs() { return automatedJobs; }

	/**
	 * A string as a JSON value.
	 *
	 * @param value the string, or null
	 * @return the quoted, escaped string, or {@code null}
	 */
	public static String escapeJsonValue(String value) {
		return value == null ? "null" : "\"" + JsonFieldExtractor.escapeJson(value) + "\"";
	}

	/** Reads a request body as text; null when there is none or it is malformed. */
	String readBody(IHTTPSession session) {
		try {
			return bodyReader.read(session);
		} catch (GitHubProxyHandler.BodyReader.InvalidRequestBodyException e) {
			warn("Invalid request body: " + e.getMessage());
			return null;
		}
	}

	/** A 400 answer {@code {ok:false,error}}. */
	Response errorResponse(String message) {
		return json(Response.Status.BAD_REQUEST, "{\"ok\":false,\"error\":" + escapeJsonValue(message) + "}");
	}

	private static Response json(Response.Status status, String body) {
		return newFixedLengthResponse(status, "application/json", body);
	}

	private static Response ok(JsonNode node) {
		return json(Response.Status.OK, node.toString());
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			Response response = route(session);
			return response != null ? response
					: json(Response.Status.NOT_FOUND, "{\"ok\":false,\"error\":\"no route for "
					+ JsonFieldExtractor.escapeJson(session.getMethod() + " " + session.getUri()) + "\"}");
		} catch (RuntimeException e) {
			warn("Request " + session.getUri() + " failed", e);
			return json(Response.Status.INTERNAL_ERROR, "{\"ok\":false,\"error\":" + escapeJsonValue(String.valueOf(e.getMessage())) + "}");
		}
	}

	private Response route(IHTTPSession session) {
		String uri = session.getUri();
		Method method = session.getMethod();
		if (uri.equals(GitHubWebhookHandler.PATH) && method == Method.POST) return webhook.handle(session);
		if (uri.equals("/api/github/pr-event") && method == Method.POST) {
			return json(Response.Status.OK, pullRequestEvents.handleJson(readBody(session)));
		}
		if (uri.equals(AutomatedJobsSwitch.PATH)) return automatedJobs.handle(method, method == Method.POST ? readBody(session) : null);
		if (uri.startsWith("/api/runners")) return runners.handle(session, method, uri, this::errorResponse);
		if (uri.startsWith(GitHubProxyHandler.PROXY_PREFIX + "/")) return github.handle(session, bodyReader);
		if (uri.equals("/api/alerts") && method == Method.POST) return alerts.handleAlert(session);
		if (uri.equals("/api/sms/inbound") && method == Method.POST) return alerts.handleInbound(session);
		if (uri.startsWith("/api/tools/") && method == Method.GET) return tools.handle(uri.substring("/api/tools/".length()));
		if (uri.equals("/api/stats") && method == Method.GET) return windowStats(session);
		if (uri.equals("/api/jobs/pending") && method == Method.GET) return pendingJobs();
		if (uri.equals("/api/jobs/lost/scan") && method == Method.POST) return scanLostJobs();
		if (uri.equals("/api/tracker/close-out") && method == Method.POST) return closeOutOnce();
		if (uri.equals("/api/incidents") && method == Method.GET) return incidents(session);
		if (uri.equals("/api/agents") && method == Method.GET) return agents.handle(server);
		if (uri.equals(WORKSTREAMS)) {
			if (method == Method.POST) return registerWorkstream(readBody(session));
			if (method == Method.GET) return listWorkstreams();
		}
		if (uri.startsWith(WORKSTREAMS + "/")) return workstreamRoute(session, method, uri.substring(WORKSTREAMS.length() + 1).split("/"));
		return null;
	}

	/** Routes {@code /api/workstreams/{ws}/...}. */
	private Response workstreamRoute(IHTTPSession session, Method method, String[] path) {
		String ws = path[0];
		if (path.length == 1 && method == Method.DELETE) {
			Workstream removed = notifiers.remove(ws);
			if (removed == null) return errorResponse("unknown workstream: " + ws);
			try {
				metadata.removeWorkstream(ws);
			} catch (IOException e) {
				warn("Could not remove the metadata of workstream " + ws + ": " + e.getMessage());
			}
			return json(Response.Status.OK, "{\"ok\":true}");
		}
		if (path.length == 2 && path[1].equals("notice") && method == Method.POST) {
			String text = JsonFieldExtractor.extractString(readBody(session), "text");
			if (text == null || text.isBlank()) return errorResponse("text is required");
			return json(Response.Status.OK, "{\"ok\":" + notifiers.postWorkstreamNotice(ws, text) + "}");
		}
		if (path.length == 2 && path[1].equals("plan")) return plan(session, method, ws);
		if (path.length == 2 && path[1].equals("phase-config") && method == Method.POST) {
			return phaseConfig.handle(ws, readBody(session));
		}
		if (path.length == 2 && path[1].equals("ci") && method == Method.POST) {
			Workstream w = notifiers.workstreamFor(ws);
			if (w == null) return errorResponse("unknown workstream: " + ws);
			var outcome = w.startSettledCi(github);
			return json(Response.Status.OK, "{\"ok\":true,\"outcome\":" + escapeJsonValue(outcome == null ? null : outcome.name()) + "}");
		}
		if (path.length >= 2 && path[1].equals("remediation") && method == Method.POST) {
			return remediation(ws, path.length == 3 ? path[2] : null, readBody(session));
		}
		if (path.length == 4 && path[1].equals("jobs") && path[3].equals("blocked")) {
			if (method == Method.POST) return blocked.handlePost(session, path[2]);
			if (method == Method.GET) return blocked.handleGet(path[2]);
		}
		if (path.length == 2 && path[1].equals("submit") && method == Method.POST) return submit(ws, readBody(session));
		if (path.length == 3 && path[1].equals("jobs") && method == Method.POST) {
			return jobStatus(ws, path[2], readBody(session));
		}
		return null;
	}

	/** Adds a workstream from its JSON form, restores its stored metadata and keeps its channel. */
	private Response registerWorkstream(String body) {
		Workstream ws;
		try {
			ws = JsonFieldExtractor.MAPPER.readerFor(Workstream.class)
					.without(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
					.readValue(body == null ? "" : body);
		} catch (IOException e) {
			return errorResponse("not a workstream: " + e.getMessage());
		}
		if (ws == null || ws.getWorkstreamId() == null || ws.getWorkstreamId().isBlank()) {
			return errorResponse("workstreamId is required");
		}
		metadata.loadMetadata(List.of(ws));
		notifiers.register(ws);
		try {
			metadata.saveMetadata(List.of(ws));
		} catch (IOException e) {
			warn("Could not keep the metadata of workstream " + ws.getWorkstreamId() + ": " + e.getMessage());
		}
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);
		json.set("workstream", describe(ws));
		return ok(json);
	}

	private Response listWorkstreams() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		ArrayNode list = json.putArray("workstreams");
		for (Workstream ws : notifiers.getWorkstreams()) list.add(describe(ws));
		return ok(json);
	}

	private static ObjectNode describe(Workstream ws) {
		ObjectNode node = JsonFieldExtractor.MAPPER.createObjectNode();
		node.put("workstreamId", ws.getWorkstreamId());
		node.put("repoUrl", ws.getRepoUrl());
		node.put("defaultBranch", ws.getDefaultBranch());
		node.put("channelId", ws.getChannelId());
		node.put("channelName", ws.getChannelName());
		node.put("planInstructions", ws.getPlanInstructions());
		return node;
	}

	/** GET or POST {@code {planInstructions}} of a workstream, kept in the metadata store. */
	private Response plan(IHTTPSession session, Method method, String wsId) {
		Workstream ws = notifiers.workstreamFor(wsId);
		if (ws == null) return errorResponse("unknown workstream: " + wsId);
		if (method == Method.POST) {
			ws.setPlanInstructions(JsonFieldExtractor.extractString(readBody(session), "planInstructions"));
			try {
				if (metadata != null) metadata.saveMetadata(List.of(ws));
			} catch (IOException e) {
				return errorResponse(e.getMessage());
			}
		}
		return json(Response.Status.OK, "{\"ok\":true,\"planInstructions\":" + escapeJsonValue(ws.getPlanInstructions()) + "}");
	}

	/**
	 * Remediation: {@code POST .../remediation {commit, label?}} asks whether a pass may be
	 * dispatched; {@code .../remediation/dispatched {jobId}} registers a pass that went out;
	 * {@code .../remediation/completed {jobId, commit, passed}} credits its commit.
	 */
	private Response remediation(String ws, String action, String body) {
		if (action == null) {
			if (!automatedJobs.isAccepting()) {
				return json(Response.Status.OK, "{\"ok\":true,\"dispatch\":false,\"reason\":\"automated jobs are not being accepted\"}");
			}
			String reason = remediation.skipReason(ws, true, JsonFieldExtractor.extractString(body, "commit"),
					JsonFieldExtractor.extractString(body, "label"));
			return json(Response.Status.OK, "{\"ok\":true,\"dispatch\":" + (reason == null) + ",\"reason\":" + escapeJsonValue(reason) + "}");
		}
		String jobId = JsonFieldExtractor.extractString(body, "jobId");
		if (jobId == null) return errorResponse("jobId is required");
		if (action.equals("dispatched")) {
			remediation.dispatched(jobId, ws, true);
			return json(Response.Status.OK, "{\"ok\":true}");
		}
		if (action.equals("completed")) {
			Workstream w = notifiers.workstreamFor(ws);
			var state = remediationStore.completeJob(jobId, ws, w == null ? null : w.getDefaultBranch(),
					JsonFieldExtractor.extractString(body, "commit"), JsonFieldExtractor.extractBoolean(body, "passed"));
			return json(Response.Status.OK, "{\"ok\":true,\"credited\":" + (state != null)
					+ (state == null ? "" : ",\"passCount\":" + state.getPassCount()) + "}");
		}
		return null;
	}

	/**
	 * Job submission: {@code POST .../submit {prompt, description?, triggerReason?, delaySeconds?,
	 * autoCreatePr?, draft?, maxTurns?, maxBudgetUsd?, inactivityTimeoutSeconds?}} makes one
	 * coding-agent job on the workstream's repository and branch, with its limits clamped to the
	 * workstream's ceilings, records it as submitted, keeps it for recovery until it finishes and
	 * hands it to the node server, at once or after the delay. A submission with a trigger reason
	 * is automated and is refused while automated jobs are off.
	 */
	private Response submit(String ws, String body) {
		Workstream w = notifiers.workstreamFor(ws);
		if (w == null) return errorResponse("unknown workstream: " + ws);
		String prompt = JsonFieldExtractor.extractString(body, "prompt");
		if (prompt == null || prompt.isBlank()) return errorResponse("prompt is required");
		String trigger = JsonFieldExtractor.extractString(body, "triggerReason");
		if (trigger != null && !automatedJobs.isAccepting()) {
			return json(Response.Status.OK, "{\"ok\":false,\"error\":\"automated jobs are not being accepted\"}");
		}
		ResourceLimitOverrides limits = new ResourceLimitOverrides(body);
		if (limits.validationError() != null) return errorResponse(limits.validationError());

		CodingAgentJobFactory factory = new CodingAgentJobFactory(prompt);
		factory.setRepoUrl(w.getRepoUrl());
		factory.setTargetBranch(w.getDefaultBranch());
		factory.setBaseBranch(w.getBaseBranch());
		String description = JsonFieldExtractor.extractString(body, "description");
		factory.setDescription(description == null ? prompt : description);
		limits.applyTo(w, factory);
		factory.setAutoCreatePr(JsonFieldExtractor.extractBoolean(body, "autoCreatePr"));
		factory.setCreatePrAsDraft(JsonFieldExtractor.extractBoolean(body, "draft"));
		registerAutoPr(factory, ws);

		stats.recordSubmitted(factory.getTaskId(), ws, "api", null, factory.getDescription(), trigger, null, Instant.now());
		recovery.persist(factory.getTaskId(), factory.encode());
		Double delay = JsonFieldExtractor.getNumber(body, "delaySeconds");
		boolean pending = delayed.submit(factory, delay == null ? 0 : delay.intValue());
		StringBuilder json = new StringBuilder("{\"ok\":true,\"jobId\":")
				.append(escapeJsonValue(factory.getTaskId())).append(",\"delayed\":").append(pending);
		limits.appendClampedJson(json);
		return json(Response.Status.OK, json.append('}').toString());
	}

	/**
	 * Keeps a submitted or recovered coding-agent job that asks for a pull request with the
	 * publisher, with its workstream's organisation when the workstream is known, so that the pull
	 * request is opened once the job has pushed.
	 *
	 * @param job the job's factory
	 * @param ws  the job's workstream id, or null
	 */
	void registerAutoPr(JobFactory job, String ws) {
		Workstream w = notifiers.workstreamFor(ws);
		if (job instanceof CodingAgentJobFactory factory && factory.isAutoCreatePr()) {
			publisher.register(factory.getTaskId(),
					AutoPrContext.forJob(factory, w == null ? null : w.getGithubOrg(), factory.isCreatePrAsDraft()));
		}
	}

	/**
	 * A job's status report: {@code {status, ...}} with status SUBMITTED, STARTED, HEARTBEAT or
	 * a terminal status, recorded in the job ledger.
	 */
	private Response jobStatus(String ws, String jobId, String body) {
		String status = JsonFieldExtractor.extractString(body, "status");
		if (status == null) return errorResponse("status is required");
		status = status.toUpperCase(Locale.ROOT);
		Instant at = Instant.now();
		String time = JsonFieldExtractor.extractString(body, "time");
		if (time != null) {
			try {
				at = Instant.parse(time);
			} catch (RuntimeException e) {
				return errorResponse("time is not an ISO-8601 instant: " + time);
			}
		}
		boolean changed;
		switch (status) {
			case "SUBMITTED" -> {
				String trigger = JsonFieldExtractor.extractString(body, "triggerReason");
				if (trigger != null && !automatedJobs.isAccepting()) {
					return json(Response.Status.OK, "{\"ok\":false,\"error\":\"automated jobs are not being accepted\"}");
				}
				changed = stats.recordSubmitted(jobId, ws, JsonFieldExtractor.extractString(body, "submittedBy"),
						JsonFieldExtractor.extractString(body, "requiredLabels"),
						JsonFieldExtractor.extractString(body, "description"), trigger,
						JsonFieldExtractor.extractString(body, "phase"), at);
			}
			case "STARTED" -> changed = stats.recordStarted(jobId, JsonFieldExtractor.extractString(body, "node"), at);
			case "HEARTBEAT" -> {
				stats.recordHeartbeat(jobId, at);
				changed = true;
			}
			default -> {
				Double cost = JsonFieldExtractor.getNumber(body, "costUsd");
				Double turns = JsonFieldExtractor.getNumber(body, "numTurns");
				changed = stats.recordCompleted(jobId, status, cost == null ? 0 : cost,
						turns == null ? 0 : turns.intValue(), at);
				String runner = JsonFieldExtractor.extractString(body, "runner");
				String model = JsonFieldExtractor.extractString(body, "model");
				if (changed && cost != null && runner != null) stats.recordRunnerCost(jobId, runner, cost);
				if (changed && cost != null && model != null) stats.recordModelCost(jobId, model, cost);
				if (changed && JsonFieldExtractor.hasField(body, "inputTokens")) {
					stats.recordTokens(jobId, num(body, "inputTokens"), num(body, "outputTokens"),
							num(body, "cacheReadTokens"), num(body, "cacheWriteTokens"));
				}
			}
		}
		return json(Response.Status.OK, "{\"ok\":true,\"changed\":" + changed + "}");
	}

	private static long num(String body, String field) {
		Double value = JsonFieldExtractor.getNumber(body, field);
		return value == null ? 0 : value.longValue();
	}

	/** {@code GET /api/stats?window=1h|3h|6h|24h|7d&workstream=}. */
	private Response windowStats(IHTTPSession session) {
		String window = RequestParameters.first(session, "window", "24h");
		WindowQuery query;
		try {
			query = WindowQuery.ofPreset(window, Instant.now(), null);
		} catch (IllegalArgumentException e) {
			return errorResponse(e.getMessage());
		}
		String ws = RequestParameters.first(session, "workstream", null);
		if (ws != null) query = query.withWorkstream(ws);
		return json(Response.Status.OK, stats.windowStats(query, Instant.now(), PendingJob.DEFAULT_LOST_THRESHOLD).toJson());
	}

	private Response pendingJobs() {
		Instant now = Instant.now();
		StringBuilder json = new StringBuilder("{\"ok\":true,\"jobs\":[");
		boolean first = true;
		for (PendingJob job : stats.getPendingJobs(null)) {
			if (!first) json.append(',');
			first = false;
			json.append(job.toJson(now, lostJobs == null ? PendingJob.DEFAULT_LOST_THRESHOLD : lostJobs.lostThreshold()));
		}
		return json(Response.Status.OK, json.append("]}").toString());
	}

	private Response scanLostJobs() {
		if (lostJobs == null) return errorResponse("lost-job recovery is not running");
		ArrayNode ids = JsonFieldExtractor.MAPPER.createArrayNode();
		lostJobs.scanOnce(Instant.now()).forEach(ids::add);
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);
		json.set("escalated", ids);
		return ok(json);
	}

	private Response closeOutOnce() {
		if (closeOut == null) return errorResponse("tracker close-out is not configured");
		try {
			ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
			json.put("ok", true);
			json.set("closed", JsonFieldExtractor.MAPPER.valueToTree(closeOut.reconcileOnce()));
			return ok(json);
		} catch (IOException e) {
			return errorResponse("tracker close-out failed: " + e.getMessage());
		}
	}

	private Response incidents(IHTTPSession session) {
		int limit = (int) RequestParameters.number(session, "limit", 20);
		ArrayNode list = JsonFieldExtractor.MAPPER.createArrayNode();
		for (PrivateLinkIncident incident : PrivateLinkIncident.recent(limit)) {
			ObjectNode item = list.addObject();
			item.put("route", incident.route());
			item.put("target", incident.target());
			incident.matched().forEach(item.withArray("matched")::add);
			item.put("timestamp", String.valueOf(incident.timestamp()));
		}
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("ok", true);
		json.set("incidents", list);
		return ok(json);
	}

	/** @return the lost-job threshold used for pending-job states */
	Duration lostThreshold() {
		return lostJobs == null ? PendingJob.DEFAULT_LOST_THRESHOLD : lostJobs.lostThreshold();
	}
}
