/*
 * Runs a SELECT built from a SQL string and the parameters held by a Where, and copies each result
 * row into a bean of the result class through its setters. It can also run a COUNT(*) form of the
 * same query, or return the open ResultSet. The setters are matched once, lazily and by position,
 * to the columns listed before the first " FROM " of the SQL, so result column i feeds the i-th
 * setter. Every query passes through executeQuery, which clears the exceeded flag, applies the
 * timeout and row limit, binds parameters and logs the SQL. add, and and or change the Where, so
 * they affect only queries run after them.
 */
package nga.sql.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import nga.sql.Selecter;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;

/**
 * SELECT文を発行し、結果セットのResultSetを返します。
 * 
 * @param <R>
 *            参照する結果セットのJavaBeans
 */
public class SelecterImpl<R> extends SQLImplBase implements Selecter<R> {

	/**
	 * 結果オブジェクトにセットするメソッドのリスト
	 */
	private List<Method> methodList;

	/**
	 * 結果セットの参照クラス
	 */
	private Class<? extends R> resultClass;

	/**
	 * Selecterに指定されたSQL
	 */
	private Where where;

	/**
	 * クエリのタイムアウト時間
	 */
	private int queryTimeout = -1;

	/**
	 * SELECTされる行の最大値
	 */
	private int maxRows = Integer.MAX_VALUE;

	/**
	 * 結果セットがMAXROWSを超えたかどうか
	 */
	private boolean exceeded;

	/**
	 * SELECTの結果セット
	 */
	private ResultSet resultSet;

	/**
	 * 引数解析済のJDBCのDBコネクション、SELECT文を指定して、SelecterImplインスタンスを生成します。
	 * 
	 * @param con
	 *            JDBCのDBコネクション
	 * @param resultClass
	 *            結果セットのClass
	 * @param sql
	 *            SELECT文
	 */
	public SelecterImpl(Connection con, Class<? extends R> resultClass,
			String sql) {
		// The cast makes the parameter array itself null, instead of a one-element array holding
		// null.
		this(con, resultClass, sql, (Object[]) null);
	}

	/**
	 * 引数解析済のJDBCのDBコネクション、SELECT文、検索時パラメータを指定して、SelecterImplインスタンスを生成します。
	 * 
	 * @param con
	 *            JDBCのDBコネクション
	 * @param resultClass
	 *            結果セットのClass
	 * @param sql
	 *            SELECT文
	 * @param parameterObject
	 *            検索時パラメータのJavaBeans
	 */
	public SelecterImpl(Connection con, Class<? extends R> resultClass,
			String sql, Object... parameterObject) {
		// The base gets an empty SQL string; the SQL text is parsed and kept by the Where built
		// below.
		super(con, "");
		this.resultClass = resultClass;
		// Must follow super, which sets the connection the Where is given; every later query reads
		// this where field.
		createWhere(sql, parameterObject);
	}

