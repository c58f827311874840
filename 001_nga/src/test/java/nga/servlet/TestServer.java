package nga.servlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A web application folder served by an embedded Jetty on a free loopback port, and a client of
 * it that keeps one session.
 */
public class TestServer {
	private Server server;

	private String cookie;

	public TestServer(String webappDir) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(webappDir, "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Starts a new session with the next request.
	 */
	public void newSession() {
		cookie = null;
	}

	/**
	 * Posts the form "name1=value1&amp;..." encoded in UTF-8.
	 */
	public Response post(String path, String... nameValues) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
				.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return request(path, "application/x-www-form-urlencoded", sb.toString().getBytes("UTF-8"), null);
	}

	public Response get(String path) throws Exception {
		return request(path, null, null, null);
	}

	/**
	 * Sends the body, if any, with the content type and the Accept-Language header, if any.
	 */
	public Response request(String path, String contentType, byte[] body, String language) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (language != null) {
			con.setRequestProperty("Accept-Language", language);
		}
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
		}
		Response response = new Response();
		response.status = con.getResponseCode();
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.substring(0, setCookie.indexOf(';'));
		}
		InputStream is = response.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = is.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		is.close();
		response.body = bytes.toString("UTF-8");
		return response;
	}

	public static class Response {
		public int status;

		public String body;

		/**
		 * The text of the first element whose attributes include id="id".
		 */
		public String text(String id) {
			int start = body.indexOf(" id=\"" + id + "\"");
			if (start < 0) {
				return null;
			}
			start = body.indexOf("<![CDATA[", start) + 9;
			return body.substring(start, body.indexOf("]]>", start));
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
