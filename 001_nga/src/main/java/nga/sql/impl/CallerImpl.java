/*
 * Runs stored-procedure calls through UpdaterImpl's execution path. The prepareStatement override
 * makes each statement a CallableStatement, and the executeUpdate override, after the inherited
 * update, passes that statement and the same parameter object to getResult for OUT parameters.
 * Both call methods just delegate to execute.
 */
package nga.sql.impl;

import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import nga.sql.Caller;
import nga.sql.DuplicatedException;

public class CallerImpl extends UpdaterImpl implements Caller {

    public CallerImpl(Connection con, String sql) {
        super(con, sql);
    }

    /**
     * {@code CallableStatement} object is created.
     * @param con 
     * @param sql 
     * @return 
     */
    @Override
    protected PreparedStatement prepareStatement(Connection con, String sql)
    throws SQLException {

        return con.prepareCall(sql);
    }

    @Override
    protected int executeUpdate(PreparedStatement ps, Object params)
    throws SQLException, IllegalAccessException, InvocationTargetException {

        // The update must run first, because with JDBC the OUT values can only be read after the
        // statement has executed.
        int rc = super.executeUpdate(ps, params);

        // Handles OUT parameter
        getResult((CallableStatement) ps, params);

        return rc;
    }

    public int call()
    throws DuplicatedException, SQLException {

        return execute();
    }

    public int call(final Object params)
    throws DuplicatedException, SQLException {

        return execute(params);
    }

    /**
     * Returns the underlying {@code CallableStatement}.
     * @return 
     * @throws java.sql.SQLException 
     */
    public CallableStatement getCallableStatement()
    throws SQLException {

        // This cast relies on prepareStatement above creating the statement with prepareCall.
        return (CallableStatement) getPreparedStatement();
    }

}
