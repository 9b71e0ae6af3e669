/*
 * The controller's job ledger: one job_timing row per accepted job (submitted, started,
 * heartbeat, completed, with cost, turns, trigger, phase and node) plus per-runner cost,
 * per-model cost and token rows. The pending and active views, PR-terminal cancellation and the
 * window statistics all read these tables.
 */
package io.flowtree.controller;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Durable record of every job the controller accepted and what became of it.
 *
 * <p>Status moves SUBMITTED → STARTED → a terminal status (SUCCESS, FAILED, DEGRADED,
 * CANCELLED, BLOCKED). A job is <em>pending</em> while SUBMITTED and <em>active</em> while
 * STARTED; in both cases it has no completion time.</p>
 */
public class JobStatsStore extends ControllerDatabase {
	/** Database name. */
	public static final String DATABASE_NAME = "job-stats";

	/** Status of a job accepted but not started. */
	public static final String SUBMITTED = PendingJob.SUBMITTED;

	/** Status of a running job. */
	public static final String STARTED = "STARTED";

	/** Status of a job cancelled while in flight. */
	public static final String CANCELLED = "CANCELLED";

	private static final String[] CREATE = {
			"CREATE CACHED TABLE IF NOT EXISTS job_timing ("
					+ "job_id VARCHAR(255) PRIMARY KEY, workstream_id VARCHAR(255), "
					+ "status VARCHAR(32) NOT NULL, submitted_at TIMESTAMP, started_at TIMESTAMP, "
					+ "completed_at TIMESTAMP, heartbeat_at TIMESTAMP, cost_usd DOUBLE, "
					+ "num_turns INTEGER, trigger_reason VARCHAR(255), phase VARCHAR(64), "
					+ "node VARCHAR(255), submitted_by VARCHAR(255), required_labels VARCHAR(1000), "
					+ "description VARCHAR(16000), status_reason VARCHAR(4000))",
			"CREATE CACHED TABLE IF NOT EXISTS job_runner_cost (job_id VARCHAR(255) NOT NULL, "
					+ "runner VARCHAR(255) NOT NULL, cost_usd DOUBLE, PRIMARY KEY (job_id, runner))",
			"CREATE CACHED TABLE IF NOT EXISTS job_model_cost (job_id VARCHAR(255) NOT NULL, "
					+ "model VARCHAR(255) NOT NULL, cost_usd DOUBLE, PRIMARY KEY (job_id, model))",
			"CREATE CACHED TABLE IF NOT EXISTS job_token (job_id VARCHAR(255) PRIMARY KEY, "
					+ "input_tokens BIGINT, output_tokens BIGINT, cache_read_tokens BIGINT, "
					+ "cache_write_tokens BIGINT)"
	};

	/**
	 * Opens the ledger at the path.
	 *
	 * @param dbPath database file path or JDBC URL
	 */
	public JobStatsStore(String dbPath) {
		super(dbPath);
	}

