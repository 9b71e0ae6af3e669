/*
 * Base of the controller's embedded HSQLDB stores: opens one database per store at a file path
 * (or a full JDBC URL), lets the subclass create its tables, and keeps the connection for the
 * store's queries until it is closed.
 */
package io.flowtree.controller;

import org.galbenia.io.ConsoleFeatures;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An embedded HSQLDB database owned by one controller store.
 *
 * <p>The constructor opens the database and calls {@link #prepare()}, in which the subclass creates
 * its tables. When opening or preparing fails the failure is logged and the store stays closed:
 * {@link #connection()} returns {@code null} and {@link #isOpen()} is false, so every store method
 * can fall back to its documented "unavailable" behaviour instead of failing the controller's
 * start.</p>
 *
 * <p>A path without a {@code jdbc:} prefix names database files on disk
 * ({@code jdbc:hsqldb:file:<path>}), so rows survive a restart of the controller.</p>
 */
public abstract class ControllerDatabase implements ConsoleFeatures, AutoCloseable {
	private final String dbPath;
	private Connection connection;

	/**
	 * Opens the database at the path and prepares its tables.
	 *
	 * @param dbPath a file path for the database files, or a full HSQLDB JDBC URL
	 */
	protected ControllerDatabase(String dbPath) {
		this.dbPath = dbPath;
		try {
			connection = DriverManager.getConnection(jdbcUrl(dbPath), "SA", "");
			connection.setAutoCommit(true);
			prepare();
		} catch (SQLException e) {
			warn("Could not open database " + dbPath + ": " + e.getMessage());
			closeQuietly();
		}
	}

	/** The JDBC URL for a store path. */
	private static String jdbcUrl(String dbPath) {
		if (dbPath.startsWith("jdbc:")) return dbPath;
		return "jdbc:hsqldb:file:" + dbPath + ";shutdown=true;hsqldb.lob_compressed=false";
	}

	/**
	 * Creates the store's tables. Called once, from the constructor, with the connection open.
	 *
	 * @throws SQLException if the tables cannot be created; the store then stays closed
	 */
	protected abstract void prepare() throws SQLException;

	/**
	 * The open connection.
	 *
	 * @return the connection, or {@code null} when the store is closed
	 */
	protected Connection connection() {
		return connection;
	}

	/**
	 * Whether the database is open.
	 *
	 * @return true while the connection is usable
	 */
	public boolean isOpen() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * The path or URL this store was opened with.
	 *
	 * @return the path given to the constructor
	 */
	public String getDbPath() {
		return dbPath;
	}

	/**
	 * Runs ALTER statements that add columns to tables made by older versions. A statement that
	 * fails because its column already exists is skipped.
	 *
	 * @param statements the ALTER TABLE ... ADD COLUMN statements
	 */
	protected void addColumns(String[] statements) {
		for (String sql : statements) {
			try (Statement stmt = connection().createStatement()) {
				stmt.execute(sql);
			} catch (SQLException e) {
				// HSQLDB reports an existing column as error 5504 (object name already exists).
				if (e.getErrorCode() != -5504) {
					warn("Column upgrade failed (" + sql + "): " + e.getMessage());
				}
			}
		}
	}

	/** Shuts the database down, writing its files, and closes the connection. */
	@Override
	public synchronized void close() {
		if (connection == null) return;
		try (Statement stmt = connection.createStatement()) {
			if (!dbPath.startsWith("jdbc:") || dbPath.startsWith("jdbc:hsqldb:file:")) {
				stmt.execute("SHUTDOWN");
			}
		} catch (SQLException e) {
			warn("Shutdown of " + dbPath + " failed: " + e.getMessage());
		}
		closeQuietly();
	}

	private void closeQuietly() {
		try {
			if (connection != null) connection.close();
		} catch (SQLException ignored) {
			// Already closed.
		}
		connection = null;
	}
}
