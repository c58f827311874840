package nga.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nga.servlet.config.ParameterInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfoList;
import nga.servlet.spi.CongaServletLog;
import nga.util.Log;

/**
 * What one request of CongaServlet works with: the servlet objects, the request's configuration,
 * its page and result objects, its errors and where it goes next.
 */
public class ServiceInfo {
	private CongaServlet servlet;

	private HttpServletRequest request;

	private HttpServletResponse response;

	private String systemEncoding;

	private String requestId;

	private PageStack pageStack;

	private Object pageObject;

	private RequestInfo requestInfo;

	private Object resultObject;

	private ErrorInfo errorInfo;

	private CongaServletLog log;

	private String callRequestId;

	private String callBackRequestId;

	private String nextRequestId;

	public ServiceInfo(CongaServlet servlet, HttpServletRequest request, HttpServletResponse response, String systemEncoding) {
		this.servlet = servlet;
		this.request = request;
		this.response = response;
		this.systemEncoding = systemEncoding;
	}

	public CongaServlet getServlet() {
		return servlet;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Made when there is none yet.
	 */
	public HttpSession getSession() {
		return request.getSession();
	}

	/**
	 * The servlet's encoding, used where the request has none.
	 */
	public String getSystemEncoding() {
		return systemEncoding;
	}

	/**
	 * The servlet path of the request, such as "/order/order.edit.r".
	 */
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setPageStack(PageStack pageStack) {
		this.pageStack = pageStack;
	}

	public Object getPageObject() {
		return pageObject;
	}

	public void setPageObject(Object pageObject) {
		this.pageObject = pageObject;
	}

	public RequestInfo getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public ParameterInfo getParameterInfo() {
		return requestInfo.getParameterInfo();
	}

	public PropertyInfoMap getPropertyInfoMap() {
		return getParameterInfo().getPropertyInfoMap();
	}

	public Object getResultObject() {
		return resultObject;
	}

	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	/**
	 * Sets the request's error message: a message key of the module and its arguments.
	 */
	public void setErrorMessage(String key, Object... args) {
		errorInfo.setMessage(key, args);
	}

	public boolean hasError() {
		return errorInfo.hasError();
	}

	/**
	 * The request's log, which also becomes the Log of the current thread.
	 */
	public Log getLog() {
		if (log == null) {
			log = newInstance(CongaServletLog.class);
			log.init(this);
		}
		Log.setInstance(log);
		return log;
	}

	public <T> T newInstance(Class<T> cls) {
		return servlet.newInstance(cls);
	}

	public <T> T getSingleInstance(Class<T> cls) {
		return servlet.getSingleInstance(cls);
	}

	/**
	 * The on-error result when there is an error and one is configured, else the result.
	 */
	private ResultInfo getBaseResultInfo() {
		if (hasError() && requestInfo.hasOnErrorInfo()) {
			return requestInfo.getOnErrorInfo();
		}
		return requestInfo.getResultInfo();
	}

	/**
	 * The result to write: while forwarding, the on-forwarding result, or null when none is
	 * configured.
	 */
	public ResultInfo getResultInfo() {
		if (!isForwarding()) {
			return getBaseResultInfo();
		}
		if (requestInfo.hasOnForwardingInfo()) {
			return requestInfo.getOnForwardingInfo();
		}
		return null;
	}

	public TargetInfoList getTargetInfoList() {
		return getResultInfo().getTargetInfoList();
	}

	/**
	 * Asks to call requestId in a new page. When the called page calls back, callBackRequestId runs
	 * in this page again.
	 */
	public void call(String requestId, String callBackRequestId) {
		this.callRequestId = requestId;
		this.callBackRequestId = callBackRequestId;
	}

	/**
	 * Carries out a call, asked for by call or by the result's "call" attribute, by pushing a new
	 * page; or a "call-back" by removing the top page and going back to the request that called it.
	 */
	public void updatePageStack() {
		ResultInfo resultInfo = getBaseResultInfo();
		if (callRequestId == null && resultInfo.getCall() != null) {
			call(resultInfo.getCall(), requestId);
		}
		if (callRequestId != null) {
			pageStack.savePage();
			pageStack.getPage().setCallBackRequestId(callBackRequestId);
			nextRequestId = callRequestId;
		} else if (Boolean.parseBoolean(resultInfo.getCallBack())) {
			Page page = pageStack.removePage();
			if (page != null) {
				nextRequestId = page.getCallBackRequestId();
			}
		}
	}

	/**
	 * The request that this one goes on to: the called or called-back one, else the result's
	 * "forward"; null when none.
	 */
	public String getNextRequestId() {
		if (nextRequestId != null) {
			return nextRequestId;
		}
		return getBaseResultInfo().getForward();
	}

	public boolean isForwarding() {
		return getNextRequestId() != null;
	}
}
