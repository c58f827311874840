package nga.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import nga.util.Log;

/**
 * 検索を行います。
 * @param <R> 検索結果のオブジェクトの型
 */
public interface Selecter<R> {

	/**
	 * ORM の処理に記録するログを登録します。
	 * @param log Log オブジェクト
	 */
	public void setLog(Log log);

	/**
	 * デフォルトのクエリータイムアウト値を返します。
	 * @return クエリータイムアウト値（秒、0 は無限大）
	 * @see java.sql.Statement#getQueryTimeout
	 */
	public int getQueryTimeout();

	/**
	 * クエリータイムアウト値を設定します。
	 * @param seconds 秒（0 は無限大）
	 * @see java.sql.Statement#setQueryTimeout
	 */
	public void setQueryTimeout(int seconds);

	/**
	 * 代入する式を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> add(String expression);

	/**
	 * 代入する式を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @param connector SQLのコンジャクション
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> add(String expression, String connector);

	/**
	 * 代入する式を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @param connector SQLのコンジャクション
	 * @param ifEmpty 空の場合の文字列
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> add(String expression, String connector, String ifEmpty);

	/**
	 * 条件を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> and(String expression);

	/**
	 * 条件を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @param ifEmpty 空の場合の文字列
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> and(String expression, String ifEmpty);

	/**
	 * OR 条件を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> or(String expression);

	/**
	 * OR 条件を追加します。
	 * @param expression カラム名またはカラム名を含む式
	 * @param ifEmpty 空の場合の文字列
	 * @return Selecter オブジェクト
	 * @see #find()
	 */
	public Selecter<R> or(String expression, String ifEmpty);

	/**
	 * 検索を行います。検索された各レコードからオブジェクトを生成し、
	 * リストに変換して返します。
	 * @return 検索結果のリスト
	 * @throws SQLException SQL 処理に異常が発生した場合
	 * @see #find(List)
	 */
	public List<R> find() throws SQLException;

	/**
	 * 検索を行います。検索された各レコードからオブジェクトを生成し、
	 * リストに変換して返します。
	 * @param list オブジェクトが格納されたリスト (null のときは新しく生成）
	 * @return 検索結果のリスト (list が null でないときはそのリスト）
	 * @throws SQLException SQL 処理に異常が発生した場合
	 * @see #find()
	 * @see #find(Object)
	 */
	public List<R> find(List<R> list)
	throws SQLException;

	/**
	 * 検索を行います。検索された最初のレコードからオブジェクトを生成し、返します。
	 * @param object オブジェクト (null のときは新しく生成）
	 * @return 検索結果（object が null でないときはそのオブジェクト）
	 * @throws SQLException SQL 処理に異常が発生した場合
	 * @see #find()
	 * @see #find(List)
	 */
	public R find(R object)
	throws SQLException;

	/**
	 * 指定された条件に一致する行数を数えて返します。
	 * @return 一致する行数
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int count() throws SQLException;

	/**
	 * このオブジェクトから ResultSet を返します。
	 */
	public ResultSet getResultSet() throws SQLException;

	/**
	 * このオブジェクトを閉じます。
	 */
	public void close();

	/**
	 * 検索結果の件数が最大結果設定を超えていたら true、それ以外は false を返します。
	 * @return 検索結果件数が最大結果設定を超えていた場合は true
	 */
	public boolean isExceeded();

	/**
	 * 最大結果設定を返します。
	 * @return 最大結果設定
	 */
	public int getMaxRows();

	/**
	 * 最大結果設定を登録します。
	 * @param maxResult 最大結果設定
	 */
	public void setMaxRows(int maxResult);

	/**
	 * rs の現在の行のデータを R オブジェクトに設定して返します。
	 * getResultSet() で取得した ResultSet を自前でループする時に用います。
	 */
	public R getResultObject(ResultSet resultSet, R object)
	throws SQLException;
}
