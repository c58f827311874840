package nga.sql;

import java.sql.Connection;

import nga.sql.impl.CallerImpl;
import nga.sql.impl.SelecterImpl;
import nga.sql.impl.UpdaterImpl;

/**
 * SQL 文から Selecter、Updater、Caller を生成します。
 */
public class SQL {

	private SQL() {
	}

	/**
	 * 検索を行う Selecter を生成します。
	 * @param connection データベースへの接続
	 * @param resultClass 検索結果のクラス
	 * @param sql SELECT 文
	 * @param parameterObject {@code @field@} の値を返すオブジェクト（不要な時は null）
	 * @return Selecter オブジェクト
	 */
	public static <R> Selecter<R> createSelecter(Connection connection, Class<? extends R> resultClass,
			String sql, Object parameterObject) {
		// A null parameter object goes without parameters: as a vararg it would become an array
		// holding null.
		if (parameterObject == null) {
			return new SelecterImpl<R>(connection, resultClass, sql);
		}
		return new SelecterImpl<R>(connection, resultClass, sql, parameterObject);
	}

	/**
	 * 更新を行う Updater を生成します。
	 * @param connection データベースへの接続
	 * @param sql INSERT、UPDATE、DELETE 文
	 * @return Updater オブジェクト
	 */
	public static Updater createUpdater(Connection connection, String sql) {
		return new UpdaterImpl(connection, sql);
	}

	/**
	 * 現在のスレッドの RDB の接続で更新を行う Updater を生成します。
	 * @param sql INSERT、UPDATE、DELETE 文
	 * @return Updater オブジェクト
	 */
	public static Updater createUpdater(String sql) {
		return createUpdater(RDB.getConnection(), sql);
	}

	/**
	 * ストアドプロシージャを呼び出す Caller を生成します。
	 * @param connection データベースへの接続
	 * @param sql {@code {call name(...)}} の形の文
	 * @return Caller オブジェクト
	 */
	public static Caller createCaller(Connection connection, String sql) {
		return new CallerImpl(connection, sql);
	}
}
