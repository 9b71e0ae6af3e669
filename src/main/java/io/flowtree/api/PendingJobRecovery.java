package io.flowtree.api;

import io.flowtree.controller.ControllerDatabase;
import io.flowtree.job.JobFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Durable store of encoded job factories, keyed by job id, so that jobs lost
 * with a process can be re-dispatched by a later one.
 *
 * <p>
 * Table lifecycle: {@link #persist} stores a row holding the encoded factory,
 * {@link #clear} removes it once the job is resolved, and {@link #recover}
 * re-dispatches every stored job that is still reported as pending and has
 * not already been persisted or dispatched by this process. Recovery leaves
 * the rows in place; they are removed only by {@link #clear}.
 * </p>
 */
public class PendingJobRecovery extends ControllerDatabase {

	/** Database name. */
	public static final String DATABASE_NAME = "job-recovery";

	/**
	 * job_id is the primary key, so at most one blob is kept per job. The MERGE in persist relies
	 * on this.
	 */
	private static final String CREATE_TABLE =
			"CREATE TABLE IF NOT EXISTS recoverable_job ("
					+ "    job_id       VARCHAR(255) PRIMARY KEY,"
					+ "    factory_blob LONGVARCHAR  NOT NULL"
					+ ")";

	/**
	 * Jobs this process has itself persisted or re-dispatched; {@link #recover}
	 * never dispatches these again.
	 */
	private final Set<String> dispatchedThisProcess = new HashSet<>();

	public PendingJobRecovery(String dbPath) {
		super(dbPath);
	}

	@Override
	protected void prepare() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			stmt.execute(CREATE_TABLE);
		}
	}

	/**
	 * Records the encoded factory for {@code jobId}, replacing any existing
	 * row. Does nothing when the database is closed or either argument is
	 * {@code null} or empty.
	 *
	 * @param jobId the accepted job's id
	 * @param encodedFactory the encoded factory blob
	 */
	public synchronized void persist(String jobId, String encodedFactory) {
		if (!isOpen() || jobId == null || jobId.isEmpty()
				|| encodedFactory == null || encodedFactory.isEmpty()) return;
		// MERGE rather than INSERT so a repeated persist for the same job
		// updates the existing row instead of failing on the primary key.
		String sql = "MERGE INTO recoverable_job"
				+ " USING (VALUES(?, ?)) AS vals(jid, blob)"
				+ " ON recoverable_job.job_id = vals.jid"
				+ " WHEN MATCHED THEN UPDATE SET factory_blob = vals.blob"
				+ " WHEN NOT MATCHED THEN INSERT (job_id, factory_blob)"
				+ " VALUES (vals.jid, vals.blob)";
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			ps.setString(1, jobId);
			ps.setString(2, encodedFactory);
			ps.executeUpdate();
			// Marked only after the write succeeds. A job persisted here is already being run by
			// this process, so recover must not dispatch it a second time.
			dispatchedThisProcess.add(jobId);
		} catch (SQLException e) {
			warn("Failed to persist recoverable factory for job " + jobId
					+ ": " + e.getMessage());
		}
	}

	/**
	 * Clears the row for {@code jobId}.
	 *
	 * @param jobId the completed job's id
	 */
	public synchronized void clear(String jobId) {
		if (!isOpen() || jobId == null || jobId.isEmpty()) return;
		try (PreparedStatement ps = connection().prepareStatement(
				"DELETE FROM recoverable_job WHERE job_id = ?")) {
			ps.setString(1, jobId);
			ps.executeUpdate();
		} catch (SQLException e) {
			warn("Failed to clear recoverable factory for job " + jobId
					+ ": " + e.getMessage());
		}
	}

	/**
	 * Re-dispatches stored jobs that are still pending and that this process
	 * has not already persisted or dispatched. Rows are NOT cleared here;
	 * that is left to {@link #clear}.
	 *
	 * @param stillPending the job ids still reported as pending
	 * @param dispatch consumer that re-dispatches a decoded factory
	 * @return the number of jobs re-dispatched this pass
	 */
	public synchronized int recover(Collection<String> stillPending,
									Consumer<JobFactory> dispatch) {
		// An empty pending list means no row can qualify, so the table is not read at all.
		if (!isOpen() || stillPending == null || stillPending.isEmpty()) return 0;
		int recovered = 0;
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT job_id, factory_blob FROM recoverable_job");
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String jobId = rs.getString("job_id");
				// Rows for jobs no longer pending are skipped but kept; only clear deletes them.
				if (!stillPending.contains(jobId)) continue;
				if (dispatchedThisProcess.contains(jobId)) continue;
				JobFactory factory = JobFactory.decode(rs.getString("factory_blob"));
				if (factory == null) {
					// An undecodable row is neither deleted nor marked, so every later pass warns
					// about it again.
					warn("Could not decode persisted factory for job " + jobId + "; skipping");
					continue;
				}
				dispatch.accept(factory);
				// Marked after dispatch so a later pass in this process does not run the same job
				// twice, even though its row stays in the table.
				dispatchedThisProcess.add(jobId);
				recovered++;
			}
		} catch (SQLException e) {
			// On a read error, jobs dispatched before the failure are still counted in the return
			// value.
			warn("Failed to read recoverable jobs: " + e.getMessage());
		}
		return recovered;
	}
}
