package nga.servlet.spi;

import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;

/**
 * Hooks that CongaServlet calls around each step of a request. Every hook does nothing here, so an
 * adapter overrides only those it needs.
 */
public abstract class CongaServletAdapter {

	/**
	 * When the servlet is initialized.
	 */
	public void init(CongaServlet servlet) throws ServletException {
	}

	/**
	 * When the servlet is taken out of service.
	 */
	public void destroy(CongaServlet servlet) {
	}

	/**
	 * When a request finds its session new to the servlet.
	 */
	public void sessionCreated(ServiceInfo serviceInfo) throws ServletException {
	}

	/**
	 * When a session the servlet knows ends.
	 */
	public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
	}

	/**
	 * Before the request is looked up.
	 */
	public void begin(ServiceInfo serviceInfo) throws ServletException {
	}

	/**
	 * After the request, whether it succeeded or not.
	 */
	public void end(ServiceInfo serviceInfo, String requestId) {
	}

	/**
	 * When the request failed with the exception.
	 */
	public void abort(ServiceInfo serviceInfo, Throwable exception) throws ServletException {
	}

	/**
	 * Before the controller runs, with the arguments it is to get.
	 * @return false to skip the controller
	 */
	public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] param) throws ServletException {
		return true;
	}

	/**
	 * After the controller returned the result object.
	 */
	public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object resultObject) throws ServletException {
	}

	/**
	 * Before the request is forwarded to the next one.
	 */
	public void forwarding(ServiceInfo serviceInfo, String oldRequestId, String newRequestId) throws ServletException {
	}
}
