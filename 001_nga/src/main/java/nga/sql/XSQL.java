package nga.sql;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nga.util.ConfigurationException;
import nga.util.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * <p>You can execute SQL described in a XML by using {@code XSQL}</p>
 * 
 * 
 * <p>SQL definition</p>
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="UTF-8" ?>
 * <sqldef>
 *   <sql id="findEmployee" class="nga.sql.test.Employee">
 *     <add>select employee_id, emp_name from employee</add>
 *     <and if-empty="ignore">where employee_id = #param.employeeId#</and>
 *     <and if-empty="ignore">emp_name like #param.employeeName#%</and>
 *     <include id="demotion"/>
 *     <add connector="or">employee_id = 0</add>
 *   </sql>
 *   <sql id="demotion">
 *     <or if-empty="ignore">emp_name like '%'</or>
 *   </sql>
 * </sqldef>
 * }
 * </pre>
 * 
 * <p>Java code</p>
 * <pre>
 * {@code
 * // Select employees
 * // Whose employee id is equal to 10.
 * // And
 * // Whose name starts with A
 * Employee param = new Employee();
 * param.setEmployeeId(10);
 * param.setEmployeeName("A");
 * List<Employee> list
 * = XSQL.<Employee>createSelecter("employee.xml#findEmployee", param).find();
 * }
 * </pre>
 * 
 * 
 */
public class XSQL {

    /**
     * Created once when the class loads. The definition cache and the default settings below are
     * shared by every caller of these static methods.
     */
    private static XSQL instance = new XSQL();

    private DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

    // Key:filepath#id Value:SQLDefnition
    private Map<String, SQLDefinition> sqlMap = new HashMap<String, SQLDefinition>();

    // It's passed to Selecter
    private int queryTimeout = -1;

    // It's passed to Selecter
    private int maxRows = Integer.MAX_VALUE;

    // It's passed to Updater
    private int batchSize = 100;

    /**
     * TEXT is 0, the default int value. A fragment whose element name is not add, and, or or
     * include therefore keeps type TEXT, and its text is used as plain SQL.
     */
    private static final int TEXT = 0;
    private static final int ADD = 1;
    private static final int AND = 2;
    private static final int OR = 3;
    private static final int INCLUDE = 4;

    private XSQL() {
    }

    private static XSQL getInstance() {
        return instance;
    }

    public static <R> Selecter<R> createSelecter(final Connection connection,
                                                 final String xsqlId) {

        return createSelecter(connection, xsqlId, null);
    }

