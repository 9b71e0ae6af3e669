package io.flowtree.controller;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;

import org.galbenia.util.SmsOptOutRegistry;

/**
 * Durable store of phone numbers that have replied STOP to SMS escalations.
 *
 * <p>Persisted rather than in-memory so an opt-out survives a controller
 * restart, and keyed on the canonical destination number.</p>
 */
public class SmsOptOutStore extends ControllerDatabase implements SmsOptOutRegistry {
	/** Idempotent table creation for the opt-out registry. */
	private static final String CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS sms_opt_out (" +
		"    phone_number VARCHAR(32) PRIMARY KEY," +
		"    opted_out_at TIMESTAMP NOT NULL)";

	/**
	 * Creates a store backed by the given database path.
	 *
	 * @param dbPath HSQLDB connection string
	 */
	public SmsOptOutStore(String dbPath) {
		super(dbPath);
	}

	@Override
	protected void prepare() throws SQLException {
		try (Statement stmt = connection().createStatement()) {
			stmt.execute(CREATE_TABLE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isOptedOut(String number) {
		String key = canonical(number);
		// A closed store reports no opt-out, so sending continues when the registry is
		// unavailable.
		if (key == null || connection() == null) return false;

		try (PreparedStatement ps = connection().prepareStatement(
				"SELECT 1 FROM sms_opt_out WHERE phone_number = ?")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			warn("Failed to read opt-out state for a number: " + e.getMessage());
			// A read failure also reports no opt-out.
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void optOut(String number) {
		String key = canonical(number);
		if (key == null) return;
		if (connection() == null) {
			warn("Opt-out store is not open; STOP not persisted");
			return;
		}

		try (PreparedStatement ps = connection().prepareStatement(
				"MERGE INTO sms_opt_out " +
				"USING (VALUES(?, ?)) AS v(phone_number, opted_out_at) " +
				"ON sms_opt_out.phone_number = v.phone_number " +
				"WHEN NOT MATCHED THEN INSERT VALUES v.phone_number, v.opted_out_at")) {
			ps.setString(1, key);
			ps.setTimestamp(2, Timestamp.from(Instant.now()));
			ps.executeUpdate();
			log("Recorded SMS opt-out");
		} catch (SQLException e) {
			warn("Failed to record opt-out: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void optIn(String number) {
		String key = canonical(number);
		if (key == null) return;
		if (connection() == null) {
			warn("Opt-out store is not open; START not persisted");
			return;
		}

		try (PreparedStatement ps = connection().prepareStatement(
				"DELETE FROM sms_opt_out WHERE phone_number = ?")) {
			ps.setString(1, key);
			// Deleting a number that was never opted out changes no row and is not treated as an
			// error.
			ps.executeUpdate();
			log("Cleared SMS opt-out");
		} catch (SQLException e) {
			warn("Failed to clear opt-out: " + e.getMessage());
		}
	}

	/**
	 * Reduces a number to one key shape, so a number stored as E.164 is the
	 * same row as one rendered with separators.
	 */
	private static String canonical(String number) {
		if (number == null) return null;
		// Strips whitespace, parentheses, hyphens and dots but keeps a leading plus, so "+1 (555)
		// 010-0000" and "+15550100000" give the same key.
		String trimmed = number.replaceAll("[\\s()\\-.]", "");
		// A number made only of separators has no key and is ignored by every caller.
		return trimmed.isEmpty() ? null : trimmed;
	}
}
