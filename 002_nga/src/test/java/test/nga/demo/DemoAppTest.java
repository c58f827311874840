/*
 * Runs the web application from src/main/webapp in an embedded server shared by the whole class,
 * with user files kept in a fresh temporary directory. Each test starts a new session, registers
 * its own user, logs in and drives the user and order screens through HTTP. Results are checked by
 * element text and raw body, and also by reading the user files and the order table directly.
 */
package test.nga.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import nga.model.History;
import nga.model.UserAttribute;
import nga.servlet.TestServer;
import nga.servlet.TestServer.Response;
import nga.servlet.dsp.DefaultUserStorage;
import nga.sql.impl.SimpleRDBImpl;

/**
 * The demo app's jobs, as a browser does them, against the local MariaDB that db/setup.sh
 * prepares.
 */
public class DemoAppTest {
	private static File userDir;

	private static TestServer server;

	/**
	 * Added to the time in register so that user ids stay distinct within a run.
	 */
	private static int users;

	@BeforeClass
	public static void start() throws Exception {
		userDir = Files.createTempDirectory("nga-users").toFile();
		// Set before the server starts, so the web application stores user files in the temporary
		// directory.
		System.setProperty(DefaultUserStorage.USER_DIR, userDir.getPath());
		server = new TestServer("src/main/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newSession() {
		server.newSession();
	}

	/**
	 * Registers a new user and returns its id.
	 */
	private static String register(String lang) throws Exception {
		String userId = "user" + System.currentTimeMillis() + "_" + ++users;
		// The password is derived from the id, so openOrder and the tests can log in knowing only
		// the id.
		Response r = server.post("/user/user.add.r", "userId", userId, "password", "pw-" + userId, "lang", lang);
		assertEquals(r.toString(), 200, r.status);
		assertEquals(userId, r.text("userId"));
		return userId;
	}

	/**
	 * Opens the order screen, logging in on the way.
	 */
	private static void openOrder(String userId) throws Exception {
		// Before login the order screen shows the login form, which contains the userId element.
		assertTrue(server.get("/order/order.init.r").body.contains("<e id=\"userId\">"));
		Response r = server.post("/order/dsp.login.r", "userId", userId, "password", "pw-" + userId);
		// An empty orderId means the order screen opened with no order loaded; text returns null
		// only when the element is absent.
		assertEquals(r.toString(), "", r.text("orderId"));
	}

	@Test
	public void registerUser() throws Exception {
		String userId = register("ja");
		// Registration writes a .password file and a .attribute file holding a serialized
		// UserAttribute whose LOCALE is the posted language.
		assertTrue(new File(userDir, userId + ".password").exists());
		ObjectInputStream is = new ObjectInputStream(new FileInputStream(new File(userDir, userId + ".attribute")));
		assertEquals("ja", ((UserAttribute) is.readObject()).get(UserAttribute.LOCALE));
		is.close();

		// Reusing an id fails with 500, and so does an empty id.
		assertEquals(500, server.post("/user/user.add.r", "userId", userId, "password", "other", "lang", "en").status);
		assertEquals(500, server.post("/user/user.add.r", "userId", "", "password", "other", "lang", "en").status);
	}

	@Test
	public void loginAndLogout() throws Exception {
		String userId = register("ja");
		Response r = server.get("/order/order.init.r");
		// Login screen: userId is empty and there is no orderId element.
		assertEquals("", r.text("userId"));
		assertNull(r.text("orderId"));

		r = server.post("/order/dsp.login.r", "userId", userId, "password", "wrong");
		// A wrong password keeps the login screen, shows the error and keeps the id entered.
		assertTrue(r.body, r.body.contains("<c message=\"The user id or the password is wrong.\" is-error=\"true\">"));
		assertEquals(userId, r.text("userId"));

		// The right password goes back to the order screen, in the user's language.
		r = server.post("/order/dsp.login.r", "userId", userId, "password", "pw-" + userId);
		assertEquals(r.toString(), "", r.text("orderId"));
		r = server.get("/order/order.edit.r?orderId=0");
		// The user registered with "ja", so the message for a missing order differs from the
		// English text checked in editOrder.
		assertTrue(r.body, r.body.contains("message=\"\u6ce8\u6587\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002\""));

		assertEquals(200, server.get("/order/dsp.logout.r").status);
		// After logout the order screen asks for login again.
		assertEquals("", server.get("/order/order.init.r").text("userId"));
	}

	@Test
	public void editOrder() throws Exception {
		openOrder(register("en"));
		Response r = server.get("/order/order.edit.r?orderId=1");
		assertEquals("1", r.text("orderId"));
		assertEquals("2026-12-01", r.text("orderDate"));
		// Each detail line is rendered as a c element holding lineNo, itemName and quantity, in
		// line order.
		assertTrue(r.body, r.body.contains("<c>\n<e id=\"lineNo\"><![CDATA[1]]></e>\n<e id=\"itemName\"><![CDATA[Pencil]]></e>\n"
			+ "<e id=\"quantity\"><![CDATA[10]]></e>\n</c>\n<c>\n<e id=\"lineNo\"><![CDATA[2]]></e>\n"
			+ "<e id=\"itemName\"><![CDATA[Notebook]]></e>"));

		r = server.get("/order/order.edit.r?orderId=999");
		// An unknown order id gives an error message in English, the language this user registered
		// with.
		assertTrue(r.body, r.body.contains("<c message=\"The order is not found.\" is-error=\"true\">"));
	}

	@Test
	public void submitOrder() throws Exception {
		String userId = register("en");
		openOrder(userId);
		// Order 2 is opened before the submit.
		server.get("/order/order.edit.r?orderId=2");
		// The time suffix gives a name no earlier run wrote, so the checks cannot pass on old
		// data.
		String name = "Carol " + System.currentTimeMillis();
		Response r = server.post("/order/order.submit.r", "orderId", "2", "customerName", name, "orderDate", "2026-12-24");
		assertFalse(r.body, r.body.contains("is-error"));
		r = server.get("/order/order.edit.r?orderId=2");
		assertEquals(name, r.text("customerName"));
		assertEquals("2026-12-24", r.text("orderDate"));

		r = server.post("/order/order.submit.r", "orderId", "2", "customerName", "Nobody", "orderDate", "24.12.2026");
		// A date not in the yyyy-MM-dd form is rejected with a message naming the field and the
		// value.
		assertTrue(r.body, r.body.contains("<e is-error=\"true\" message=\"orderDate: &quot;24.12.2026&quot; is not a valid value.\""));
		Connection con = DriverManager.getConnection(System.getProperty(SimpleRDBImpl.URL),
			System.getProperty(SimpleRDBImpl.USER), System.getProperty(SimpleRDBImpl.PASSWORD));
		try {
			ResultSet rs = con.createStatement().executeQuery("select customerName from orders where orderId = 2");
			rs.next();
			// The table still holds the earlier name, so the rejected submit wrote nothing.
			assertEquals(name, rs.getString(1));
		} finally {
			con.close();
		}

		// The customer names entered are kept in the user's history when the session ends.
		server.get("/order/dsp.logout.r");
		ObjectInputStream is = new ObjectInputStream(new FileInputStream(new File(userDir, userId + ".attribute")));
		History history = (History) ((UserAttribute) is.readObject()).get("customer");
		is.close();
		// Both names entered are in the history, latest first: "Nobody" from the rejected submit
		// at 0, then the earlier name at 1.
		assertEquals("Nobody", history.get(0));
		assertEquals(name, history.get(1));
	}
}
