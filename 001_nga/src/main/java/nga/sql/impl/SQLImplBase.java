/*
 * Builds SQL text piece by piece and turns it into a JDBC statement whose parameters come from a
 * bean or an array. Placeholders written as @name@ are replaced by '?' in getParsedSQL, while
 * createParameterList reads the same tokens to pair each '?' with a getter, an array index, or,
 * for OUT and INOUT parameters, a setter of the template class. Callers add fragments through
 * handleAnd, handleOr and handleAdd, call initParameterList with the template class, then call
 * setParameter to bind values and, for callable statements, getResult to copy OUT values back. One
 * PreparedStatement is cached and reused until close, which also drops the template and parameter
 * list.
 */
package nga.sql.impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import nga.util.ConfigurationException;
import nga.util.Log;
import nga.util.MethodOperator;
import nga.util.Resource;

class SQLImplBase {
    private static final String FIELD_SEPARATOR = "@";
    /**
     * A placeholder starting with '!' is only an output and gets no input value; one starting with
     * '#' is read through a getter and also written back through a setter.
     */
    private static final char OUT = '!';
    private static final char INOUT = '#';

    /**
     * One entry per placeholder, in the order the placeholders appear, so list position i matches
     * JDBC parameter i + 1.
     */
    private class Parameter {
        private boolean prefix;
        private boolean suffix;
        /**
         * Position in the parameter array, used when the template has no getter for the name; -1
         * means the value comes from getterMethod.
         */
        private int index = -1;
        private Method getterMethod;
        private Method setterMethod;

        /**
         * False only for OUT placeholders, which have neither a getter nor an index and so are
         * never bound as inputs.
         */
        private boolean isGettable() {
            return getterMethod != null || index > -1;
        }
    }
    /**
     * Offsets into sql of the last FROM and WHERE that append has seen, or -1 when there is none;
     * addWhere compares them to tell whether a WHERE clause is already open after the last FROM.
     */
    private int fromIndex = -1;
    private int whereIndex = -1;
    /**
     * Cache for getParsedSQL, reset by handleAdd0 whenever the text grows.
     */
    private String parsedSQL;
    /**
     * Class the parameter list was built from; initParameterList rebuilds the list only when this
     * changes.
     */
    private Class template;
    private List<Parameter> parameterList;
    private StringBuilder sql;
    protected Connection connection;
    private Log log;
    /**
     * The single statement handed out by prepareStatement and closed by close.
     */
    private PreparedStatement statement;

    public SQLImplBase(Connection con, String sql) {
        if (con == null) {
            throw new IllegalArgumentException(message("m_connection_is_null"));
        }
        this.sql = new StringBuilder();
        // Goes through append so that a FROM or WHERE in the starting text is recorded for later
        // addWhere calls.
        append(sql);
        connection = con;
        setLog(Log.getInstance());
    }

    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * Falls back to the shared instance when setLog was given null.
     */
    protected Log getLog() {
        if (log == null) {
            log = Log.getInstance();
        }
        return log;
    }

    /**
     * The bundle name follows the runtime class's package, so a subclass in another package reads
     * its own SQLImplMessage resources.
     */
    protected String message(String key, Object... args) {
        return Resource.getMessage(getClass().getPackage().getName() + ".SQLImplMessage",
                key, args);
    }

