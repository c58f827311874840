/*
 * Runs CongaServlet end to end against the test web application: one TestServer is started for the
 * whole class and stopped after it, and each test begins with a new session. Tests send GET, form,
 * multipart and raw-byte requests and check status and body for configured output, logging of
 * unknown requests, parameter conversion and field errors, strict parameter checking, charset
 * choice by locale, and how a busy page treats async requests.
 */
package nga.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import nga.servlet.TestServer.Response;

/**
 * Requests to the test web application of src/test/webapp, module "/t".
 */
public class CongaServletTest {
	/**
	 * Shared by every test; created in start and stopped in stop.
	 */
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer("src/test/webapp");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Before
	public void newSession() {
		// Each test starts without the session state left by the previous one.
		server.newSession();
	}

	@Test
	public void configuredRequestAnswersItsTargets() throws Exception {
		Response r = server.get("/t/t.show.r");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c>"));
		// The template's attributes, their texts from the module's resource or its parent.
		assertTrue(r.body, r.body.contains(" label=\"Text label\""));
		assertTrue(r.body, r.body.contains(" hint=\"The user id or the password is wrong.\""));
		assertEquals("0", r.text("number"));
		// An unset object value is written as nothing, so its text is empty.
		assertEquals("", r.text("amount"));
		assertEquals("A note included in the result.\n", r.text("note"));
		// The container target writes one "c" per line element, each holding an "e" per child in
		// order.
		assertTrue(r.body, r.body.contains("<c id=\"lines\"><c>\n<e id=\"name\"><![CDATA[a]]></e>\n<e id=\"count\"><![CDATA[0]]></e>\n</c>\n<c>\n<e id=\"name\"><![CDATA[b]]></e>"));
	}

	@Test
	public void unknownRequestIsAnErrorAndLogged() throws Exception {
		// The recorder is static and shared, so it is cleared to count only this request's errors.
		RecordingLogWriter.errors.clear();
		Response r = server.get("/t/t.none.r");
		assertEquals(500, r.status);
		assertEquals(1, RecordingLogWriter.errors.size());
		assertTrue(RecordingLogWriter.errors.get(0).getMessage(), RecordingLogWriter.errors.get(0).getMessage().contains("/t/t.none.r"));
	}

