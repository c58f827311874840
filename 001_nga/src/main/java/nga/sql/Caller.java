package nga.sql;

import java.sql.CallableStatement;
import java.sql.SQLException;

import nga.util.Log;

/**
 * ストアドプロシージャを呼び出すインタフェースです。
 */
public interface Caller {

	/**
	 * ORM の処理に記録するログを登録します。
	 * @param log Log オブジェクト
	 */
	public void setLog(Log log);

	/**
	 * ストアドプロシージャを呼び出します。
	 * @return 実行結果の整数値
	 * @throws DuplicatedException 一意制約に違反した場合
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int call() throws DuplicatedException, SQLException;

	/**
	 * ストアドプロシージャを呼び出します。
	 * @param object use 属性に指定せずに呼び出す属性の値を格納します。
	 * @return 実行結果の整数値
	 * @throws DuplicatedException 一意制約に違反した場合
	 * @throws SQLException SQL 処理に異常が発生した場合
	 */
	public int call(Object object) throws DuplicatedException, SQLException;

	/**
	 * このオブジェクトが保持する CallableStatement を返します。
	 * @return CallableStatement オブジェクト
	 * @exception SQLException データベースアクセスエラーが発生した時
	 */
	public CallableStatement getCallableStatement() throws SQLException;

}
