package nga.sql.impl;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nga.sql.DuplicatedException;
import nga.sql.Updater;
import nga.util.ConfigurationException;

/**
 * INSERT文やUPDATE文を発行します。
 */
public class UpdaterImpl extends SQLImplBase implements Updater {

	/**
	 * バッチ更新の単位
	 */
	private int batchSize;

	/**
	 * 処理数カウンターのインデックス
	 */
	private int counter;

	/**
	 * バッチ更新結果のリスト
	 */
	private List<int[]> rcList = new ArrayList<int[]>();

	/**
	 * 引数解析済のJDBCのDBコネクション、INSERT文を指定して、UpdaterImplインスタンスを生成します。
	 * 
	 * @param con
	 *            JDBCのDBコネクション
	 * @param sql
	 *            INSERT文
	 */
	public UpdaterImpl(Connection con, String sql) {
		super(con, sql);
	}

	/**
	 * バッチ更新時の更新単位を設定します。
	 * 
	 * @param size
	 *            一度に更新する件数
	 */
	public void setBatchSize(int size) {
		batchSize = size;
	}

	/**
	 * バッチ更新時の更新単位を取得します。
	 * 
	 * @return 一度に更新する件数
	 */
	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * パラメータをバインドしながらINSERT文を実行します。JDBCドライバがバッチ更新をサポートしている場合は、バッチ更新で実行します。
	 * 
	 * @param params
	 *            パラメータのリスト
	 * @return 更新数
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	public int[] execute(List params) throws DuplicatedException, SQLException {
		// With the default batchSize of 0 or with 1, rows always run one statement at a time.
		if (connection.getMetaData().supportsBatchUpdates() && batchSize > 1) {
			return executeInBatches(params);
		} else {
			return executeEachRow(params);
		}
	}

	/**
	 * パラメータをバインドしながら、バッチ更新でINSERT文を実行します。
	 */
	private int[] executeInBatches(List params) throws DuplicatedException,
			SQLException {
		long startTime = start();
		PreparedStatement ps = getPreparedStatement();
		try {
			for (int i = 0; i < params.size(); i++) {
				addBatch0(ps, params.get(i));
			}
			return executeBatch0();
		} finally {
			// Also when a row fails while being added.
			close();
			end(startTime);
		}
	}

	/**
	 * パラメータをバインドしながらINSERT文を実行します。JDBCドライバがバッチ更新をサポートしていない場合、プリペアドステートメントをループして、UPDATE文を実行します。
	 */
	private int[] executeEachRow(List params) throws DuplicatedException,
			SQLException {
		PreparedStatement ps = getPreparedStatement();
		long startTime = start();

		// Parameter binding for every row follows the first element's class. An empty list returns
		// an empty array.
		Class c = null;
		if (params.size() > 0) {
			c = params.get(0).getClass();
		}
		initParameterList(c);

		try {
			int[] rc = new int[params.size()];
			for (int i = 0; i < rc.length; i++) {
				rc[i] = execute0(params.get(i), ps);
			}
			return rc;
		} finally {
			close();
			end(startTime);
		}
	}

