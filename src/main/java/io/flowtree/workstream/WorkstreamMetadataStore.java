package io.flowtree.workstream;

import io.flowtree.controller.ControllerDatabase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An embedded database store which persistently records per-workstream metadata
 * values, keyed by workstream and a metadata name. Values are plain text.
 */
public class WorkstreamMetadataStore extends ControllerDatabase {
	/**
	 * Metadata name under which each workstream's plan instructions are stored.
	 */
	public static final String PLAN_INSTRUCTIONS = "planInstructions";

	/** Metadata names under which each workstream's Slack channel is stored. */
	public static final String CHANNEL_ID = "channelId", CHANNEL_NAME = "channelName";

	/** The workstream metadata store database file name. */
	public static final String DATABASE_NAME = "workstream-metadata";

	/** Creates the metadata values table. */
	private static final String CREATE_TABLE =
			"""
			CREATE CACHED TABLE IF NOT EXISTS workstream_metadata (\
			    workstream_id VARCHAR(255) NOT NULL,\
			    name          VARCHAR(64)  NOT NULL,\
			    meta_value    VARCHAR(16777216) NOT NULL,\
			    updated_at    TIMESTAMP    NOT NULL,\
			    PRIMARY KEY (workstream_id, name))""";

	/** Sets or replaces the value of one metadata name of a workstream. */
	private static final String MERGE_VALUE =
			"""
			MERGE INTO workstream_metadata m USING (VALUES(\
			CAST(? AS VARCHAR(255)), CAST(? AS VARCHAR(64)),  \
			CAST(? AS VARCHAR(16777216)), CAST(? AS TIMESTAMP))) \
			 AS v(workstream_id, name, meta_value, updated_at) \
			ON m.workstream_id = v.workstream_id AND m.name = v.name \
			WHEN MATCHED THEN UPDATE SET m.meta_value = v.meta_value, \
			m.updated_at = v.updated_at \
			WHEN NOT MATCHED THEN INSERT (workstream_id, name, meta_value, updated_at) \
			 VALUES (v.workstream_id, v.name, v.meta_value, v.updated_at)""";

	/** Clears the value of one metadata name of a workstream. */
	private static final String DELETE_VALUE =
			"DELETE FROM workstream_metadata WHERE workstream_id = ? AND name = ?";

	/**
	 * Creates a workstream metadata store for the specified database path.
	 *
	 * @param dbPath the database file path
	 */
	public WorkstreamMetadataStore(String dbPath) {
		super(dbPath);
	}