	/**
	 * 問合せタイムアウト値を取得します。
	 * 
	 * @return 問合せタイムアウト値
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	/**
	 * 問合せタイムアウト値を設定します。
	 * 
	 * @param queryTimeout
	 *            問合せタイムアウト値
	 */
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	/**
	 * MAXROWS値を取得します。
	 * 
	 * @return MAXROWS値
	 */
	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * MAXROWS値を設定します。
	 * 
	 * @param maxRows
	 *            MAXROWS値
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * 結果オブジェクトにセットするための、結果セットとのマッピングを行うメソッドの取得を行います。
	 */
	private void createMethodList() {
		// The mapping is built only on the first query and is reused afterwards.
		if (methodList != null) {
			return;
		}
		// Without a result class no columns are mapped, so count and getResultSet still run while
		// both find methods refuse.
		if (resultClass == null) {
			methodList = Collections.emptyList();
			return;
		}

		Map<String, Method> fieldMap = MethodOperator
				.getSetterMethods(resultClass);
		// Setter lookups below use the upper-cased column name, so a match needs the map key in
		// that same form.
		String upperSQL = new String(where.getUserSQL()).toUpperCase();
		// The keyword needs a space on each side; a FROM preceded by a line break or tab is not
		// found, and the query is rejected.
		int index = upperSQL.indexOf(" FROM ");
		if (index == -1) {
			throw new ConfigurationException(message("m_not_found_from", upperSQL));
		}

		ArrayList<Method> list = new ArrayList<Method>(fieldMap.size());
		upperSQL = upperSQL.substring(0, index);
		// Parenthesised text is dropped so that commas inside function arguments do not split a
		// column: "SELECT COUNT(A, B) CNT, NAME" becomes "SELECT COUNT CNT, NAME".
		if (upperSQL.indexOf('(') > -1) {
			upperSQL = removeFunc(upperSQL);
		}

		StringTokenizer st = new StringTokenizer(upperSQL, ",");
		for (int i = 0; st.hasMoreTokens(); i++) {
			String s = st.nextToken().trim();
			// The last space-separated word is kept, so an alias wins over the expression: "SELECT
			// U.ID" gives "U.ID" and "U.NAME AS NM" gives "NM".
			s = s.substring(s.lastIndexOf(' ') + 1);
			int dotIndex = s.lastIndexOf('.');
			// Drops a table qualifier, so "U.ID" becomes "ID"; a dot in the first position is
			// kept.
			if (dotIndex > 0) {
				s = s.substring(dotIndex + 1);
			}
			Method setter = fieldMap.get(s);
			// Every projected column needs a setter; "SELECT *" yields the token "*" and so fails
			// here unless the map holds that key.
			if (setter == null) {
				throw new ConfigurationException(message("m_no_setter_method",
						resultClass.getName(), s));
			}
			list.add(setter);
		}
		methodList = list;
	}