	/**
	 * バッチ更新に追加します。
	 * 
	 * @param parameterObject
	 *            検索時パラメータのJavaBeans
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	public void addBatch(Object parameterObject) throws DuplicatedException,
			SQLException {
		long startTime = start();
		try {
			addBatch0(getPreparedStatement(), parameterObject);
		} finally {
			end(startTime);
		}
	}

	/**
	 * バッチ更新を実行します。
	 * 
	 * @return 更新数
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	public int[] executeBatch() throws DuplicatedException, SQLException {
		long startTime = start();
		try {
			return executeBatch0();
		} finally {
			end(startTime);
		}
	}

	/**
	 * バッチ更新を実行します。
	 * 
	 * @return 更新数
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	private int[] executeBatch0() throws DuplicatedException, SQLException {
		try {
			// Flushes the statements still queued. Nothing is sent before the (batchSize+1)th add, so
			// up to batchSize rows all remain; with batchSize 3 and 5 rows added, counter is 5, 4 were
			// sent at the 4th add, and (5-1)%3 = 1 remains. With batchSize 0 every row remains.
			int rest = batchSize > 0 && counter > batchSize ? (counter - 1) % batchSize : counter;
			if (rest > 0) {
				rcList.add(getPreparedStatement().executeBatch());
			}

			int length = 0;
			for (int i = 0; i < rcList.size(); i++) {
				length += rcList.get(i).length;
			}

			int[] rc = new int[length];

			// バッチごとの実行結果を1つの配列に連結する
			int pos = 0;
			for (int i = 0; i < rcList.size(); i++) {
				int[] batchResult = rcList.get(i);
				System.arraycopy(batchResult, 0, rc, pos, batchResult.length);
				pos += batchResult.length;
			}
			return rc;
		} catch (SQLException e) {
			// SQLState 23000 is the standard integrity-constraint-violation class, reported as
			// DuplicatedException.
			if ("23000".equals(e.getSQLState())) {
				throw new DuplicatedException(e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		} finally {
			// Resets counter and the results, so the next batch starts from zero.
			close();
		}
	}

	/**
	 * バッチ更新に追加します。
	 * 
	 * @param parameterObject
	 *            検索時パラメータのJavaBeans
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	private void addBatch0(PreparedStatement ps, Object parameterObject)
			throws DuplicatedException, SQLException {

		// The parameter layout is taken once, from the class of the first non-null object.
		if (parameterObject != null && !isInitializedParameterList()) {
			initParameterList(parameterObject.getClass());
		}

		try {
			if (parameterObject != null) {
				setParameter(ps, parameterObject);
			}
			printSQL(getParsedSQL(), parameterObject);
			ps.addBatch();
			// Checked before counter is incremented. With batchSize 3 the first flush sends 4 rows
			// (at the 4th add) and later flushes send 3. With batchSize 0 nothing is sent here.
			if (batchSize > 0 && counter != 0 && counter % batchSize == 0) {
				rcList.add(ps.executeBatch());
			}
			counter++;
		} catch (InvocationTargetException e) {
			throw new ConfigurationException(e.getCause().getMessage(), e
					.getCause());
		} catch (SQLException e) {
			if ("23000".equals(e.getSQLState())) {
				throw new DuplicatedException(e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * INSERT文の実行を行います。
	 * 
	 * @return 更新数
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	public int execute() throws DuplicatedException, SQLException {
		// The cast selects the single-object overload; null runs the SQL without binding anything.
		return execute((Object) null);
	}

	/**
	 * INSERT文の実行を行います。
	 * 
	 * @return 更新数
	 * @param params
	 *            検索時パラメータのJavaBeans
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	public int execute(Object params) throws DuplicatedException, SQLException {
		return execute(getPreparedStatement(), params);
	}

	/**
	 * INSERT文の実行を行います。
	 * 
	 * @return 更新数
	 * @param params
	 *            検索時パラメータのJavaBeans
	 * @throws DuplicatedException
	 *             一意制約例外
	 * @throws SQLException
	 *             SQL例外
	 */
	private int execute(PreparedStatement ps, Object params)
			throws DuplicatedException, SQLException {

		long startTime = start();

		Class c = null;
		if (params != null) {
			c = params.getClass();
		}
		initParameterList(c);

		try {
			return execute0(params, ps);
		} finally {
			end(startTime);
			close();
		}
	}

	private int execute0(Object params, PreparedStatement ps)
			throws DuplicatedException, SQLException {
		try {
			if (params != null) {
				setParameter(ps, params);
			}
			printSQL(getParsedSQL(), params);
			return executeUpdate(ps, params);
		} catch (InvocationTargetException e) {
			throw new ConfigurationException(e.getCause().getMessage(), e
					.getCause());
		} catch (SQLException e) {
			if ("23000".equals(e.getSQLState())) {
				throw new DuplicatedException(e);
			} else {
				throw e;
			}
		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Hook for subclasses to change how one bound statement is executed.
	 */
	protected int executeUpdate(PreparedStatement ps, Object params)
			throws SQLException, IllegalAccessException,
			InvocationTargetException {
		return ps.executeUpdate();
	}

	/**
	 * インスタンスが使用しているリソースをすべて解放します。
	 */
	@Override
	protected void close() {
		// Clears the batch position and results before the base releases its resources.
		counter = 0;
		rcList.clear();
		super.close();
	}
}