	@Override
	protected void prepare() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			// Writes go to the database files at once instead of being delayed, so a committed
			// value is not lost if the process exits soon after.
			stmt.execute("SET FILES WRITE DELAY FALSE");
			stmt.execute(CREATE_TABLE);
		}
	}

	/**
	 * Returns the recorded value of a metadata name for a workstream.
	 *
	 * @param workstreamId the workstream id
	 * @param name the metadata name
	 * @return the recorded value, or {@code null} if none has been recorded
	 * @throws IOException if the value can not be read
	 */
	public synchronized String get(String workstreamId, String name) throws IOException {
		requireOpen();
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT meta_value FROM workstream_metadata WHERE workstream_id = ? AND name = ?")) {
			ps.setString(1, workstreamId);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IOException("Failed to read " + name + " of " + workstreamId, e);
		}
	}

	/**
	 * Returns the recorded value of one metadata name for every workstream.
	 *
	 * @param name the metadata name
	 * @return map of workstream id to recorded value
	 * @throws IOException if the values can not be read
	 */
	public synchronized Map<String, String> getAll(String name) throws IOException {
		requireOpen();
		Map<String, String> values = new HashMap<>();
		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT workstream_id, meta_value FROM workstream_metadata WHERE name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new IOException("Failed to read " + name, e);
		}

		return values;
	}

	/**
	 * Reconciles the recorded values of a metadata name against the provided map,
	 * writing only entries which differ. Entries with a {@code null} value leave
	 * that workstream unchanged, and entries with an empty value clear any
	 * existing value.
	 *
	 * @param name the metadata name
	 * @param values map of workstream id to value
	 * @return the number of entries written or cleared
	 * @throws IOException if the values can not be reconciled
	 */
	public synchronized int putAll(String name, Map<String, String> values) throws IOException {
		requireOpen();
		// Reading the current values first lets unchanged entries be skipped, so the returned
		// count covers only rows actually written or removed. The read runs in auto-commit mode,
		// before the transaction opens.
		Map<String, String> current = getAll(name);
		Timestamp now = Timestamp.from(Instant.now());
		int written = 0;

		try {
			// Switched off so every merge and delete below commits or rolls back together;
			// restoreAutoCommit in the finally block turns it back on for the other methods, even
			// after a failure.
			connection().setAutoCommit(false);

			try (PreparedStatement merge = connection().prepareStatement(MERGE_VALUE);
				 PreparedStatement delete = connection().prepareStatement(DELETE_VALUE)) {
				for (Map.Entry<String, String> e : values.entrySet()) {
					String key = e.getKey();
					String value = e.getValue();
					// A null value means the caller has nothing to say about that workstream, so
					// its stored value is left alone. An empty value is different and clears the
					// row below.
					if (key == null || value == null) continue;

					if (value.isEmpty()) {
						// A delete is only issued and counted when a value is stored, so clearing
						// an absent value costs nothing and returns zero for that entry.
						if (current.containsKey(key)) {
							delete.setString(1, key);
							delete.setString(2, name);
							delete.executeUpdate();
							written++;
						}
					} else if (!value.equals(current.get(key))) {
						merge.setString(1, key);
						merge.setString(2, name);
						merge.setString(3, value);
						// Every row written in one call shares the same timestamp, taken once
						// before the loop.
						merge.setTimestamp(4, now);
						merge.executeUpdate();
						written++;
					}
				}
			}

			connection().commit();
			return written;
		} catch (SQLException e) {
			// A failure part way through undoes every write made in this call, so none of the map
			// is applied.
			rollbackQuietly();
			throw new IOException("Failed to write " + name + ": " + e.getMessage(), e);
		} finally {
			restoreAutoCommit();
		}
	}

	/**
	 * Applies recorded per-workstream metadata to the provided workstreams,
	 * filling only values which have not already been assigned.
	 *
	 * @param workstreams the workstreams
	 */
	public void loadMetadata(Collection<Workstream> workstreams) {
		try {
			Map<String, String> planInstructions = getAll(PLAN_INSTRUCTIONS);
			Map<String, String> channelIds = getAll(CHANNEL_ID);
			Map<String, String> channelNames = getAll(CHANNEL_NAME);
			for (Workstream ws : workstreams) {
				String current = ws.getPlanInstructions();
				// A value the workstream already has takes precedence over the stored one. A
				// workstream with no stored value is set to null.
				if (current == null || current.isEmpty()) {
					ws.setPlanInstructions(planInstructions.get(ws.getWorkstreamId()));
				}
				// A workstream without a channel of its own gets back the one it had.
				if (ws.getChannelId() == null) {
					ws.setChannelId(channelIds.get(ws.getWorkstreamId()));
					ws.setChannelName(channelNames.get(ws.getWorkstreamId()));
				}
			}
		} catch (IOException e) {
			// A read failure leaves every workstream as it was and is only logged, so loading
			// never stops startup.
			warn("Could not read workstream metadata: " + e.getMessage());
		}
	}

	/**
	 * Records the per-workstream metadata of the provided workstreams which has
	 * changed, clearing values which have been set empty.
	 *
	 * @param workstreams the workstreams
	 * @return the number of entries written or cleared
	 * @throws IOException if the values can not be written
	 */
	public int saveMetadata(Collection<Workstream> workstreams) throws IOException {
		Map<String, String> planInstructions = new HashMap<>();
		Map<String, String> channelIds = new HashMap<>();
		Map<String, String> channelNames = new HashMap<>();
		for (Workstream ws : workstreams) {
			// Workstreams without an id cannot be keyed and are skipped. A null plan instruction
			// is passed through, so that workstream's stored value is kept.
			if (ws.getWorkstreamId() != null) {
				planInstructions.put(ws.getWorkstreamId(), ws.getPlanInstructions());
				channelIds.put(ws.getWorkstreamId(), ws.getChannelId());
				channelNames.put(ws.getWorkstreamId(), ws.getChannelName());
			}
		}

		return putAll(PLAN_INSTRUCTIONS, planInstructions) + putAll(CHANNEL_ID, channelIds)
				+ putAll(CHANNEL_NAME, channelNames);
	}

	/**
	 * Removes all recorded metadata of a workstream.
	 *
	 * @param workstreamId the workstream id
	 * @return the number of metadata entries removed
	 * @throws IOException if the values can not be removed
	 */
	public synchronized int removeWorkstream(String workstreamId) throws IOException {
		requireOpen();
		try (PreparedStatement ps = connection().prepareStatement(
				"DELETE FROM workstream_metadata WHERE workstream_id = ?")) {
			ps.setString(1, workstreamId);
			// Removes every name for the workstream in one statement; an unknown id returns 0.
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IOException("Failed to remove metadata of " + workstreamId, e);
		}
	}

	/**
	 * Turns a closed store into an IOException before any connection use, so callers see the same
	 * exception type as for SQL failures.
	 */
	private void requireOpen() throws IOException {
		if (!isOpen()) {
			throw new IOException("WorkstreamMetadataStore is not open: " + getDbPath());
		}
	}

	private void rollbackQuietly() {
		try {
			connection().rollback();
		} catch (SQLException e) {
			warn("Rollback failed: " + e.getMessage());
		}
	}

	private void restoreAutoCommit() {
		try {
			connection().setAutoCommit(true);
		} catch (SQLException e) {
			warn("Could not restore auto-commit: " + e.getMessage());
		}
	}
}