	@Override
	protected void prepare() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			stmt.execute("SET FILES WRITE DELAY FALSE");
			for (String sql : CREATE) stmt.execute(sql);
		}
	}

	/**
	 * Records a job the controller accepted. A job already recorded is left as it is.
	 *
	 * @param jobId          the job
	 * @param workstreamId   its workstream, or null
	 * @param submittedBy    who submitted it, or null
	 * @param requiredLabels its required labels as text, or null
	 * @param description    its work description, or null
	 * @param triggerReason  why it was started, or null for a direct submission
	 * @param phase          the phase it runs, or null
	 * @param at             when it was accepted
	 * @return true when a row was added
	 */
	public synchronized boolean recordSubmitted(String jobId, String workstreamId, String submittedBy,
												String requiredLabels, String description,
												String triggerReason, String phase, Instant at) {
		if (!isOpen() || jobId == null) return false;
		try (PreparedStatement ps = connection().prepareStatement(
				"INSERT INTO job_timing (job_id, workstream_id, status, submitted_at, submitted_by, "
						+ "required_labels, description, trigger_reason, phase) "
						+ "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ? FROM (VALUES(0)) "
						+ "WHERE NOT EXISTS (SELECT 1 FROM job_timing WHERE job_id = ?)")) {
			ps.setString(1, jobId);
			ps.setString(2, workstreamId);
			ps.setString(3, SUBMITTED);
			ps.setTimestamp(4, Timestamp.from(at));
			ps.setString(5, submittedBy);
			ps.setString(6, requiredLabels);
			ps.setString(7, description);
			ps.setString(8, triggerReason);
			ps.setString(9, phase);
			ps.setString(10, jobId);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			warn("Failed to record submission of " + jobId + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Records that a pending job started on a node.
	 *
	 * @return true when a pending row moved to STARTED
	 */
	public synchronized boolean recordStarted(String jobId, String node, Instant at) {
		return update("UPDATE job_timing SET status = ?, started_at = ?, heartbeat_at = ?, node = ? "
				+ "WHERE job_id = ? AND status = ?", ps -> {
			ps.setString(1, STARTED);
			ps.setTimestamp(2, Timestamp.from(at));
			ps.setTimestamp(3, Timestamp.from(at));
			ps.setString(4, node);
			ps.setString(5, jobId);
			ps.setString(6, SUBMITTED);
		}) > 0;
	}

	/** Records a heartbeat of a running job. */
	public synchronized void recordHeartbeat(String jobId, Instant at) {
		update("UPDATE job_timing SET heartbeat_at = ? WHERE job_id = ? AND completed_at IS NULL", ps -> {
			ps.setTimestamp(1, Timestamp.from(at));
			ps.setString(2, jobId);
		});
	}

	/**
	 * Records a job's end with its cost and turn count. A job that already has a completion keeps
	 * its first one.
	 *
	 * @param status terminal status, e.g. SUCCESS or FAILED
	 * @return true when the row was completed by this call
	 */
	public synchronized boolean recordCompleted(String jobId, String status, double costUsd,
												int numTurns, Instant at) {
		return update("UPDATE job_timing SET status = ?, completed_at = ?, cost_usd = ?, num_turns = ? "
				+ "WHERE job_id = ? AND completed_at IS NULL", ps -> {
			ps.setString(1, status);
			ps.setTimestamp(2, Timestamp.from(at));
			ps.setDouble(3, costUsd);
			ps.setInt(4, numTurns);
			ps.setString(5, jobId);
		}) > 0;
	}

	/** Records (adds to) the cost a job spent on one runner. */
	public synchronized void recordRunnerCost(String jobId, String runner, double costUsd) {
		mergeCost("job_runner_cost", "runner", jobId, runner, costUsd);
	}

	/** Records (adds to) the cost a job spent on one model. */
	public synchronized void recordModelCost(String jobId, String model, double costUsd) {
		mergeCost("job_model_cost", "model", jobId, model, costUsd);
	}

	/** Records a job's token counts, replacing earlier ones. */
	public synchronized void recordTokens(String jobId, long input, long output, long cacheRead, long cacheWrite) {
		update("DELETE FROM job_token WHERE job_id = ?", ps -> ps.setString(1, jobId));
		update("INSERT INTO job_token (job_id, input_tokens, output_tokens, cache_read_tokens, "
				+ "cache_write_tokens) VALUES (?, ?, ?, ?, ?)", ps -> {
			ps.setString(1, jobId);
			ps.setLong(2, input);
			ps.setLong(3, output);
			ps.setLong(4, cacheRead);
			ps.setLong(5, cacheWrite);
		});
	}

	private void mergeCost(String table, String keyColumn, String jobId, String key, double costUsd) {
		int changed = update("UPDATE " + table + " SET cost_usd = COALESCE(cost_usd, 0) + ? "
				+ "WHERE job_id = ? AND " + keyColumn + " = ?", ps -> {
			ps.setDouble(1, costUsd);
			ps.setString(2, jobId);
			ps.setString(3, key);
		});
		if (changed == 0) {
			update("INSERT INTO " + table + " (job_id, " + keyColumn + ", cost_usd) VALUES (?, ?, ?)", ps -> {
				ps.setString(1, jobId);
				ps.setString(2, key);
				ps.setDouble(3, costUsd);
			});
		}
	}

	/**
	 * Jobs accepted and not yet started, oldest first.
	 *
	 * @param workstreamId only this workstream's jobs, or null for all
	 * @return the pending jobs; empty when the store is closed
	 */
	public synchronized List<PendingJob> getPendingJobs(String workstreamId) {
		List<PendingJob> jobs = new ArrayList<>();
		if (!isOpen()) return jobs;
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT job_id, workstream_id, submitted_at, submitted_by, required_labels, description "
						+ "FROM job_timing WHERE status = ? AND completed_at IS NULL"
						+ (workstreamId == null ? "" : " AND workstream_id = ?")
						+ " ORDER BY submitted_at, job_id")) {
			ps.setString(1, SUBMITTED);
			if (workstreamId != null) ps.setString(2, workstreamId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					jobs.add(new PendingJob(rs.getString(1), rs.getString(2), instant(rs.getTimestamp(3)),
							rs.getString(4), rs.getString(5), rs.getString(6)));
				}
			}
		} catch (SQLException e) {
			warn("Failed to read pending jobs: " + e.getMessage());
		}
		return jobs;
	}

	/**
	 * Jobs started and not finished, oldest start first.
	 *
	 * @param workstreamId only this workstream's jobs, or null for all
	 * @return the running jobs; empty when the store is closed
	 */
	public synchronized List<ActiveJob> getActiveJobs(String workstreamId) {
		List<ActiveJob> jobs = new ArrayList<>();
		if (!isOpen()) return jobs;
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT job_id, workstream_id, started_at, heartbeat_at, description FROM job_timing "
						+ "WHERE status = ? AND completed_at IS NULL"
						+ (workstreamId == null ? "" : " AND workstream_id = ?")
						+ " ORDER BY started_at, job_id")) {
			ps.setString(1, STARTED);
			if (workstreamId != null) ps.setString(2, workstreamId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					jobs.add(new ActiveJob(rs.getString(1), rs.getString(2), instant(rs.getTimestamp(3)),
							instant(rs.getTimestamp(4)), rs.getString(5)));
				}
			}
		} catch (SQLException e) {
			warn("Failed to read active jobs: " + e.getMessage());
		}
		return jobs;
	}

	/**
	 * When the controller accepted a job.
	 *
	 * @return the submission instant, or null when the job or its time is unknown
	 */
	public synchronized Instant getSubmittedAt(String jobId) {
		if (!isOpen() || jobId == null) return null;
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT submitted_at FROM job_timing WHERE job_id = ?")) {
			ps.setString(1, jobId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? instant(rs.getTimestamp(1)) : null;
			}
		} catch (SQLException e) {
			warn("Failed to read submission time of " + jobId + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Marks a job CANCELLED if it is still pending or running. A job that already reached a
	 * terminal status is left as it is.
	 *
	 * @param jobId  the job
	 * @param at     the cancellation time
	 * @param reason why it was cancelled
	 * @return true when the job was in flight and is now cancelled
	 */
	public synchronized boolean cancelIfInFlight(String jobId, Instant at, String reason) {
		return update("UPDATE job_timing SET status = ?, completed_at = ?, status_reason = ? "
				+ "WHERE job_id = ? AND completed_at IS NULL AND status IN (?, ?)", ps -> {
			ps.setString(1, CANCELLED);
			ps.setTimestamp(2, Timestamp.from(at == null ? Instant.now() : at));
			if (reason == null) ps.setNull(3, Types.VARCHAR); else ps.setString(3, reason);
			ps.setString(4, jobId);
			ps.setString(5, SUBMITTED);
			ps.setString(6, STARTED);
		}) > 0;
	}

	/**
	 * {@link #cancelIfInFlight(String, Instant, String)} with the time in epoch milliseconds.
	 */
	public boolean cancelIfInFlight(String jobId, long atMillis, String reason) {
		return cancelIfInFlight(jobId, Instant.ofEpochMilli(atMillis), reason);
	}

	/**
	 * The recorded status of a job.
	 *
	 * @return the status, or null when the job is unknown
	 */
	public synchronized String getStatus(String jobId) {
		if (!isOpen() || jobId == null) return null;
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT status FROM job_timing WHERE job_id = ?")) {
			ps.setString(1, jobId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			warn("Failed to read status of " + jobId + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Statistics for one window, computed by {@link WindowStatsAggregator} over these tables.
	 *
	 * @param query         the window
	 * @param now           the moment of the query
	 * @param lostThreshold how long a job may stay pending before it counts as lost
	 * @return the statistics; empty when the store is closed
	 */
	public synchronized WindowStats windowStats(WindowQuery query, Instant now, Duration lostThreshold) {
		return new WindowStatsAggregator(isOpen() ? connection() : null).forWindow(query, now, lostThreshold);
	}

	private static Instant instant(Timestamp ts) {
		return ts == null ? null : ts.toInstant();
	}

	/** Binds parameters of a statement. */
	private interface Binder {
		void bind(PreparedStatement ps) throws SQLException;
	}

	private int update(String sql, Binder binder) {
		if (!isOpen()) return 0;
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			binder.bind(ps);
			return ps.executeUpdate();
		} catch (SQLException e) {
			warn("Job ledger update failed: " + e.getMessage());
			return 0;
		}
	}
}
