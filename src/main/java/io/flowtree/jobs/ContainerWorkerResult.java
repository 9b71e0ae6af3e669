/*
 * The one result line a container worker writes to standard output, and its reading on the node
 * side. The line is a control-prefixed marker followed by a JSON object with the fields of the
 * job's CodingAgentJobOutput; any other line (heartbeats, log text) is not a result.
 */
package io.flowtree.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;

/**
 * The result a container worker reports for its job.
 */
public final class ContainerWorkerResult {
	/** Starts every result line. */
	static final String RESULT_PREFIX = "\u0001flowtree-worker-result ";

	private final ObjectNode fields;

	private ContainerWorkerResult(ObjectNode fields) {
		this.fields = fields;
	}

	/**
	 * @param output the job's output
	 * @return the result carrying it
	 */
	public static ContainerWorkerResult of(CodingAgentJobOutput output) {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("taskId", output.getTaskId());
		json.put("jobId", output.getJobId());
		json.put("status", output.getStatus());
		json.put("output", output.getOutput());
		json.put("commitHash", output.getCommitHash());
		json.put("targetBranch", output.getTargetBranch());
		json.put("costUsd", output.getCostUsd());
		json.put("numTurns", output.getNumTurns());
		json.put("sessions", output.getSessions());
		return new ContainerWorkerResult(json);
	}

	/** @return the single line that carries this result */
	public String encodeLine() {
		return RESULT_PREFIX + fields.toString();
	}

	/**
	 * @param line a line of worker output
	 * @return the result it carries, or null when it is not a result line
	 */
	public static ContainerWorkerResult parseLine(String line) {
		if (line == null) return null;
		int at = line.indexOf(RESULT_PREFIX);
		if (at < 0) return null;
		try {
			JsonNode node = JsonFieldExtractor.MAPPER.readTree(line.substring(at + RESULT_PREFIX.length()));
			return node instanceof ObjectNode ? new ContainerWorkerResult((ObjectNode) node) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param line a line of worker output
	 * @return whether it is a heartbeat
	 */
	public static boolean isHeartbeat(String line) {
		return line != null && line.trim().equals(CodingAgentJobWorker.WORKER_HEARTBEAT_TOKEN.trim());
	}

	/**
	 * Rebuilds the job output on the node side.
	 *
	 * @param taskId the task id to report it under when the line carries none
	 * @return the output
	 */
	public CodingAgentJobOutput toJobOutput(String taskId) {
		return new CodingAgentJobOutput(text("taskId", taskId), text("jobId", null), text("status", null),
				text("output", ""), text("commitHash", null), text("targetBranch", null),
				fields.path("costUsd").asDouble(0), fields.path("numTurns").asInt(0),
				fields.path("sessions").asInt(0));
	}

	private String text(String name, String fallback) {
		JsonNode v = fields.get(name);
		return v == null || v.isNull() ? fallback : v.asText();
	}
}