    /**
     * Builds the parameter list from the @...@ placeholders in the SQL.
     * A leading '%' or trailing '%' marks a LIKE wildcard, '!' an OUT and '#' an INOUT parameter.
     */
    private List<Parameter> createParameterList(Class template) {
        if (template == null) {
            return Collections.emptyList();
        }
        // Setters are loaded lazily, only once an OUT or INOUT placeholder is found.
        Map<String, Method> setterMethods = null;
        Map<String, Method> getterMethods = null;
        // Array templates have no getters, so their placeholders must be numeric indices.
        if (!template.isArray()) {
            getterMethods = MethodOperator.getGetterMethods(template);
        }
        ArrayList<Parameter> list = new ArrayList<Parameter>(
                getterMethods != null ? getterMethods.size() : 10);
        // Tokenizes an upper-case copy, so names are looked up in upper case; '@' is unchanged, so
        // the tokens line up with those in getParsedSQL. Example: 'NAME LIKE @%name%@ AND ID =
        // @#id@' yields the names '%NAME%' and '#ID'.
        StringTokenizer st = new StringTokenizer(new String(sql).toUpperCase(), FIELD_SEPARATOR);
        while (st.hasMoreTokens()) {
            // Discards the SQL text before the next placeholder; if no token follows it, that text
            // was the tail and the loop ends.
            st.nextToken();
            if (!st.hasMoreTokens()) {
                break;
            }
            Parameter p = new Parameter();
            String fieldName = st.nextToken();
            if (fieldName.length() == 0) {
                throw new ConfigurationException(message("m_invalid_parameter_1"));
            }
            // The first character may be a single marker: '%' sets a leading wildcard, '!' or '#'
            // make the placeholder an output, and the marker is then removed from the name.
            char c = fieldName.charAt(0);
            if (c == '%'
                    || c == OUT || c == INOUT) {
                if (fieldName.length() == 1) {
                    throw new ConfigurationException(
                            message("m_invalid_parameter_2", Character.toString(c)));
                }
                fieldName = fieldName.substring(1);
                if (c == '%') {
                    p.prefix = true;
                } else {
                    if (setterMethods == null) {
                        setterMethods = MethodOperator.getSetterMethods(template);
                    }
                }
            }
            // A trailing '%' works with any kind of placeholder, so '#id%' is INOUT with a
            // trailing wildcard.
            if (fieldName.charAt(fieldName.length() - 1) == '%') {
                p.suffix = true;
                fieldName = fieldName.substring(0, fieldName.length() - 1);
            }
            // OUT and INOUT both look up a setter to receive the result; when none is found,
            // setterMethod stays null and the placeholder is not registered as an output.
            if ((c == OUT || c == INOUT) && setterMethods != null) {
                p.setterMethod = setterMethods.get(fieldName);
            }
            // OUT placeholders skip the getter and index lookup, which is why they are not
            // gettable; every other placeholder must resolve to a getter or a number, or
            // parseFieldName throws.
            if (c != OUT) {
                if (getterMethods != null) {
                    p.getterMethod = getterMethods.get(fieldName);
                }
                parseFieldName(p, fieldName);
            }
            list.add(p);
        }
        return list;
    }

    /**
     * Without a getter, the field name must be an index into the parameter array.
     */
    private void parseFieldName(Parameter p, String fieldName) {
        // Example: with an array template, '@1@' gives index 1, while '@name@' throws
        // ConfigurationException naming the template and field.
        if (p.getterMethod != null) {
            return;
        }
        try {
            p.index = Integer.parseInt(fieldName);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(
                    message("m_no_getter_method", template.getName(), fieldName));
        }
    }

    /**
     * Chooses the setter by the declared type, not by the value's class, so the value must be an
     * instance of the matching wrapper; any type not listed falls through to setObject.
     */
    private void setParameter(PreparedStatement stmt, int index,
            Class type, Object value) throws SQLException {
        // A null value becomes setNull with the SQL type that SQLTypes maps from the declared
        // type, or from String when there is no type.
        if (value == null) {
            if (type != null) {
                stmt.setNull(index, SQLTypes.getSQLType(type));
            } else {
                stmt.setNull(index, SQLTypes.getSQLType(String.class));
            }
        } else if (type.equals(String.class)) {
            stmt.setString(index, (String) value);
        } else if (type.equals(int.class)
                || type.equals(Integer.class)) {
            stmt.setInt(index, ((Integer) value).intValue());
        } else if (type.equals(BigDecimal.class)) {
            stmt.setBigDecimal(index, (BigDecimal) value);
        } else if (type.equals(Timestamp.class)) {
            stmt.setTimestamp(index, (Timestamp) value);
        } else if (type.equals(Date.class)) {
            stmt.setDate(index, (Date) value);
        } else if (type.equals(Time.class)) {
            stmt.setTime(index, (Time) value);
        } else if (type.equals(boolean.class)
                || type.equals(Boolean.class)) {
            stmt.setBoolean(index, ((Boolean) value).booleanValue());
        } else if (type.equals(char.class)
                || type.equals(Character.class)) {
            // A char is sent as a one-character string.
            stmt.setString(index, String.valueOf(((Character) value).charValue()));
        } else if (type.equals(long.class)
                || type.equals(Long.class)) {
            stmt.setLong(index, ((Long) value).longValue());
        } else if (type.equals(short.class)
                || type.equals(Short.class)) {
            stmt.setShort(index, ((Short) value).shortValue());
        } else if (type.equals(float.class)
                || type.equals(Float.class)) {
            stmt.setFloat(index, ((Float) value).floatValue());
        } else if (type.equals(double.class)
                || type.equals(Double.class)) {
            stmt.setDouble(index, ((Double) value).doubleValue());
        } else if (type.equals(byte.class)
                || type.equals(Byte.class)) {
            stmt.setByte(index, ((Byte) value).byteValue());
        } else {
            stmt.setObject(index, value);
        }
    }


