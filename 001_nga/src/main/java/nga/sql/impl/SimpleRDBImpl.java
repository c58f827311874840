/*
 * Supplies a single JDBC connection, opened on first request from the system properties named by
 * these constants, with auto-commit off, and kept until destroyed. Begin rolls back any pending
 * work, commit failures become SystemException, rollback failures are ignored, and close leaves
 * the connection open.
 */
package nga.sql.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import nga.sql.RDB;
import nga.util.SystemException;

/**
 * {@link nga.sql.RDB}の実装クラス
 */
public class SimpleRDBImpl extends RDB {

	/**
	 * JDBCのDBドライバ
	 */
	public static final String DRIVER = "nga.sql.driver";

	/**
	 * JDBCのDB URL
	 */
	public static final String URL = "nga.sql.url";

	/**
	 * JDBCのDBユーザー
	 */
	public static final String USER = "nga.sql.user";

	/**
	 * JDBCのDBパスワード
	 */
	public static final String PASSWORD = "nga.sql.password";

	/**
	 * JDBCのDBコネクション
	 */
	private Connection connection;

	@Override
	public Connection handleGetConnection() {
		if (connection == null) {
			Properties props = System.getProperties();
			try {
				Class.forName(props.getProperty(DRIVER));
				Connection con = DriverManager.getConnection(props
						.getProperty(URL), props.getProperty(USER), props
						.getProperty(PASSWORD));
				// With auto-commit off, changes persist only through handleCommit.
				con.setAutoCommit(false);
				connection = con;
			} catch (Exception e) {
				throw new SystemException(e);
			}
		}
		return connection;
	}

	@Override
	public void handleClose() {
	}

	@Override
	public void handleDestroy() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
			// Cleared so that the next request opens a new connection.
			connection = null;
		}
	}

	@Override
	public void handleBegin() {
		rollback();
	}

	@Override
	public void handleRollback() {
		try {
			connection.rollback();
		} catch (Exception ignore) {
		}
	}

	@Override
	public void handleCommit() {
		try {
			connection.commit();
		} catch (Exception e) {
			throw new SystemException(e);
		}
	}
}
