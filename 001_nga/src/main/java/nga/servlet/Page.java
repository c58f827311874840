package nga.servlet;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one page in a window's stack. Controllers are cached per class, so one instance serves
 * every request to this page.
 */
class Page {
	private String moduleId;
	private String pageId;
	private Object pageObject;
	private String callBackRequestId;
	private Thread owner;
	private Map<Class, Object> controllerMap = new HashMap<Class, Object>();

	public Page() {
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setPageObject(Object pageObject) {
		this.pageObject = pageObject;
	}

	public Object getPageObject() {
		return pageObject;
	}

	/**
	 * Takes the lock for the calling thread if it is free, in one step, and tells whether it did.
	 * Waiting is done by the caller.
	 */
	public synchronized boolean lock() {
		if (owner != null) {
			return false;
		}
		owner = Thread.currentThread();
		return true;
	}

	public void setCallBackRequestId(String requestId) {
		this.callBackRequestId = requestId;
	}

	public String getCallBackRequestId() {
		return callBackRequestId;
	}

	/**
	 * Releases the lock only for the thread that holds it.
	 */
	public synchronized void unlock() {
		if (owner == Thread.currentThread()) {
			owner = null;
		}
	}

	public Object getController(Class c) {
		return controllerMap.get(c);
	}

	public void putController(Class c, Object controller) {
		controllerMap.put(c, controller);
	}
}
