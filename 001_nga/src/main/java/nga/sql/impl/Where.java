/*
 * Holds the parameter objects of a SELECT, binds them to a prepared statement and logs the SQL
 * with them. When the template derived from the parameters is a class other than an array, its
 * getters are kept. checkAdd uses them to refuse an added fragment whose @name@ references read
 * null or an empty string from the first parameter. Without such a template, every fragment is
 * accepted.
 */
package nga.sql.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.StringTokenizer;

import nga.util.MethodOperator;

class Where extends SQLImplBase {

	private static final String FIELD_SEPARATOR = "@%";

	private Object[] parameters;
	private Class template;
	private Map<String, Method> getterMethods = null;

	Where(Connection con, String sql, Object[] params) {
		super(con, sql);
		this.parameters = params;

		template = getTemplate(params);
		if (template != null && !template.isArray()) {
			getterMethods = MethodOperator.getGetterMethods(template);
		}
	}

	@Override
	protected String getParsedSQL() {
		// Sets up the parameter list from the template before the base parses the SQL.
		initParameterList(template);
		return super.getParsedSQL();
	}

	void setParameter(PreparedStatement ps) throws IllegalAccessException,
			InvocationTargetException, SQLException {
		setParameter(ps, parameters);
	}

	void setParameter(Object[] parameterObject) {
		parameters = parameterObject;
	}

	void printSQL(String sql) {
		printSQL(sql, parameters);
	}

	@Override
	protected boolean checkAdd(String s) {

		// テンプレートがない場合や配列の場合は常にtrue
		if (getterMethods == null) {
			return true;
		}

		// '@' and '%' each act as a delimiter, not as a pair. Tokens are read as text, field name
		// pairs: "NAME = @name@" gives "NAME = " and then "name". Text with no field after it has
		// nothing to check.
		StringTokenizer st = new StringTokenizer(s, FIELD_SEPARATOR);
		while (st.hasMoreTokens()) {

			// 区切り文字の前のトークンを読み飛ばし、次のトークンをフィールド名とする
			st.nextToken();
			if (!st.hasMoreTokens()) {
				break;
			}
			String fieldName = st.nextToken();

			try {
				// An unknown field name or a failing getter is ignored, so that field does not
				// refuse the fragment.
				Object value = MethodOperator.get(getterMethods.get(fieldName),
						parameters[0]);

				// Only null or an empty string refuses the fragment; values such as 0 or false
				// keep it.
				if (value == null) {
					return false;
				} else if (value instanceof String) {
					if (((String) value).length() == 0) {
						return false;
					}
				}

			} catch (Exception ignore) {
			}
		}
		return true;
	}
}
