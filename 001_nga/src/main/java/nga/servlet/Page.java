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
	 * Only records the calling thread as the holder. Waiting and checking are done by the caller,
	 * synchronized on this page.
	 */
	public synchronized void lock() {
		owner = Thread.currentThread();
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

	public synchronized boolean isLocked() {
		return owner != null;
	}

	public Object getController(Class c) {
		return controllerMap.get(c);
	}

	public void putController(Class c, Object controller) {
		controllerMap.put(c, controller);
	}
}