	@Test
	public void parametersAreConvertedAndForwardedToTheNextRequest() throws Exception {
		// "lines[1].count" reaches the count of the second line by its indexed name.
		Response r = server.post("/t/t.set.r", "text", "hello", "number", "42", "amount", "3.50", "day", "2026-12-16",
			"lines[1].count", "7", CongaServlet.WINDOW_ID, "w1");
		assertEquals(r.toString(), 200, r.status);
		assertEquals("hello", r.text("text"));
		assertEquals("42", r.text("number"));
		assertEquals("3.50", r.text("amount"));
		assertEquals("2026-12-16", r.text("day"));
		// A calls of 1 here, against 0 in the bad-input test, shows the controller ran once.
		assertEquals("1", r.text("calls"));
		assertTrue(r.body, r.body.contains("<e id=\"count\"><![CDATA[7]]></e>"));

		// The on-forwarding result, with its include, and the final one's error make one document.
		r = server.post("/t/t.go.r", "number", "abc");
		// The conversion error sits on the top "c" as a message attribute, with quotes escaped as
		// &quot;.
		assertTrue(r.body, r.body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c message=\"number: &quot;abc&quot; is not a valid value.\" is-error=\"true\">\n"));
		assertEquals("A note included in the result.\n", r.text("note"));
	}

	@Test
	public void badInputAnswersFieldErrorsWithoutRunningTheController() throws Exception {
		// Three bad values in one request, each reported on its own element, including the nested
		// count under its indexed name.
		Response r = server.post("/t/t.set.r", "number", "abc", "day", "2026-13-01", "lines[0].count", "x");
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.body, r.body.contains("<c message=\"number: &quot;abc&quot; is not a valid value.\" is-error=\"true\">"));
		assertTrue(r.body, r.body.contains("<e is-error=\"true\" message=\"number: &quot;abc&quot; is not a valid value.\" id=\"number\">"));
		assertTrue(r.body, r.body.contains("<e is-error=\"true\" message=\"day: &quot;2026-13-01&quot; is not a valid value.\" id=\"day\">"));
		assertTrue(r.body, r.body.contains("<e is-error=\"true\" message=\"lines[0].count: &quot;x&quot; is not a valid value.\" id=\"count\">"));
		assertEquals("0", r.text("calls"));

		// An empty text is refused for a primitive and is null for an object.
		r = server.post("/t/t.set.r", "number", "", "amount", "");
		// The primitive number refuses an empty text.
		assertTrue(r.body, r.body.contains("is-error=\"true\" message=\"number: &quot;&quot; is not a valid value.\" id=\"number\">"));
		r = server.post("/t/t.set.r", "amount", "");
		// Alone, an empty amount is stored as null and written as empty text.
		assertEquals("", r.text("amount"));
	}

	@Test
	public void undefinedParameterIsRefusedWhenChecked() throws Exception {
		assertEquals(200, server.post("/t/t.strict.r", "text", "a").status);
		// Sending number, which this request does not define, fails with 500.
		assertEquals(500, server.post("/t/t.strict.r", "text", "a", "number", "1").status);
		// Every defined property must be sent.
		assertEquals(500, server.post("/t/t.strict.r").status);
	}

	@Test
	public void multipartFormIsParsed() throws Exception {
		// Parts are separated by "--XyZ" and CRLF, and "--XyZ--" ends the body.
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nfrom a part\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"number\"\r\n\r\n5\r\n--XyZ--\r\n";
		Response r = server.request("/t/t.set.r", "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8"), null);
		assertEquals(r.toString(), 200, r.status);
		assertEquals("from a part", r.text("text"));
		assertEquals("5", r.text("number"));
	}

	@Test
	public void charsetFollowsTheLocaleEntry() throws Exception {
		// Non-ASCII text, so its bytes differ between Shift_JIS and UTF-8.
		String text = "\u65e5\u672c";
		// The same text, sent as Shift_JIS under "ja-JP" and as UTF-8 under "en-US", must decode
		// back in both cases.
		Response r = server.request("/t/t.set.r", "application/x-www-form-urlencoded",
			("text=" + URLEncoder.encode(text, "Shift_JIS")).getBytes("US-ASCII"), "ja-JP");
		assertEquals(text, r.text("text"));
		r = server.request("/t/t.set.r", "application/x-www-form-urlencoded",
			("text=" + URLEncoder.encode(text, "UTF-8")).getBytes("US-ASCII"), "en-US");
		assertEquals(text, r.text("text"));
	}

	@Test
	public void asyncRequestToABusyPageIsNotRun() throws Exception {
		server.get("/t/t.show.r");
		TestPage.entered = new CountDownLatch(1);
		TestPage.release = new CountDownLatch(1);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<Response> slow = executor.submit(() -> server.get("/t/t.slow.r"));
			// Waits until the slow request is inside the page and so holds its lock.
			assertTrue(TestPage.entered.await(10, TimeUnit.SECONDS));
			// An async "true" request runs anyway, and leaves the lock to the request that holds it.
			assertEquals("0", server.get("/t/t.show.r?_nga.async=true").text("number"));
			Response r = server.get("/t/t.show.r?_nga.async=false");
			// A non-async request to the busy page gets only an empty "c" document.
			assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c></c>\n", r.body);
			TestPage.release.countDown();
			assertEquals(200, slow.get(10, TimeUnit.SECONDS).status);
			// Once the slow request ends, a non-async request runs the page again.
			assertEquals("0", server.get("/t/t.show.r?_nga.async=false").text("number"));
		} finally {
			// Counted down again so a failed assertion never leaves the slow request blocked; a
			// latch already at zero ignores it.
			TestPage.release.countDown();
			executor.shutdown();
		}
	}
}
