/*
 * Builds one instance of each listed adapter class when constructed and passes every servlet hook
 * to them in list order: init and destroy, session start and end, request begin, end and abort,
 * the parameter check, the result edit and forwarding. The list is filled only in the constructor,
 * so the order of the class list is the order in which each hook is called. An adapter that throws
 * stops the loop for that hook, and the adapters after it are not called.
 */
package nga.servlet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.spi.CongaServletAdapter;
import nga.util.ConfigurationException;

/**
 * Makes one adapter of each listed class and passes every hook to them in the order of the list.
 */
class CongaServletAdapterMultiCaster extends CongaServletAdapter {
	/**
	 * The adapters in the order of the class list.
	 */
	private List<CongaServletAdapter> adapterList = new ArrayList<CongaServletAdapter>();

	CongaServletAdapterMultiCaster(List<Class<? extends CongaServletAdapter>> adapterClassList) {
		// Class.newInstance needs an accessible no-argument constructor.
		try {
			for (Class<? extends CongaServletAdapter> c : adapterClassList) {
				adapterList.add(c.newInstance());
			}
		} catch (Exception e) {
			// Any class that cannot be instantiated fails the whole multicaster, wrapped as a
			// ConfigurationException.
			throw new ConfigurationException(e);
		}
	}

	@Override
	public void init(CongaServlet servlet) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.init(servlet);
		}
	}

	@Override
	public void destroy(CongaServlet servlet) {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.destroy(servlet);
		}
	}

	@Override
	public void sessionCreated(ServiceInfo serviceInfo) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.sessionCreated(serviceInfo);
		}
	}

	@Override
	public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.sessionDestroyed(servlet, session);
		}
	}

	@Override
	public void begin(ServiceInfo serviceInfo) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.begin(serviceInfo);
		}
	}

	@Override
	public void end(ServiceInfo serviceInfo, String requestId) {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.end(serviceInfo, requestId);
		}
	}

	/**
	 * An adapter that rethrows, as ExceptionLogger does, keeps every later adapter from seeing the
	 * abort.
	 */
	@Override
	public void abort(ServiceInfo serviceInfo, Throwable exception) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.abort(serviceInfo, exception);
		}
	}

	/**
	 * Every adapter is asked; true only when all of them are.
	 */
	@Override
	public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] param) throws ServletException {
		boolean result = true;
		for (CongaServletAdapter adapter : adapterList) {
			// The non-short-circuit &= asks every adapter even after one has said false; for
			// example, true, false and true give false, and all three adapters still run.
			result &= adapter.checkParameter(serviceInfo, controller, method, param);
		}
		return result;
	}

	@Override
	public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object resultObject) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.editResult(serviceInfo, controller, method, resultObject);
		}
	}

	@Override
	public void forwarding(ServiceInfo serviceInfo, String oldRequestId, String newRequestId) throws ServletException {
		for (CongaServletAdapter adapter : adapterList) {
			adapter.forwarding(serviceInfo, oldRequestId, newRequestId);
		}
	}
}
