/*
 * Builds one WindowStats for a time window by running a series of independent, read-only SQL
 * queries against job_timing and the cost and token tables joined to it. forWindow first sets the
 * window bounds. It then passes the same stats object to each fold, and each fold writes its own
 * fields, so the order of the folds does not change the result. Every windowed query uses the
 * half-open range [from, to) plus an optional workstream equality. A query that fails is logged
 * and skipped, which leaves that fold's fields at their prior values while the other folds still
 * fill in.
 */
package io.flowtree.controller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.galbenia.io.ConsoleFeatures;

/**
 * Derives a {@link WindowStats} through SQL aggregates over the
 * {@code job_timing} / {@code job_runner_cost} / {@code job_model_cost} /
 * {@code job_token} tables.
 *
 * <p>Everything windowed uses a single vocabulary:</p>
 * <ul>
 *   <li>finished<sub>w</sub> — {@code completed_at} falls inside the window.</li>
 *   <li>started<sub>w</sub> — {@code started_at} falls inside the window AND
 *       the job's start was not simply assigned at submission
 *       ({@code started_at <> submitted_at}).</li>
 *   <li>running<sub>w</sub> — a STARTED job with no completion whose start is
 *       before the window end — not a window event, a snapshot of the running
 *       set.</li>
 *   <li>submitted<sub>w</sub> — {@code submitted_at} falls inside the window.</li>
 *   <li>agentWallClockMs — the summed overlap of every occupying job's
 *       {@code [started_at, end]} interval with the window.</li>
 * </ul>
 *
 * <p>The aggregator never mutates the tables; every query is a read.</p>
 */
public class WindowStatsAggregator implements ConsoleFeatures {
	/**
	 * SQL predicate that excludes jobs that never actually began: a job with
	 * {@code started_at = submitted_at} has a start that was assigned at
	 * submission, not a start that happened.
	 */
	private static final String REAL_START =
			"(submitted_at IS NULL OR started_at <> submitted_at)";

	/** The JDBC connection to aggregate over, or {@code null} to return empty stats. */
	private final Connection connection;

	/**
	 * @param connection JDBC connection to the metrics database. Absence (or a
	 *                   failing connection) degrades to empty stats.
	 */
	public WindowStatsAggregator(Connection connection) {
		// No check is made here; a null connection is only acted on in forWindow, which then skips
		// every query.
		this.connection = connection;
	}

	/**
	 * Fold the catalogue into stats for one window.
	 *
	 * @param query the window and optional workstream filter
	 * @param now the reference instant for end-clamping and lost/unresponsive
	 * @param lostThreshold how long a SUBMITTED job may wait before it is
	 *                      counted lost
	 * @return the aggregated stats (all-zero when there is nothing to count)
	 */
	public WindowStats forWindow(WindowQuery query, Instant now, Duration lostThreshold) {
		WindowStats stats = new WindowStats();
		stats.from = query.from();
		stats.to = query.to();
		// With no connection, only from and to are set and every count stays at its default.
		if (connection == null) return stats;

		// Each fold prepares its own statement and catches its own SQLException, so a failing
		// table leaves the other folds unaffected.
		foldFinished(query, stats);
		stats.costByRunner = sumCost(query, "job_runner_cost", "runner");
		stats.costByModel = sumCost(query, "job_model_cost", "model");
		foldTokens(query, stats);
		foldSubmitted(query, now, lostThreshold, stats);
		// countStarted returns 0 on failure instead of leaving the field untouched.
		stats.started = countStarted(query);
		foldRunning(query, now, stats);
		foldOverlap(query, now, stats);
		return stats;
	}

