/*
 * Keeps one RDB per thread, created on first use from the default class dictionary, and routes the
 * static connection and transaction calls to that instance's abstract handle methods. Begin,
 * commit and rollback are skipped when the thread's instance has transaction control off.
 */
package nga.sql;

import java.sql.Connection;

import nga.util.ClassDictionary;

/**
 * 接続の維持をサポートする抽象クラスです。
 */
public abstract class RDB {

	/**
	 * Per-thread slot; setting it to null makes the next getInstance build a new instance.
	 */
	private static ThreadLocal<RDB> rdb = new ThreadLocal<RDB>();

	private boolean enabledTransactionControl = true;

	protected RDB() {}

	/**
	 * 現在のスレッドに設定された RDB のインスタンスを返します。
	 * 未設定の時はクラスディクショナリから生成して設定します。
	 * @return RDB のインスタンス
	 */
	public static RDB getInstance() {
		RDB instance = rdb.get();
		if (instance == null) {
			instance = ClassDictionary.getDefaultInstance()
				.newInstance(RDB.class);
			setInstance(instance);
		}
		return instance;
	}

	/**
	 * RDB のインスタンスを設定します。
	 * @param instance このクラスのインスタンス
	 */
	public static void setInstance(RDB instance) {
		rdb.set(instance);
	}

	/**
	 * データベースへの接続を返します。
	 * @return データベースへの接続
	 */
	public static Connection getConnection() {
		return getInstance().handleGetConnection();
	}

	protected abstract Connection handleGetConnection();

	/**
	 * データベースへの接続を閉じます。
	 */
	public static void close() {
		getInstance().handleClose();
	}

	protected abstract void handleClose();

	/**
	 * インスタンスを破棄します。
	 */
	public static void destroy() {
		getInstance().handleDestroy();
	}

	protected abstract void handleDestroy();

	/**
	 * トランザクションを開始します。
	 */
	public static void begin() {
		// The check itself calls getInstance, so even a skipped call creates the thread's instance
		// if none exists.
		if (isEnabledTransactionControl()) {
			getInstance().handleBegin();
		}
	}

	protected abstract void handleBegin();

	/**
	 * トランザクションをロールバックします。
	 */
	public static void rollback() {
		if (isEnabledTransactionControl()) {
			getInstance().handleRollback();
		}
	}

	protected abstract void handleRollback();

	/**
	 * トランザクションをコミットします。
	 */
	public static void commit() {
		if (isEnabledTransactionControl()) {
			getInstance().handleCommit();
		}
	}

	protected abstract void handleCommit();

	/**
	 * トランザクションの制御が有効かを返します。
	 */
	public static boolean isEnabledTransactionControl() {
		// The flag lives on the instance, so it applies per thread, starts true on each new
		// instance and is lost when setInstance replaces the instance.
		return getInstance().enabledTransactionControl;
	}

	/**
	 * トランザクションの制御の有無を設定します。
	 */
	public static void setEnabledTransactionControl(
	boolean enabledTransactionControl) {
		getInstance().enabledTransactionControl = enabledTransactionControl;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// handleDestroy can thus run both from destroy() and when the instance is collected.
		handleDestroy();
	}
}