     /**
      * Returns the last non-whitespace character, or char 0 for empty or blank text; handleAdd0
      * uses it to spot an open parenthesis.
      */
     private char getLastChar(StringBuilder sql) {
        for (int i = sql.length() - 1; i >= 0; i--) {
            char c = sql.charAt(i);
            if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return '\0'; // return char(0)
    }

    /**
     * Appends to the SQL, remembering where the last FROM and WHERE are.
     */
    private void append(String str) {
        // Searches an upper-case copy so 'from' and 'where' in any case count. The offsets are
        // shifted by the current length because they index the whole buffer. Example: sql holds 20
        // chars and str is ' WHERE A=1', so whereIndex = 20 + 1 = 21.
        String s = str.toUpperCase();
        int fi = s.lastIndexOf("FROM");
        if (fi != -1) {
            fromIndex = sql.length() + fi;
        }
        // The fragment's last WHERE, such as one after its FROM or the "WHERE" added by addWhere.
        int wi = s.lastIndexOf("WHERE");
        if (wi != -1) {
            whereIndex = sql.length() + wi;
        }
        sql.append(str);
    }

    /**
     * Returns false when a WHERE already lies at or after the last FROM, leaving the caller to
     * join with AND or OR; otherwise it opens the clause. Example: 'SELECT * FROM T' plus 'A=1'
     * gives 'SELECT * FROM T WHERE A=1', and a second call then returns false.
     */
    protected boolean addWhere(String s) {
        if (whereIndex != -1 && whereIndex >= fromIndex) {
            return false;
        }
        String t = s.trim();
        // A fragment shorter than five characters cannot start with WHERE, so it always gets one
        // added.
        if (t.length() < 5
                || !t.substring(0, 5).equalsIgnoreCase("WHERE")) {
            handleAdd0("WHERE", null);
        }
        handleAdd0(s, null);
        return true;
    }

    /**
     * Returns the buffer field itself, so edits made through it bypass the FROM and WHERE tracking
     * and the parsed SQL cache.
     */
    protected StringBuilder getUserSQL() {
        return sql;
    }

    /**
     * A null template yields an empty list and leaves isInitializedParameterList false.
     */
    protected void initParameterList(Class template) {
        if (this.template == null
                || !this.template.equals(template)) {
            this.template = template;
            parameterList = createParameterList(template);
        }
    }

    /**
     * True once initParameterList has run with a non-null template, until close clears it.
     */
    protected boolean isInitializedParameterList() {
        return template != null;
    }

    protected void close() {
        // Clearing the template makes the next initParameterList rebuild the parameter list.
        template = null;
        parameterList = null;
        try {
            if (statement != null) {
                statement.close();
                statement = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the SQL with each @...@ placeholder replaced by '?'.
     */
    protected String getParsedSQL() {
        // Each text token is kept and the name token after it is replaced by '?'. Example: 'ID =
        // @id@ AND X = 1' becomes 'ID = ? AND X = 1'.
        if (parsedSQL == null) {
            String sqlText = new String(sql);
            StringBuilder sb = new StringBuilder(sqlText.length());
            StringTokenizer st = new StringTokenizer(sqlText,FIELD_SEPARATOR);
            while (st.hasMoreTokens()) {
                sb.append(st.nextToken());
                if (st.hasMoreTokens()) {
                    sb.append('?');
                    st.nextToken();
                }
            }
            parsedSQL = new String(sb);
        }
        return parsedSQL;
    }

    protected void debug(String message) {
        if (isDebugMode()) {
            getLog().debug(message);
        }
    }

    /**
     * Once a statement exists, it is returned with its parameters cleared and the sql argument is
     * ignored; only close drops it.
     */
    protected PreparedStatement prepareStatement(String sql) throws SQLException {
        if (statement != null) {
            statement.clearParameters();
            return statement;
        }
        statement =  prepareStatement(connection, sql);
        return statement;
    }

    /**
     * Hook for creating the statement; OUT and INOUT placeholders need it to return a
     * CallableStatement, because setParameter casts to one.
     */
    protected PreparedStatement prepareStatement(Connection con, String sql) throws SQLException {
        return con.prepareStatement(sql);
    }

    /**
     * Returns the wall-clock start time in milliseconds for end to subtract.
     */
    protected long start() {
        if (isDebugMode()) {
            debug("**** START SQL EXEC: ");
        }
        return System.currentTimeMillis();
    }

    protected void end(long startTime) {
        if (isDebugMode()) {
            debug("**** ENDED SQL EXEC: "
                    + (System.currentTimeMillis() - startTime) + "(ms)");
        }
    }

    /**
     * Walks the parameter list in order, using i + 1 as the 1-based JDBC index. A placeholder with
     * a setter is registered as an output first, then one with a getter or index is bound as an
     * input, so INOUT does both at the same position.
     */
    protected void setParameter(PreparedStatement ps, Object parameters) throws IllegalAccessException,
    InvocationTargetException, SQLException {
        for (int i = 0; i < parameterList.size(); i++) {
            Parameter p = parameterList.get(i);
            if (p.setterMethod != null) {
                Class type = p.setterMethod.getParameterTypes()[0];
                registerOutParameter((CallableStatement) ps, i + 1, type);
            }
            if (p.isGettable()) {
                Object o = getObject(p, parameters);
                Class type = null;
                if (p.getterMethod != null) {
                    type = p.getterMethod.getReturnType();
                } else {
                    // With only an index, the declared type is the value's own class, and a null
                    // value falls back to Object for setNull.
                    type = o != null ? o.getClass() : Object.class;
                }
                // Wildcards turn the value into a String, bound as one whatever the getter's type.
                // A null value becomes the text "null" between them.
                if (p.prefix && p.suffix) {
                    // Example: the value 'abc' with both markers is bound as '%abc%'.
                    o = "%" + o + "%";
                } else if (p.prefix) {
                    o = "%" + o;
                } else if (p.suffix) {
                    o = o + "%";
                }
                if (p.prefix || p.suffix) {
                    type = String.class;
                }
                setParameter(ps, i + 1, type, o);
            }
        }
    }

    /**
     * Copies the OUT and INOUT parameter values into the given object.
     */
    protected void getResult(CallableStatement ps, Object params)
            throws IllegalAccessException, InvocationTargetException, SQLException {
        // Reads every placeholder that has a setter, OUT and INOUT alike, at the same index used
        // when registering it. Each setter is called on params as given, without the array
        // unwrapping that getObject does.
        for (int i = 0; i < parameterList.size(); i++) {
            Parameter p = parameterList.get(i);
            if (p.setterMethod != null) {
                Object o = getResult(ps, p.setterMethod.getParameterTypes()[0], i + 1);
                MethodOperator.set(p.setterMethod, params, o);
            }
        }
    }

    /**
     * Reads by the setter's parameter type: primitives take the JDBC value for SQL NULL, which is
     * 0 or false, while wrappers check wasNull and give null.
     */
    private Object getResult(CallableStatement cs, Class type, int index)
            throws SQLException {
        if (type.equals(String.class)) {
            return cs.getString(index);
        } else if (type.equals(int.class)) {
            // It is not nullable, 0.
            return new Integer(cs.getInt(index));
        } else if (type.equals(BigDecimal.class)) {
            // It is nullable.
            return cs.getBigDecimal(index);
        } else if (type.equals(Timestamp.class)) {
            // It is nullable.
            return cs.getTimestamp(index);
        } else if (type.equals(Date.class)) {
            // It is nullable.
            return cs.getDate(index);
        } else if (type.equals(Time.class)) {
            // It is nullable.
            return cs.getTime(index);
        } else if (type.equals(boolean.class)) {
            // It is not nullable, false.
            return new Boolean(cs.getBoolean(index));
        } else if (type.equals(char.class)) {
            // It is not nullable, char(0).
            String s = cs.getString(index);
            // SQL NULL and an empty string both give char 0; otherwise only the first character is
            // kept.
            if (cs.wasNull()) {
                return new Character('\0');
            }
            if (s != null && s.length() > 0) {
                return new Character(s.charAt(0));
            }
            return new Character('\0');
        } else if (type.equals(long.class)) {
            // It is not nullable, 0.
            return new Long(cs.getLong(index));
        } else if (type.equals(short.class)) {
            // It is not nullable, 0.
            return new Short(cs.getShort(index));
        } else if (type.equals(float.class)) {
            // It is not nullable, 0.
            return new Float(cs.getFloat(index));
        } else if (type.equals(double.class)) {
            // It is not nullable, 0.
            return new Double(cs.getDouble(index));
        } else if (type.equals(byte.class)) {
            // It is not nullable, 0.
            return new Byte(cs.getByte(index));
            // wrapper
        } else if (type.equals(Integer.class)) {
            // wasNull must follow the read directly, because getInt returns 0 for both a stored 0
            // and NULL.
            int i = cs.getInt(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Integer(i);
        } else if (type.equals(Boolean.class)) {
            boolean b = cs.getBoolean(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Boolean(b);
        } else if (type.equals(Long.class)) {
            long l = cs.getLong(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Long(l);
        } else if (type.equals(Short.class)) {
            short s = cs.getShort(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Short(s);
        } else if (type.equals(Float.class)) {
            float f = cs.getFloat(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Float(f);
        } else if (type.equals(Double.class)) {
            double d = cs.getDouble(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Double(d);
        } else if (type.equals(Byte.class)) {
            byte b = cs.getByte(index);
            if (cs.wasNull()) {
                return null;
            }
            return new Byte(b);
        } else if (type.equals(Character.class)) {
            String s = cs.getString(index);
            if (cs.wasNull()) {
                return null;
            }
            // An empty string gives null; longer text keeps only its first character.
            if (s.length() > 0) {
                return new Character(s.charAt(0));
            }
            return null;
        } else {
            // nullable object type(return null).
            return cs.getObject(index);
        }
    }

    private void registerOutParameter(CallableStatement ps, int i, Class type)
            throws SQLException {
        // The SQL type comes from SQLTypes, based on the setter's parameter class.
        ps.registerOutParameter(i, SQLTypes.getSQLType(type));
    }

    private Object getObject(Parameter p, Object parameters) throws IllegalAccessException,
            InvocationTargetException {
        // An index reads straight from the parameter array; otherwise a one-element array is
        // unwrapped to its first element, the bean, before the getter is called.
        if (p.index > -1) {
            return Array.get(parameters, p.index);
        }
        if (parameters != null && parameters.getClass().isArray()) {
            parameters = Array.get(parameters, 0);
        }

        return MethodOperator.get(p.getterMethod, parameters);
    }

    /**
     * Logs the SQL with the parameter values filled in, in debug mode only.
     */
    protected void printSQL(String sql, Object params) {
        if (!isDebugMode()) {
            return;
        }
        // Any exception while formatting, such as a getter throwing, is discarded and nothing is
        // logged.
        try {
            StringBuilder sb = new StringBuilder(sql.length() + 100);
            if (params == null) {
                sb.append(sql);
            } else {
                // Inserts the value of the i-th placeholder after the i-th text piece, quoted and
                // with its wildcards, while OUT placeholders stay '?'. Example: 'A = ? AND B = ?'
                // with values 1 and 'x' logs "A = '1' AND B = 'x';".
                StringTokenizer st = new StringTokenizer(sql, "?");
                int i = 0;
                while (st.hasMoreTokens()) {
                    sb.append(st.nextToken());
                    if (parameterList != null && i < parameterList.size()) {
                        Parameter p = parameterList.get(i);
                        if (!p.isGettable()) {
                            sb.append("?");
                        } else {
                            sb.append('\'');
                            if (p.prefix) {
                                sb.append("%");
                            }
                            sb.append(getObject(p, params));
                            if (p.suffix) {
                                sb.append("%");
                            }
                            sb.append('\'');
                        }
                    }
                    i++;
                }
            }
            sb.append(';');
            debug(new String(sb));
        } catch (Exception e) {
        }
    }

    protected boolean isEmpty() {
        return sql.length() == 0;
    }

    /**
     * Joins s with AND, or opens the WHERE clause if none follows the last FROM; when checkAdd
     * rejects s, ifEmpty is added the same way, or nothing if it is null.
     */
    protected void handleAnd(String s, String ifEmpty) {
        s = getAddString(s, true, ifEmpty);
        if (s == null) {
            return;
        }
        if (addWhere(s)) {
            return;
        }
        handleAdd0(s, "AND");
    }

    /**
     * Same as handleAnd, but joins with OR.
     */
    protected void handleOr(String s, String ifEmpty) {
        s = getAddString(s, true, ifEmpty);
        if (s == null) {
            return;
        }
        if (addWhere(s)) {
            return;
        }
        handleAdd0(s, "OR");
    }

    /**
     * Adds s with an optional delimiter and no WHERE handling; checkAdd is consulted only when a
     * delimiter is given, so a null delimiter always adds s.
     */
    protected void handleAdd(String s, String delimiter, String ifEmpty) {
        s = getAddString(s, delimiter != null, ifEmpty);
        if (s == null) {
            return;
        }
        handleAdd0(s, delimiter);
    }

    /**
     * Returns s, the ifEmpty substitute, or null, which means add nothing.
     */
    private String getAddString(String s, boolean hasDelimiter, String ifEmpty) {
        if (hasDelimiter && !checkAdd(s)) {
            if (ifEmpty == null) {
                return null;
            } else {
                return ifEmpty;
            }
        }
        return s;
    }

    private void handleAdd0(String s, String delimiter) {
        // Clears the parsed SQL cache so the new text is seen. The delimiter is left out right
        // after '(' so a group can start without a leading AND. Example: 'WHERE (' plus 'A=1' with
        // AND gives 'WHERE ( A=1'.
        parsedSQL = null;
        sql.append(' ');
        if (delimiter != null
                && delimiter.length() > 0
                && getLastChar(sql) != '(') {
            sql.append(delimiter);
            sql.append(' ');
        }
        append(s);
    }

    /**
     * Hook deciding whether a fragment with a delimiter is added; this base version accepts every
     * fragment.
     */
    protected boolean checkAdd(String s) {
        return true;
    }

    protected boolean isDebugMode() {
        return getLog().isDebugEnabled();
    }

    @Override
    public String toString() {
        return new String(sql);
    }

    @Override
    public void finalize() throws Throwable {
        // Runs close when the collector finalizes the object, releasing a statement that was left
        // open.
        close();
        super.finalize();
    }

    protected Class getTemplate(Object[] params) {
        if (params == null) {
            return null;
        }
        if (params.length == 1) {
            return Array.get(params, 0).getClass();
        }
        //params has multiple columns:
        return params.getClass();
    }

    public PreparedStatement getPreparedStatement() throws SQLException {
        // Prepares from the parsed SQL on first use; later calls return the cached statement.
        if (statement == null) {
            prepareStatement(getParsedSQL());
        }
        return statement;
    }
}