    /**
     * getSQL must run before updateSelecter. It builds the fixed prefix and records where the
     * conditional fragments begin, and updateSelecter starts from that position.
     */
    public static <R> Selecter<R> createSelecter(final Connection connection,
                                                 final String xsqlId,
                                                 final Object parameterObject) {

        try {
            SQLDefinition def = getInstance().getSQLDefinition(xsqlId, null);

            // Generates Selecter and set default properties
            Selecter<R> selecter = SQL.createSelecter(connection, def.getResultClass(), def.getSQL(),
                                                      parameterObject);
            // The defaults are read now, so later changes to them do not affect this Selecter.
            selecter.setMaxRows(getDefaultMaxRows());
            selecter.setQueryTimeout(getDefaultQueryTimeout());

            // It also update Selecter object like adding conditions
            def.updateSelecter(selecter);

            return selecter;

        } catch (ConfigurationException e) {
            // Rethrown as is so it is not wrapped twice. Any other exception, such as a parse, I/O
            // or class-not-found error, is wrapped below.
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Only the fixed prefix from getSQL is used. No updateSelecter step exists here, so add, and
     * and or fragments of the definition are never applied to an Updater.
     */
    public static Updater createUpdater(final Connection connection,
                                        final String xsqlId) {

        try {
            SQLDefinition def = getInstance().getSQLDefinition(xsqlId, null);

            // Generates Updater and set default properties
            Updater updater = SQL.createUpdater(connection, def.getSQL());
            updater.setBatchSize(getDefaultBatchSize());

            return updater;

        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Like createUpdater, this uses only the fixed prefix of the definition.
     */
    public static Caller createCaller(final Connection connection,
                                      final String xsqlId) {

        try {
            SQLDefinition def = getInstance().getSQLDefinition(xsqlId, null);

            // Generates Caller
            return SQL.createCaller(connection, def.getSQL());

        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    public static <R> Selecter<R> createSelecter(final String xsqlId) {

        return createSelecter(RDB.getConnection(), xsqlId);
    }

    public static <R> Selecter<R> createSelecter(final String xsqlId,
                                                 final Object parameterObject) {

        return createSelecter(RDB.getConnection(), xsqlId, parameterObject);
    }

    public static Updater createUpdater(final String xsqlId) {

        return createUpdater(RDB.getConnection(), xsqlId);
    }

    public static Caller createCaller(final String xsqlId) {

        return createCaller(RDB.getConnection(), xsqlId);
    }

    public static <R> List<R> find(final String xsqlId) throws SQLException {
        return XSQL.<R>createSelecter(xsqlId).find();
    }

    public static <R> List<R> find(final String xsqlId,
                                   final Object parameterObject) throws SQLException {

        return XSQL.<R>createSelecter(xsqlId, parameterObject).find();
    }

    public static <R> List<R> find(final String xsqlId,
                                   final List<R> listResult) throws SQLException {

        return XSQL.<R>createSelecter(xsqlId).find(listResult);
    }

    public static <R> List<R> find(final String xsqlId,
                                   final Object parameterObject,
                                   final List<R> listResult) throws SQLException {

        return XSQL.<R>createSelecter(xsqlId, parameterObject).find(listResult);
    }

    public static <R> R find(final String xsqlId,
                             final Object parameterObject,
                             final R result) throws SQLException {

        return XSQL.<R>createSelecter(xsqlId, parameterObject).find(result);
    }

    public static int execute(String xsqlId)
    throws DuplicatedException, SQLException {

        return createUpdater(xsqlId).execute();
    }

    public static int execute(String xsqlId,
                              Object parameterObject)
    throws DuplicatedException, SQLException {

        return createUpdater(xsqlId).execute(parameterObject);
    }

    public static int[] execute(String xsqlId,
                                List parameterObjectList)
    throws DuplicatedException, SQLException {

        return createUpdater(xsqlId).execute(parameterObjectList);
    }

    public static int call(String xsqlId)
    throws DuplicatedException, SQLException {

        return createCaller(xsqlId).call();
    }

    public static int call(String xsqlId,
                           Object parameterObject)
    throws DuplicatedException, SQLException {

        return createCaller(xsqlId).call(parameterObject);
    }

    public static int getDefaultQueryTimeout() {

        return getInstance().queryTimeout;
    }

    /**
     * Applies only to Selecters created after this call.
     */
    public static void setDefaultQueryTimeout(final int queryTimeout) {

        getInstance().queryTimeout = queryTimeout;
    }

    public static int getDefaultMaxRows() {

        return getInstance().maxRows;
    }

    public static void setDefaultMaxRows(final int maxRows) {

        getInstance().maxRows = maxRows;
    }

    public static int getDefaultBatchSize() {

        return getInstance().batchSize;
    }

    /**
     * Applies only to Updaters created after this call.
     */
    public static void setDefaultBatchSize(final int size) {

        getInstance().batchSize = size;
    }


    // SQL definition file path#xsql ID
    // Synchronized, since every caller shares the cache and the parser factory.
    private synchronized SQLDefinition getSQLDefinition(final String id,
                                           String path)
    throws SAXException,
    IOException,
    ParserConfigurationException {

        // Cache keys have the form "path#id", e.g. "employee.xml#findEmployee". A hit skips
        // parsing entirely.
        SQLDefinition sql = sqlMap.get(id);

        // If sql definition hasn't been loaded, try to load sql definition
        if (sql == null) {
            // An index of 0 or less means there is no '#' or it is the first character. Both cases
            // are treated as a bare id, which resolves only against the path of the including
            // definition.
            int index = id.indexOf('#');

            // Doesn't specify path information
            if (index <= 0) {
                // It cannot find any definitions
                if (path == null) {
                    throw new ConfigurationException(message("invalid_id"));
                }

                // Sets path information to id
                sql = sqlMap.get(path + "#" + id);
                // The included definition is already cached under the including file's path.
                if (sql != null) {
                    return sql;
                }

            } else {
                // Gets path information
                path = id.substring(0, index);
            }

            // Load sql definition if it hasn't been loaded yet
            load(path);

            // query definition object
            sql = sqlMap.get(id);
            if (sql == null) {
                throw new ConfigurationException(message("no_such_sqldef", id));
            }
        }

        return sql;
    }

    /**
     * Looks the file up through the class loader. Each sql element at any depth is stored under
     * "path#id". If a file repeats an id, the later element replaces the earlier one, and loading
     * the same file again replaces its entries.
     */
    private void load(String path)
    throws SAXException,
    IOException,
    ParserConfigurationException {

        // Disables external entities and external DTD loading
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        Document doc = builderFactory.newDocumentBuilder().
        parse(new BufferedInputStream(getClassLoader().getResourceAsStream(path)));

        // sql elements
        NodeList list = doc.getElementsByTagName("sql");

        // Iterate sql elements
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            // attributes of sql element
            NamedNodeMap attr = node.getAttributes();

            // Configuration error if id doesn't exist
            Node idNode = attr.getNamedItem("id");
            // Without an id the definition could not be keyed, so the whole file is rejected.
            if (idNode == null) {
                throw new ConfigurationException(message("invalid_sql_tag"));
            }

            sqlMap.put(path + "#" + idNode.getNodeValue(), new SQLDefinition(node, attr, path));
        }
    }

    private ClassLoader getClassLoader() {
        return XSQL.class.getClassLoader();
    }

    private class SQLDefinition {

        private String className;

        private Class cls ;

        // SQL definition fragment for SELECT, INSERT, UPDATE, and DELETE
        // E.g.
        //   <sql id="findEmployee" class="nga.sql.test.Employee">
        //     <add>select employee_id, emp_name from employee</add>
        //     <and if-empty="ignore">where employee_id = #param.employeeId#</and>
        //     <add>and emp_name like #param.employeeName#%</add>
        //   </sql>
        private List<SQLFragment> fragments;

        private String sql;

        // SQLFragment index
        private int index;

        // SQL definition file path
        private String path;


        /**
         * Every child node is kept in document order, including whitespace-only text between
         * elements.
         */
        SQLDefinition(final Node node,
                      final NamedNodeMap attr,
                      final String path) {

            fragments = new ArrayList<SQLFragment>();
            this.path = path;

            Node classNode = attr.getNamedItem("class");
            if (classNode != null) {
                className = classNode.getNodeValue();
            }

            // Gets children of sql element
            NodeList nodeList = node.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                SQLFragment sqlFragment = new SQLFragment(nodeList.item(i));

                // The first fragment should be text or include tag
                if (i == 0
                    && sqlFragment.type != TEXT
                    && sqlFragment.type != INCLUDE) {

                    throw new ConfigurationException(message("invalid_sqldef", nodeList.item(i).getNodeName()));
                }

                // E.g. {type=TEXT, text="select employee_id, emp_name from employee"}
                fragments.add(sqlFragment);
            }
        }


        /**
         * Returns null when there is no class attribute. The loaded class is cached after the
         * first call.
         */
        Class getResultClass()
        throws ClassNotFoundException {

            if (className == null) {
                return null;
            }

            if (cls == null) {
                cls = Class.forName(className);
            }

            return cls;
        }

        /**
         * Joins the leading TEXT and INCLUDE fragments, each followed by one space, and stops at
         * the first add, and or or. The result is cached. E.g. children [whitespace, <add>, <and>]
         * give a prefix of that whitespace plus a space and set index to 1, so the select inside
         * <add> is applied later by updateSelecter. Synchronized, so no caller sees sql without
         * its index.
         */
        synchronized String getSQL()
        throws SAXException,
        IOException,
        ParserConfigurationException {

            if (sql == null) {
                StringBuilder sb = new StringBuilder();
                int i;
                for (i = 0; i < fragments.size(); i++) {
                    SQLFragment fragment = fragments.get(i);

                    if (fragment.type == TEXT) {
                        sb.append(fragment.text).append(' ');

                    } else if (fragment.type == INCLUDE) {
                        // Only the included definition's fixed prefix is appended here. Its own
                        // add, and and or fragments are not.
                        SQLDefinition def
                        = XSQL.this.getSQLDefinition(fragment.includeId, path);

                        sb.append(def.getSQL()).append(' ');

                    } else {
                        break;
                    }
                }
                // Marks the first fragment left out of the prefix. updateSelecter starts from
                // here.
                index = i;
                sql = new String(sb);
            }

            return sql;
        }

        void updateSelecter(Selecter selecter)
        throws SAXException,
        IOException,
        ParserConfigurationException {

            // Until getSQL has run, index is 0 and the prefix fragments would be added a second
            // time.
            for (int i = index; i < fragments.size(); i++) {

                SQLFragment fragment = fragments.get(i);

                // A TEXT fragment after the first conditional one is added unconditionally, even
                // if it holds only whitespace.
                if (fragment.type == TEXT) {
                    selecter.add(fragment.text);

                } else if (fragment.type == INCLUDE) {
                    SQLDefinition def
                    = XSQL.this.getSQLDefinition(fragment.includeId, path);

                    // The included prefix, then the included add, and and or fragments.
                    selecter.add(def.getSQL());
                    def.updateSelecter(selecter);

                } else if (fragment.type == ADD) {
                    selecter.add(fragment.text, fragment.connector, fragment.ifEmpty);

                } else if (fragment.type == AND) {
                    selecter.and(fragment.text, fragment.ifEmpty);

                } else if (fragment.type == OR) {
                    selecter.or(fragment.text, fragment.ifEmpty);
                }
            }
        }

    }

    private class SQLFragment {

        private int type;

        // E.g. text="select employee_id, emp_name from employee"
        private String text;

        // E.g. if-empty="ignore"
        private String ifEmpty;

        // E.g. connector="or"
        private String connector;

        private String includeId;

        /**
         * Builds one fragment from a direct child of a sql element, either a text node (CDATA
         * included), a comment, which adds no SQL, or an add, and, or or include element.
         */
        SQLFragment(Node node) {
            if (node instanceof Text) {
                text = node.getNodeValue();
                type = TEXT;

            } else if (node.getNodeType() == Node.COMMENT_NODE) {
                text = "";
                type = TEXT;

            } else {
                // SQL definition matches the following pattern.
                //
                //  <sql>
                //     <add .../>
                //     .
                //     <add ...>xxxx</add>
                //  </sql>
                //
                // Gets child of sql element.
                // e.g. <add>
                NamedNodeMap attr = node.getAttributes();
                String name = node.getNodeName();

                // Sets node type
                if ("add".equalsIgnoreCase(name)) {
                    type = ADD;

                } else if ("and".equalsIgnoreCase(name)) {
                    type = AND;

                } else if ("or".equalsIgnoreCase(name)) {
                    type = OR;

                } else if("include".equalsIgnoreCase(name)) {
                    type = INCLUDE;
                    includeId = getAttr(attr, "id");
                    if (includeId == null) {
                        throw new ConfigurationException(message("invalid_include_tag"));
                    }

                    // It doen't need after process
                    return;
                }

                // Gets information
                ifEmpty = getAttr(attr, "if-empty");
                connector = getAttr(attr, "connector");

                // Gets child of add element
                // e.g. select employee_id, emp_name from employee
                NodeList child = node.getChildNodes();
                // Only the first child's value is taken. An empty element, or one whose first
                // child is an element and so has a null value, is rejected below.
                if (child != null && child.getLength() > 0) {
                    text = child.item(0).getNodeValue();
                }

                // <add> must have text child
                if (text == null) {
                    throw new ConfigurationException(message("invalid_sql_tag_child", node.getNodeName()));
                }
            }
        }
        @Override
        public String toString() {
            return type + ":" + text + ";" + ifEmpty + ":" + connector + ":" + includeId;
        }

        /**
         * Returns null when the attribute is absent.
         */
        private String getAttr(NamedNodeMap attr, String name) {
            Node node = attr.getNamedItem(name);
            if (node != null) {
                return node.getNodeValue();
            }

            return null;
        }

    }


    /**
     * Keys are looked up in the bundle named after this package plus ".Message", i.e.
     * nga.sql.Message.
     */
    private String message(String key, Object... args) {
        return Resource.getMessage(getClass().getPackage().getName() + ".Message", key, args);
    }

}