	/**
	 * 引数で渡されたProjectionClauseから、()で囲まれた部分をすべて取り外します。<br>
	 * (カッコがネストされている部分は、対応する最も外側のカッコのみが取り外されます。)
	 * 
	 * @param s
	 *            処理対象文字列
	 * @return カッコの部分を除去した文字列
	 */
	private String removeFunc(String s) {
		// Copies the text up to each '(' and resumes just past its matching ')': "SELECT
		// MAX(NVL(A,0)) M, B" becomes "SELECT MAX M, B".
		StringBuilder sb = new StringBuilder(s.length());
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				sb.append(s.substring(start, i));
				// With no matching ')' skip returns the string length, so the rest of the string
				// is dropped.
				start = skip(s, i + 1);
				i = start;
			}
		}
		sb.append(s.substring(start));
		return new String(sb);
	}

	private int skip(String s, int start) {
		// cnt counts the parentheses opened after start, and a ')' at depth zero closes the one
		// before start. For "(A(B)C)" from index 1, the inner pair raises and lowers cnt, and the
		// ')' at index 6 returns 7.
		for (int i = start, cnt = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') {
				cnt++;
			} else if (c == ')') {
				if (cnt <= 0) {
					return i + 1;
				}
				cnt--;
			}
		}
		return s.length();
	}

	/**
	 * SQLの文字列を追加します。
	 * 
	 * @param text
	 *            追加するSQLの文字列
	 */
	public Selecter<R> add(String text) {
		return add(text, null, null);
	}

	/**
	 * SQLの文字列を追加します。
	 * 
	 * @param text
	 *            追加するSQLの文字列
	 * @param connector
	 *            SQLのコンジャクション
	 */
	public Selecter<R> add(String text, String connector) {
		return add(text, connector, null);
	}

	/**
	 * SQLの文字列を追加します。
	 * 
	 * @param text
	 *            追加するSQLの文字列
	 * @param connector
	 *            SQLのコンジャクション
	 * @param ifEmpty
	 *            空の場合の文字列
	 */
	public Selecter<R> add(String text, String connector, String ifEmpty) {
		where.handleAdd(text, connector, ifEmpty);
		// Returns this so that calls can be chained.
		return this;
	}

	/**
	 * AND演算子付きの条件式を追加します。
	 * 
	 * @param text
	 *            追加する条件式
	 */
	public Selecter<R> and(String text) {
		return and(text, null);
	}

	/**
	 * AND演算子付きの条件式を追加します。
	 * 
	 * @param text
	 *            追加する条件式
	 * @param ifEmpty
	 *            空の場合の文字列
	 */
	public Selecter<R> and(String text, String ifEmpty) {
		where.handleAnd(text, ifEmpty);
		return this;
	}

	/**
	 * OR演算子付きの条件式を追加します。
	 * 
	 * @param text
	 *            追加する条件式
	 */
	public Selecter<R> or(String text) {
		return or(text, null);
	}

	/**
	 * OR演算子付きの条件式を追加します。
	 * 
	 * @param text
	 *            追加する条件式
	 * @param ifEmpty
	 *            空の場合の文字列
	 */
	public Selecter<R> or(String text, String ifEmpty) {
		where.handleOr(text, ifEmpty);
		return this;
	}

	/**
	 * 引数で渡されたSQLと検索パラメータを解析し、Whereオブジェクトを生成します。
	 * 
	 * @param sql
	 *            解析対象SQL
	 * @param params
	 *            検索パラメータ
	 */
	private Where createWhere(String sql, Object... params) {
		where = new Where(connection, sql, params);
		where.setLog(getLog());
		return where;
	}

	/**
	 * SELECT文からパラメータをバインドして、JDBCのSQLの文字列を生成します。
	 * 
	 * @param count
	 *            SELECT 句をCOUNTに置換するかどうかを指定します。
	 * @return 検索時パラメータをバインド済のJDBCのSQLの文字列
	 */
	private String getParsedSQL(boolean count) {
		// Because the mapping is built here, every query, count included, fails with
		// ConfigurationException when a projected column has no setter.
		createMethodList();
		String sql = where.getParsedSQL();
		if (count) {
			int index = sql.toUpperCase().indexOf(" FROM ");
			// index + 6 skips " FROM ", so "SELECT A, B FROM T WHERE X = ?" becomes "SELECT
			// COUNT(*) FROM T WHERE X = ?"; anything after FROM, such as ORDER BY, is kept.
			return "SELECT COUNT(*) FROM " + sql.substring(index + 6);
		}
		return sql;
	}

	/**
	 * SELECT文を実行します。
	 * 
	 * @return SELECT文の結果セット
	 * @throws SQLException
	 *             SQL例外
	 * @throws IllegalArgumentException
	 *             引数が规定値以外の場合に発生
	 */
	public List<R> find() throws SQLException {
		return find(new ArrayList<R>(100));
	}

	/**
	 * SELECT文を実行します。
	 * 
	 * @param list
	 *            結果セットを格納するリスト
	 * @return SELECT文の結果セット
	 * @throws SQLException
	 *             SQL例外
	 * @throws IllegalArgumentException
	 *             引数が规定値以外の場合に発生
	 */
	public List<R> find(List<R> list) throws SQLException {
		if (list == null) {
			throw new IllegalArgumentException(message("m_argument_is_null"));
		}
		if (resultClass == null) {
			throw new IllegalArgumentException(message("m_resultclass_is_null"));
		}

		long startTime = start();
		ResultSet rs = null;
		try {
			rs = executeQuery(false);
			// maxRows is tested before rs.next(), so the cursor stops on the last kept row.
			// executeQuery asked the driver for one extra row, so the probe below finds a row only
			// when more rows match. With maxRows 10 and 12 matches, 10 beans are returned and
			// exceeded is set.
			for (int i = 0, maxRows = getMaxRows(); i < maxRows
					&& rs.next(); i++) {
				// Each row gets a new instance from the no-argument constructor; failures there
				// become ConfigurationException.
				R o = resultClass.newInstance();
				// Rows are appended to the caller's list, which is not cleared first.
				list.add(getResultObject(rs, o));
			}
			if (rs.next()) {
				setExceeded(true);
			}
			return list;
		} catch (InstantiationException e) {
			throw new ConfigurationException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new ConfigurationException(e.getMessage(), e);
		} finally {
			// Runs on success and on failure: closes the cursor, then the base resources.
			close(rs);
			end(startTime);
		}
	}

	/**
	 * SELECT文を実行します。
	 * 
	 * @param object
	 *            結果セットの格納オブジェクト
	 * @return SELECT文の結果セット
	 * @throws SQLException
	 *             SQL例外
	 * @throws IllegalArgumentException
	 *             引数が规定値以外の場合に発生
	 */
	public R find(R object) throws SQLException {
		if (object == null) {
			throw new IllegalArgumentException(message("m_argument_is_null"));
		}
		if (resultClass == null) {
			throw new IllegalArgumentException(message("m_resultclass_is_null"));
		}

		long startTime = start();
		ResultSet rs = null;
		try {
			rs = executeQuery(false);
			// With no row the object is left untouched and null is returned; otherwise only the
			// first row is copied in.
			if (!rs.next()) {
				return null;
			}
			getResultObject(rs, object);
			if (rs.next()) {
				setExceeded(true);
			}
			return object;
		} finally {
			close(rs);
			end(startTime);
		}
	}

	/**
	 * SELECTされる行数をカウントします。
	 * 
	 * @return SELECTされる行数
	 * @throws SQLException
	 *             SQL例外
	 */
	public int count() throws SQLException {
		long startTime = start();
		ResultSet rs = null;
		try {
			rs = executeQuery(true);
			// A missing row counts as 0; otherwise column 1 holds the COUNT(*) value.
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} finally {
			close(rs);
			end(startTime);
		}
	}

	/**
	 * SELECT文を実行し、JDBCのResultSetを返します。
	 * 
	 * @return SELECT文の結果セット
	 * @throws SQLException
	 *             SQL例外
	 */
	public ResultSet getResultSet() throws SQLException {
		long startTime = start();
		try {
			// Kept in the field and not closed here; the caller reads it and then calls close().
			resultSet = executeQuery(false);
			return resultSet;
		} finally {
			end(startTime);
		}
	}

	/**
	 * SELECTを実行し、JDBCのResultSetを返します。
	 * 
	 * @return SELECTの結果セット
	 * @throws SQLException
	 *             SQL例外
	 */
	private ResultSet executeQuery(boolean count) throws SQLException {
		try {
			// Cleared for every query, so isExceeded reports only the latest find.
			setExceeded(false);
			String sql = getParsedSQL(count);
			PreparedStatement ps = prepareStatement(sql);
			// The default -1 leaves the driver's timeout unchanged; 0 and above are passed on.
			if (getQueryTimeout() > -1) {
				ps.setQueryTimeout(getQueryTimeout());
			}
			// One row beyond the limit is fetched so that find can detect overflow. The unlimited
			// default skips this step, which also keeps maxRows + 1 from overflowing.
			if (getMaxRows() != Integer.MAX_VALUE) {
				ps.setMaxRows(getMaxRows() + 1);
			}
			if (where != null) {
				where.setParameter(ps);
			}
			if (where != null) {
				where.printSQL(sql);
			} else {
				printSQL(sql, null);
			}
			return ps.executeQuery();
		} catch (InvocationTargetException e) {
			// Reflection failures while binding parameters are unwrapped to the exception the
			// getter threw.
			throw new ConfigurationException(e.getCause().getMessage(), e
					.getCause());
		} catch (IllegalAccessException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * インスタンスが使用しているリソースをすべて解放します。
	 */
	@Override
	public void close() {
		// Closes only the result set kept by getResultSet, if there is one, then the base
		// resources.
		close(resultSet);
	}

	/**
	 * 引数で渡されたJDBCのResultSetをクローズし、インスタンスが使用しているリソースをすべて解放します。
	 * 
	 * @param rs
	 *            クローズするJDBCのResultSet
	 */
	private void close(ResultSet rs) {
		// A failure while closing the result set is ignored, so the base close still runs.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception ignore) {
		}
		super.close();
	}

	/**
	 * 結果セットから、JavaBeansへ結果を取得します。
	 * 
	 * @param rs
	 *            結果が格納されているJDBCの結果セット
	 * @param result
	 *            結果を格納するJavaBeans
	 * @return 結果を格納済のJavaBeans
	 * @throws SQLException
	 *             SQL例外
	 */
	public R getResultObject(ResultSet rs, R result) throws SQLException {
		try {
			// JDBC columns start at 1, so setter i reads column i + 1, and the setter's parameter
			// type picks the getter.
			for (int i = 0; i < methodList.size(); i++) {
				MethodOperator.set(methodList.get(i), result, getResult(rs,
						methodList.get(i).getParameterTypes()[0], i + 1));
			}
			return result;
		} catch (InvocationTargetException e) {
			throw new ConfigurationException(e.getCause().getMessage(), e
					.getCause());
		} catch (IllegalAccessException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * 結果セットの、現在のカーソル位置から、引数の型に即した値を取得します。
	 * 
	 * @param rs
	 *            結果セット
	 * @param type
	 *            戻り値の型
	 * @param i
	 *            カラムインデックス
	 * @return 現在のカーソル位置から、引数の型に即した値
	 * @throws SQLException
	 *             SQL例外
	 */
	private Object getResult(ResultSet rs, Class type, int i)
			throws SQLException {
		// Primitive types take the driver's value for SQL NULL, such as 0 or false, while wrapper
		// types check wasNull and give null. A NULL integer column thus sets 0 through an int
		// setter and null through an Integer setter.
		if (type.equals(String.class)) {
			return rs.getString(i);
		} else if (type.equals(int.class)) {
			return new Integer(rs.getInt(i));
		} else if (type.equals(BigDecimal.class)) {
			return rs.getBigDecimal(i);
		} else if (type.equals(Timestamp.class)) {
			return rs.getTimestamp(i);
		} else if (type.equals(Date.class)) {
			return rs.getDate(i);
		} else if (type.equals(Time.class)) {
			return rs.getTime(i);
		} else if (type.equals(boolean.class)) {
			return new Boolean(rs.getBoolean(i));
		} else if (type.equals(char.class)) {
			// For char, a NULL or an empty string gives '\0'; otherwise the result is the first
			// character.
			String s = rs.getString(i);
			if (rs.wasNull()) {
				return new Character('\0');
			}
			if (s != null && s.length() > 0) {
				return new Character(s.charAt(0));
			}
			return new Character('\0');
		} else if (type.equals(long.class)) {
			return new Long(rs.getLong(i));
		} else if (type.equals(short.class)) {
			return new Short(rs.getShort(i));
		} else if (type.equals(float.class)) {
			return new Float(rs.getFloat(i));
		} else if (type.equals(double.class)) {
			return new Double(rs.getDouble(i));
		} else if (type.equals(byte.class)) {
			return new Byte(rs.getByte(i));
		} else if (type.equals(Integer.class)) {
			int n = rs.getInt(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Integer(n);
			}
		} else if (type.equals(Boolean.class)) {
			boolean n = rs.getBoolean(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Boolean(n);
			}
		} else if (type.equals(Long.class)) {
			long n = rs.getLong(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Long(n);
			}
		} else if (type.equals(Short.class)) {
			short n = rs.getShort(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Short(n);
			}
		} else if (type.equals(Float.class)) {
			float n = rs.getFloat(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Float(n);
			}
		} else if (type.equals(Double.class)) {
			double n = rs.getDouble(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Double(n);
			}
		} else if (type.equals(Byte.class)) {
			byte n = rs.getByte(i);
			if (rs.wasNull()) {
				return null;
			} else {
				return new Byte(n);
			}
		} else if (type.equals(Character.class)) {
			// For Character, NULL or an empty string gives null.
			String s = rs.getString(i);
			if (rs.wasNull()) {
				return null;
			} else if (s.length() > 0) {
				return new Character(s.charAt(0));
			} else {
				return null;
			}
		} else {
			// Any other type, java.util.Date included, is passed through getObject, so the setter
			// must accept whatever the driver returns.
			return rs.getObject(i);
		}
	}

	@Override
	public String toString() {
		return where.toString();
	}

	/**
	 * 結果セットがMAXROWSを超えたかどうかを設定します。
	 * 
	 * @param b
	 *            結果セットがMAXROWSを超えているかどうか
	 */
	private void setExceeded(boolean b) {
		exceeded = b;
	}

	/**
	 * MAXROWSを超えたどうかの判定を取得します。
	 * 
	 * @return MAXROWSを超えたかどうか
	 */
	public boolean isExceeded() {
		return exceeded;
	}

}