	/** Fold {@code completed_at}-in-window jobs: terminal buckets, cost, turns, kind. */
	private void foldFinished(WindowQuery query, WindowStats stats) {
		// The workstream clause is appended only when a filter is given, and bindWindow binds a
		// third parameter under the same condition, so the placeholder count always matches the
		// bindings.
		String sql = "SELECT status, cost_usd, num_turns, workstream_id, "
				+ "trigger_reason, phase FROM job_timing "
				+ "WHERE completed_at >= ? AND completed_at < ?"
				+ (query.workstreamId() == null ? "" : " AND workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindWindow(ps, query);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// finished counts every row, including null or unrecognised statuses, so the
					// outcome buckets can sum to less than finished.
					stats.finished++;
					String status = rs.getString("status");
					countStatus(stats, status);

					// getDouble and getInt return 0 for SQL NULL, so a missing cost or turn count
					// adds nothing.
					double cost = rs.getDouble("cost_usd");
					stats.totalCostUsd += cost;
					stats.totalTurns += rs.getInt("num_turns");

					// addLong skips a null workstream_id, so finishedByWorkstream can total less
					// than finished.
					addLong(stats.finishedByWorkstream, rs.getString("workstream_id"), 1);

					String kind = JobKind.classify(
							rs.getString("trigger_reason"), rs.getString("phase")).name();
					addLong(stats.countByKind, kind, 1);
					addDouble(stats.costByKind, kind, cost);
				}
			}
		} catch (SQLException e) {
			warn("Failed to fold finished jobs: " + e.getMessage());
		}
	}

	/** Bump the per-outcome bucket matching a terminal {@code status} name. */
	private static void countStatus(WindowStats stats, String status) {
		// Statuses are matched by exact name; anything else falls to the empty default and counts
		// in no bucket.
		if (status == null) return;
		switch (status) {
			case "SUCCESS" -> stats.success++;
			case "FAILED" -> stats.failed++;
			case "DEGRADED" -> stats.degraded++;
			case "CANCELLED" -> stats.cancelled++;
			case "BLOCKED" -> stats.blocked++;
			default -> { }
		}
	}

	/** Sum {@code cost_usd} by a key column from the given 1..N table, windowed on completion. */
	private Map<String, Double> sumCost(WindowQuery query, String table, String keyColumn) {
		Map<String, Double> result = new LinkedHashMap<>();
		// Table and key column are concatenated into the SQL text, while the window values go
		// through placeholders. Rows are grouped by key and ordered by descending sum, and the
		// LinkedHashMap keeps that order, so iteration yields the costliest key first.
		String sql = "SELECT c." + keyColumn + " AS k, COALESCE(SUM(c.cost_usd), 0) AS v "
				+ "FROM " + table + " c JOIN job_timing t ON c.job_id = t.job_id "
				+ "WHERE t.completed_at >= ? AND t.completed_at < ?"
				+ (query.workstreamId() == null ? "" : " AND t.workstream_id = ?")
				+ " GROUP BY c." + keyColumn + " ORDER BY v DESC";
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindWindow(ps, query);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.put(rs.getString("k"), rs.getDouble("v"));
				}
			}
		} catch (SQLException e) {
			warn("Failed to sum cost from " + table + ": " + e.getMessage());
		}
		return result;
	}

	/** Fold windowed token rows: totals plus how many finished jobs reported any. */
	private void foldTokens(WindowQuery query, WindowStats stats) {
		// This aggregate always returns exactly one row, even when nothing matches, and COALESCE
		// turns the sums of an empty set from NULL into 0. n counts joined token rows whose job
		// finished in the window.
		String sql = "SELECT COUNT(*) AS n, COALESCE(SUM(k.input_tokens), 0) AS it, "
				+ "COALESCE(SUM(k.output_tokens), 0) AS ot, "
				+ "COALESCE(SUM(k.cache_read_tokens), 0) AS crt, "
				+ "COALESCE(SUM(k.cache_write_tokens), 0) AS cwt "
				+ "FROM job_token k JOIN job_timing t ON k.job_id = t.job_id "
				+ "WHERE t.completed_at >= ? AND t.completed_at < ?"
				+ (query.workstreamId() == null ? "" : " AND t.workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindWindow(ps, query);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					int n = rs.getInt("n");
					stats.finishedWithTokens = n;
					// When n is 0 the token totals keep their existing values instead of being
					// overwritten.
					if (n > 0) {
						stats.inputTokens = rs.getLong("it");
						stats.outputTokens = rs.getLong("ot");
						stats.cacheReadTokens = rs.getLong("crt");
						stats.cacheWriteTokens = rs.getLong("cwt");
					}
				}
			}
		} catch (SQLException e) {
			warn("Failed to fold tokens: " + e.getMessage());
		}
	}

	/** Fold {@code submitted_at}-in-window jobs: count, and the still-SUBMITTED slice of them. */
	private void foldSubmitted(WindowQuery query, Instant now, Duration lostThreshold,
							   WindowStats stats) {
		String sql = "SELECT status, submitted_at, completed_at FROM job_timing "
				+ "WHERE submitted_at >= ? AND submitted_at < ?"
				+ (query.workstreamId() == null ? "" : " AND workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindWindow(ps, query);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					stats.submitted++;
					// lost = still SUBMITTED, no finish, waiting too long.
					Timestamp submitted = rs.getTimestamp("submitted_at");
					Timestamp completed = rs.getTimestamp("completed_at");
					// Only rows whose status is exactly SUBMITTED and that have no completion can
					// be lost, so lost is always a subset of this window's submitted count. The
					// lost test itself is delegated to PendingJob.isLost with the threshold and
					// now.
					if ("SUBMITTED".equals(rs.getString("status")) && completed == null) {
						// Only the submitted instant is supplied and the other fields are null; a
						// null submitted_at is passed through as null.
						PendingJob pending = new PendingJob(null, null,
								submitted == null ? null : submitted.toInstant(),
								null, null, null);
						if (pending.isLost(lostThreshold, now)) {
									stats.lost++;
								}
					}
				}
			}
		} catch (SQLException e) {
			warn("Failed to fold submitted jobs: " + e.getMessage());
		}
	}

	/** Count jobs whose real start falls inside the window (submission-assigned starts excluded). */
	private int countStarted(WindowQuery query) {
		// REAL_START excludes a job submitted and started at the same instant, even when that
		// instant lies inside the window.
		String sql = "SELECT COUNT(*) FROM job_timing "
				+ "WHERE started_at >= ? AND started_at < ? AND " + REAL_START
				+ (query.workstreamId() == null ? "" : " AND workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			bindWindow(ps, query);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			warn("Failed to count started jobs: " + e.getMessage());
			return 0;
		}
	}

	/** Fold the STARTED, uncompleted jobs started before {@code to}: counted, and split by staleness. */
	private void foldRunning(WindowQuery query, Instant now, WindowStats stats) {
		// Only the upper bound is bound. A job started well before from that is still STARTED and
		// uncompleted is therefore counted, because this is a snapshot of the running set as of
		// to.
		String sql = "SELECT started_at, heartbeat_at FROM job_timing "
				+ "WHERE status = 'STARTED' AND completed_at IS NULL "
				+ "AND started_at < ?"
				+ (query.workstreamId() == null ? "" : " AND workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setTimestamp(1, Timestamp.from(query.to()));
			// The workstream takes position 2 here because only one timestamp precedes it, so
			// bindWindow's fixed positions do not fit.
			if (query.workstreamId() != null) ps.setString(2, query.workstreamId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					stats.running++;
					Timestamp started = rs.getTimestamp("started_at");
					Timestamp beat = rs.getTimestamp("heartbeat_at");
					// ActiveJob.isStale decides staleness from the start, the last heartbeat, the
					// query's silentThreshold and now, so unresponsive is always a subset of
					// running.
					if (ActiveJob.isStale(started == null ? null : started.toInstant(),
							beat == null ? null : beat.toInstant(),
							query.silentThreshold(), now)) {
								stats.unresponsive++;
							}
				}
			}
		} catch (SQLException e) {
			warn("Failed to fold running jobs: " + e.getMessage());
		}
	}

	/**
	 * Sum occupying-interval overlap with the window, clamped to it on both ends,
	 * in total and per node. Submission-assigned starts are excluded like
	 * everywhere else.
	 */
	private void foldOverlap(WindowQuery query, Instant now, WindowStats stats) {
		// The WHERE clause keeps intervals that could overlap [from, to): started before to, and
		// either still open or completed at or after from. Exact clamping happens in overlapMs.
		String sql = "SELECT job_id, workstream_id, status, started_at, completed_at, "
				+ "heartbeat_at, cost_usd, node FROM job_timing "
				+ "WHERE " + REAL_START + " AND started_at < ? "
				+ "AND (completed_at IS NULL OR completed_at >= ?)"
				+ (query.workstreamId() == null ? "" : " AND workstream_id = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// The placeholders appear as to, then from, then workstream, so they are bound in that
			// order rather than through bindWindow.
			ps.setTimestamp(1, Timestamp.from(query.to()));
			ps.setTimestamp(2, Timestamp.from(query.from()));
			if (query.workstreamId() != null) ps.setString(3, query.workstreamId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Timestamp started = rs.getTimestamp("started_at");
					// overlapMs needs a start instant, so a row without one contributes nothing.
					if (started == null) continue;
					Timestamp completed = rs.getTimestamp("completed_at");
					Timestamp beat = rs.getTimestamp("heartbeat_at");
					JobInterval interval = new JobInterval(
							rs.getString("job_id"),
							rs.getString("workstream_id"),
							rs.getString("status"),
							started.toInstant(),
							completed == null ? null : completed.toInstant(),
							beat == null ? null : beat.toInstant(),
							rs.getDouble("cost_usd"));
					long overlap = overlapMs(interval, query, now);
					// An overlap of zero or less is skipped, so an interval that only touches a
					// window edge adds neither time nor a node entry.
					if (overlap <= 0) continue;

					stats.agentWallClockMs += overlap;
					String node = rs.getString("node");
					// A null or empty node still counts toward agentWallClockMs, so busyMsByNode
					// can sum to less than the total.
					if (node != null && !node.isEmpty()) {
						addLong(stats.busyMsByNode, node, overlap);
					}
				}
			}
		} catch (SQLException e) {
			warn("Failed to fold overlap: " + e.getMessage());
		}
	}

	/** Milliseconds of an interval's occupancy that fall inside the window. */
	private static long overlapMs(JobInterval interval, WindowQuery query, Instant now) {
		Instant runStart = interval.startedAt();
		// The end comes from JobInterval.end using now and silentThreshold. Example: for a window
		// of 10:00 to 11:00, a start of 09:30 and an end of 10:20 give lo 10:00 and hi 10:20,
		// which is 1,200,000 ms. An end at or before lo yields 0.
		Instant runEnd = interval.end(now, query.silentThreshold());
		Instant lo = runStart.isAfter(query.from()) ? runStart : query.from();
		Instant hi = runEnd.isBefore(query.to()) ? runEnd : query.to();
		return hi.isAfter(lo) ? Duration.between(lo, hi).toMillis() : 0;
	}

	/** Bind {@code ?,?[,workstreamId]} — the window, then the optional workstream filter. */
	private static void bindWindow(PreparedStatement ps, WindowQuery query) throws SQLException {
		// Positions 1 and 2 are from and to, and position 3 is bound only when a workstream filter
		// exists, matching the optional clause each caller appends.
		ps.setTimestamp(1, Timestamp.from(query.from()));
		ps.setTimestamp(2, Timestamp.from(query.to()));
		if (query.workstreamId() != null) ps.setString(3, query.workstreamId());
	}

	/** Sum {@code delta} into {@code map[key]}, treating a null key as a no-op. */
	private static void addLong(Map<String, Long> map, String key, long delta) {
		if (key == null) return;
		// merge inserts delta for a new key and adds it to the existing value otherwise.
		map.merge(key, delta, Long::sum);
	}

	/** Sum {@code delta} into {@code map[key]}, treating a null key as a no-op. */
	private static void addDouble(Map<String, Double> map, String key, double delta) {
		if (key == null) return;
		map.merge(key, delta, Double::sum);
	}
}
