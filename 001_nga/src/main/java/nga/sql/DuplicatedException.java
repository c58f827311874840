/*
 * Wraps a driver's SQLException, keeping its message, SQLState and error code, so a duplicate can
 * be caught by type.
 */
package nga.sql;

import java.sql.SQLException;

/**
 * 一意制約に違反したことを示す例外です。
 */
public class DuplicatedException extends SQLException {
	private static final long serialVersionUID = 1L;

	/**
	 * ドライバが報告した例外から生成します。
	 * @param cause ドライバの SQLException
	 */
	public DuplicatedException(SQLException cause) {
		super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
	}
}
