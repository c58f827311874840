package nga.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import nga.util.Log;

/**
 * データの更新を行います。
 */
public interface Updater {

	/**
	 * ORM の処理に記録するログを登録します。
	 * @param log Log オブジェクト
	 */
	public void setLog(Log log);

	/**
	 * 更新を実行します。
	 * @return 実行結果の整数値
	 * @throws DuplicatedException 一意制約に違反した場合
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int execute() throws DuplicatedException, SQLException;

	/**
	 * 更新を実行します。
	 * @param object use 属性に指定せずに呼び出す属性の値を格納します。
	 * @return 実行結果の整数値
	 * @throws DuplicatedException 一意制約に違反した場合
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int execute(Object object) throws DuplicatedException, SQLException;

	/**
	 * 更新を実行します。
	 * @param objects use 属性に指定せずに呼び出す属性の値を格納します。
	 * @return 各実行結果の整数値の配列
	 * @throws DuplicatedException 一意制約に違反した場合
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int[] execute(List objects) throws DuplicatedException, SQLException;

	/**
	 * インサートまたはアップデートの属性値を指定して addBatch しておき、
	 * 後からバッチ処理を行う場合に使用します。
	 */
	public void addBatch(Object parameterObject) throws DuplicatedException, SQLException;

	/**
	 * addBatch にて保持したオブジェクトを使用してバッチ実行を行います。
	 */
	public int[] executeBatch() throws DuplicatedException, SQLException;

	/**
	 * このオブジェクトが保持する PreparedStatement を返します。
	 * @return PreparedStatement オブジェクト
	 * @exception SQLException データベースアクセスエラーが発生した時
	 */
	public PreparedStatement getPreparedStatement() throws SQLException;

	/**
	 * 一度に処理するレコード数を設定します。
	 */
	public void setBatchSize(int batchSize);

	/**
	 * 一度に処理するレコード数を返します。
	 */
	public int getBatchSize();
}
