/*
 * Front servlet that routes every request by its servlet path. init reads the init parameters in a
 * fixed order and then calls the adapter's init. Each request builds a ServiceInfo stored on the
 * request, registers a session listener once, sets the locale and then the charset, finds the page
 * stack for the browser window, and loads the module configuration on first use. It then locks the
 * current page and runs mainProc, which parses parameters, invokes the controller, and either
 * writes the result or forwards. The adapter hears begin, abort and end; adapters, parsers and
 * writers are kept per thread.
 */
package nga.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import nga.model.User;
import nga.model.UserAttribute;
import nga.servlet.config.ModuleInfo;
import nga.servlet.config.ParameterInfo;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.dsp.DefaultCongaServletFactory;
import nga.servlet.dsp.adapter.ExceptionLogger;
import nga.servlet.spi.CongaServletAdapter;
import nga.servlet.spi.CongaServletFactory;
import nga.servlet.spi.ParameterParser;
import nga.servlet.spi.ResultWriter;
import nga.servlet.spi.UserAuth;
import nga.util.ClassDictionary;
import nga.util.ConfigurationException;
import nga.util.Resource;
import nga.util.UserLocale;

public class CongaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String WINDOW_ID = "_nga.window.id";

	public static final String ASYNC = "_nga.async";

	public static final String SYSTEM_ENCODING = "nga.servlet.system.encoding";

	public static final String CHARSET = "nga.servlet.charset";

	public static final String CONFIG_DIR = "nga.servlet.request-config-dir";

	public static final String CONFIG_FILE = "nga.servlet.request-config-file";

	public static final String FACTORY = "nga.servlet.factory";

	public static final String ADAPTER = "nga.servlet.adapter";

	public static final String RESOURCE_TAG = "nga.servlet.resource-tag";

	public static final String CLASS_DICTIONARY_PATH = "nga.servlet.class-dictionary-path";

	private static final String SERVICE_INFO = "nga.service.info";

	private static final String SESSION_BINDING_LISTENER = "nga.session.binding.listener";

	/**
	 * Set once in init; supplies the default parser and writer when the configuration names no
	 * class.
	 */
	private CongaServletFactory factory;

	/**
	 * Filled by initAdapter and read lazily by each thread's adapter, so it must be set before the
	 * first adapter.get().
	 */
	private List<Class<? extends CongaServletAdapter>> adapterClassList;

	/**
	 * One ModuleInfo per module path, built on the first request for that module; getRequestInfo
	 * guards access with synchronized.
	 */
	private Map<String, ModuleInfo> moduleInfoMap = new HashMap<String, ModuleInfo>();

	/**
	 * Maps a locale string such as "ja_JP" to a charset; the null key holds the default charset.
	 */
	private Map<String, String> charsetMap = new HashMap<String, String>();

	private Resource resource = new Resource(this.getClass().getPackage().getName() + ".Message");

	private char resourceTag = '@';

	/**
	 * Each thread builds its own multicaster from adapterClassList on first use. The init call in
	 * init and the destroy call in destroy reach only the multicaster of the thread that runs
	 * them.
	 */
	private ThreadLocal<CongaServletAdapter> adapter =
		new ThreadLocal<CongaServletAdapter>() {
			protected synchronized CongaServletAdapter initialValue() {
				return new CongaServletAdapterMultiCaster(adapterClassList);
			}
		};

	/**
	 * Parsers are cached per thread and keyed by class name, with "" for the factory default, so
	 * one parser instance is never used by two threads at once.
	 */
	private static ThreadLocal<Map<String, ParameterParser>> parserMap =
		new ThreadLocal<Map<String, ParameterParser>>() {
			protected synchronized Map<String, ParameterParser> initialValue() {
				return new HashMap<String, ParameterParser>();
			}
		};

	/**
	 * Writers follow the same per-thread, class-name-keyed scheme as parsers.
	 */
	private static ThreadLocal<Map<String, ResultWriter>> writerMap =
		new ThreadLocal<Map<String, ResultWriter>>() {
			protected synchronized Map<String, ResultWriter> initialValue() {
				return new HashMap<String, ResultWriter>();
			}
		};
	private String systemEncoding;

	private ClassDictionary classDictionary;

	/**
	 * Order matters: the class dictionary must exist before initFactory, because newInstance uses
	 * it, and initAdapter must run before adapter.get() below.
	 */
	public void init() throws ServletException {
		initResourceTag();
		initClassDictionary();
		initFactory();
		initAdapter();
		initEncoding();

		adapter.get().init(this);
	}

	private void initResourceTag() {
		String tag = getServletConfig().getInitParameter(RESOURCE_TAG);
		// An empty value keeps the default '@'.
		if (tag != null && tag.length() > 0) {
			resourceTag = tag.charAt(0);
		}
	}

	private void initClassDictionary() {
		String path = getServletConfig().getInitParameter(CLASS_DICTIONARY_PATH);
		if (path == null) {
			path = "conf/ClassDictionary.properties";
		}
		try {
			// The path is relative to the web application and is turned into a file path with
			// getRealPath.
			classDictionary = new ClassDictionary(getServletContext().getRealPath(path));
		} catch (Exception e) {
			// Any failure becomes an unchecked ConfigurationException, so init fails.
			throw new ConfigurationException(e);
		}
	}

	private void initAdapter() throws ServletException {
		adapterClassList = new ArrayList<Class<? extends CongaServletAdapter>>();
		String adapterList = getServletConfig().getInitParameter(ADAPTER);

		if (adapterList == null) {
			// With no ADAPTER parameter, ExceptionLogger is the only adapter.
			adapterClassList.add(ExceptionLogger.class);
		} else {
			try {
				// Class names may be separated by spaces, commas, semicolons, colons or line
				// breaks. An unknown class, or one that is not a CongaServletAdapter, aborts init
				// with a ServletException.
				StringTokenizer st = new StringTokenizer(adapterList, " ,\n\r;:");
				while (st.hasMoreTokens()) {
					adapterClassList.add(Class.forName(st.nextToken()).asSubclass(CongaServletAdapter.class));
				}
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	private void initEncoding() {
		systemEncoding = getServletConfig().getInitParameter(SYSTEM_ENCODING);
		if (systemEncoding == null) {
			systemEncoding = System.getProperty("file.encoding");
		}

		String charsetList = getServletConfig().getInitParameter(CHARSET);
		if (charsetList == null) {
			// With no charset parameter, only the default entry exists.
			charsetMap.put(null, systemEncoding);
		} else {
			// Entries look like "ja_JP=Shift_JIS,en=ISO-8859-1", giving two entries. A colon also
			// splits entries. A later entry for the same locale replaces an earlier one.
			StringTokenizer st = new StringTokenizer(charsetList, " ;,:\t\n\r");
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				int index = line.indexOf('=');
				String locale = null;
				String charset = systemEncoding;

				// An entry with no '=' or with '=' first or last, such as "UTF-8" or "=x", is
				// stored under the null key with systemEncoding, not with its own text.
				if (index > 0 && index < line.length() -1) {
					locale = line.substring(0, index).trim();
					charset = line.substring(index + 1).trim();
				}
				charsetMap.put(locale, charset);
			}

		}
	}

	private void initFactory() throws ServletException {
		String factoryClassName = getServletConfig().getInitParameter(FACTORY);

		if (factoryClassName != null) {
			try {
				factory = newInstance(Class.forName(factoryClassName).asSubclass(CongaServletFactory.class));
			} catch (Exception e) {
				throw new ServletException(e);
			}
		} else {
			factory = new DefaultCongaServletFactory();
		}
	}

	/**
	 * The servlet path is the request id; for example "/sales/list" names request "list" of module
	 * "/sales". The locale must be set before initCharset, which reads UserLocale.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServiceInfo serviceInfo = new ServiceInfo(this, request, response, systemEncoding);
		// Stored first so that code called later can reach it through getServiceInfo.
		request.setAttribute(SERVICE_INFO, serviceInfo);
		String requestId = request.getServletPath();
		serviceInfo.setRequestId(requestId);
		checkSession(serviceInfo);
		initLocale(serviceInfo);
		// Runs before this method reads any request parameter, because a request encoding only
		// takes effect if set before parameters are read.
		initCharset(request);

		try {
			PageStack pageStack = getPageStack(request);
			Page page = pageStack.getPage();
			serviceInfo.setPageStack(pageStack);
			adapter.get().begin(serviceInfo);
			RequestInfo requestInfo = getRequestInfo(requestId);
			if (requestInfo == null) {
				// An unknown request id ends up in the catch below and reaches the adapter's
				// abort.
				throw new ConfigurationException(resource.message("m_request_not_found", requestId));
			}
			serviceInfo.setErrorInfo(new ErrorInfo(requestInfo.getResultInfo().getModuleInfo()));
			// An async request that finds the page busy is not run. It gets the empty XML document
			// below instead. An async "true" request holds no lock, so its unlock releases nothing.
			if (lock(request, page)) {
				try {
					mainProc(serviceInfo, requestInfo, pageStack);
				} finally {
					page.unlock();
				}
			} else {
				response.setContentType("text/xml; charset=UTF-8");
				PrintWriter writer = response.getWriter();
				writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.println("<c></c>");
			}
		} catch(Throwable e) {
			adapter.get().abort(serviceInfo, e);
		} finally {
			adapter.get().end(serviceInfo, requestId);
		}
	}

	/**
	 * An authorized user's stored locale wins. Otherwise the request's preferred locale from the
	 * browser is used.
	 */
	private void initLocale(ServiceInfo serviceInfo) {
		User user = UserAuth.getUser(serviceInfo);
		if (user != null && user.isAuthorized()) {
			UserAttribute attr = user.getAttribute();
			if (attr != null) {
				UserLocale.setLocale(attr.getLocale());
				return;
			}
		}
		UserLocale.setLocale(serviceInfo.getRequest().getLocale());
	}

	/**
	 * The listener doubles as a marker, so sessionCreated fires once per session. When the session
	 * is invalidated or the attribute is removed, valueUnbound tells the adapter of the thread
	 * doing the unbinding.
	 */
	private void checkSession(ServiceInfo serviceInfo) throws ServletException {
		HttpSession session = serviceInfo.getSession();
		if (session.getAttribute(SESSION_BINDING_LISTENER) == null) {
			session.setAttribute(SESSION_BINDING_LISTENER, new HttpSessionBindingListener() {
				public void valueBound(HttpSessionBindingEvent event) {

				}
				public void valueUnbound(HttpSessionBindingEvent event) {
					adapter.get().sessionDestroyed(CongaServlet.this, event.getSession());
				}
			});
			adapter.get().sessionCreated(serviceInfo);
		}
	}

	/**
	 * With no ASYNC parameter this waits in 20 ms steps until the page is free, or returns false
	 * when the thread is interrupted. With "true" it proceeds without taking the lock. With any
	 * other value it takes the lock only if free, otherwise it returns false.
	 */
	private boolean lock(HttpServletRequest request, Page page) {
		String param = request.getParameter(ASYNC);
		if (param == null) {
			while (true) {
				if (page.lock()) {
					return true;
				}
				try {
					Thread.sleep(20);
				} catch(InterruptedException e) {
					// The interrupt flag is restored so that later code can still see it.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		if (Boolean.parseBoolean(param)) {
			return true;
		} else {
			if (page.lock()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The page object is stored before parsing because the parser fills it through ServiceInfo.
	 */
	private void mainProc(ServiceInfo serviceInfo, RequestInfo requestInfo, PageStack pageStack) throws Throwable {
			HttpServletRequest request = serviceInfo.getRequest();
			Page page = pageStack.getPage();
			Object pageObject = getPageObject(request, requestInfo, page);

			serviceInfo.setPageObject(pageObject);
			serviceInfo.setRequestInfo(requestInfo);

			Object resultObject = null;
			boolean parsed = true;
			ParameterInfo parameterInfo = requestInfo.getParameterInfo();
			// Parameters are parsed only when there is a page object and parameters are defined.
			// If the parser returns false, the controller is skipped and the page object itself
			// becomes the result.
			if (parameterInfo != null && pageObject != null && parameterInfo.isDefined()) {
				parsed = getParameterParser(parameterInfo).parse(serviceInfo);
			}
			if (parsed) {
				resultObject = execController(serviceInfo, requestInfo, pageObject, page);
			}
			if (resultObject == null) {
				resultObject = pageObject;
			}
			serviceInfo.setResultObject(resultObject);
			// The page stack changes only when no error was recorded, so a failed request stays on
			// the same page.
			if (!serviceInfo.hasError()) {
				serviceInfo.updatePageStack();
			}
			if (serviceInfo.isForwarding()) {
				// When forwarding, writing a result is optional; the forwarded request produces
				// the final response.
				if (serviceInfo.getResultInfo() != null) {
					getResultWriter(serviceInfo.getResultInfo()).write(serviceInfo);
				}
				String nextRequestId = serviceInfo.getNextRequestId();
				adapter.get().forwarding(serviceInfo, serviceInfo.getRequestId(), nextRequestId);
				// Released before forwarding so the forwarded request can lock the same page. The
				// later unlock in service releases nothing that this thread no longer holds.
				page.unlock();
				request.getRequestDispatcher(nextRequestId)
					.forward(request, serviceInfo.getResponse());
			} else {
				getResultWriter(serviceInfo.getResultInfo()).write(serviceInfo);
			}
	}

	/**
	 * For example, the content type "application/x-www-form-urlencoded; charset=UTF-8" gives
	 * "UTF-8", which is everything after the last "charset=". Without a charset in the content
	 * type, the locale entry is tried, such as "ja_JP", then the default entry, then
	 * systemEncoding.
	 */
	private void initCharset(HttpServletRequest request) throws UnsupportedEncodingException {
		String charset = null;
		String contentType = request.getContentType();
		int index = (contentType == null)? -1 :  contentType.lastIndexOf("charset=");

		if (index > -1) {
			charset = contentType.substring(index + "charset=".length());
		} else {
			Locale locale = UserLocale.getLocale();
			if (locale != null) {
				charset = charsetMap.get(locale.toString());
			}
			if (charset == null) {
				charset = charsetMap.get(null);
				if (charset == null) {
					charset = systemEncoding;
				}
			}
		}
		request.setCharacterEncoding(charset);
	}

	/**
	 * For example, "/sales/list" gives module "/sales" and id "list", while "/list" gives module
	 * "". The path must contain a '/'. The module is built inside the lock, so only one thread
	 * builds a given module while the others wait.
	 */
	private RequestInfo getRequestInfo(String path) throws ServletException {
		int index = path.lastIndexOf('/');
		String moduleName = path.substring(0, index);
		String requestId = path.substring(index + 1);
		ModuleInfo moduleInfo;

		synchronized(moduleInfoMap) {
			moduleInfo = moduleInfoMap.get(moduleName);
			if (moduleInfo == null) {
				moduleInfo = new RequestConfigInitializer().getModuleInfo(moduleName, getServletConfig(), getServletContext(), resourceTag);
				moduleInfoMap.put(moduleName, moduleInfo);
			}
		}
		return moduleInfo.getRequestInfo(requestId);
	}

	/**
	 * Returns null for a request that has not passed through service.
	 */
	public static ServiceInfo getServiceInfo(HttpServletRequest request) {
		return (ServiceInfo)request.getAttribute(SERVICE_INFO);
	}

	/**
	 * The session key comes from the window id parameter, for example "w123@pageStack". Requests
	 * without that parameter share the key "null@pageStack" within their session.
	 */
	private PageStack getPageStack(HttpServletRequest request) {
		String pageStackKey = request.getParameter(WINDOW_ID) + "@pageStack";
		HttpSession session = request.getSession();
		PageStack pageStack = (PageStack)session.getAttribute(pageStackKey);
		if (pageStack == null) {
			pageStack = new PageStack();
			session.setAttribute(pageStackKey, pageStack);
		}
		return pageStack;
	}

	/**
	 * The id is the current time in milliseconds with a "w" prefix.
	 */
	public static String getWindowId() {
		return "w" + System.currentTimeMillis();
	}

	/**
	 * Returns null when the request has no page class, leaving the page untouched. The page's
	 * existing object is reused only when a page id is configured and the page already holds the
	 * same module and page id; otherwise a new instance is made. Either way the page records the
	 * ids and the object.
	 */
	@SuppressWarnings("unchecked")
	private Object getPageObject(HttpServletRequest request, RequestInfo requestInfo, Page page) throws InstantiationException, IllegalAccessException {
		String pageId = requestInfo.getPageId();
		String moduleId = requestInfo.getModuleInfo().getId();
		Class pageClass = null;

		try {
			pageClass = requestInfo.getPageClass();
			if (pageClass == null) {
				return null;
			}
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(resource.message("m_class_not_found", requestInfo.getPage()), e);
		}

		Object pageObject;
		if (pageId != null) {
			if (moduleId.equals(page.getModuleId()) && pageId.equals(page.getPageId())) {
				pageObject = page.getPageObject();
			} else {
				pageObject = newInstance(pageClass);
			}
		} else {
			pageObject = newInstance(pageClass);
		}
		page.setModuleId(moduleId);
		page.setPageId(pageId);
		page.setPageObject(pageObject);

		return pageObject;
	}

	/**
	 * Returns the current thread's cached parser, creating it on first use, from the factory when
	 * the parameter info names no class.
	 */
	private ParameterParser getParameterParser(ParameterInfo parameterInfo) {
		Class<ParameterParser> parserClass = parameterInfo.getParser();
		String parserClassName = "";
		if (parserClass != null) {
			parserClassName = parserClass.getName();
		}
		ParameterParser parser = parserMap.get().get(parserClassName);
		if (parser == null) {
			if ("".equals(parserClassName)) {
				parser = factory.createParameterParser();
			} else {
				parser = newInstance(parserClass);
			}
			parserMap.get().put(parserClassName, parser);
		}
		return parser;
	}

	/**
	 * A configured controller class is instantiated once per Page and reused for later requests on
	 * that page. Without one, the page object is the controller and the method is looked up on its
	 * class. Arguments are filled by type in order: ServiceInfo first, then request, response and
	 * the page object. A parameter of type Object therefore receives the ServiceInfo, and any
	 * unmatched type stays null.
	 */
	@SuppressWarnings("unchecked")
	private Object execController(ServiceInfo serviceInfo, RequestInfo requestInfo, Object valueObject, Page page)
		throws Throwable{
		Object controller = null;
		Method method = null;
		Object[] param = null;
		if (requestInfo.hasController()) {
			Class c = requestInfo.getControllerClass();
			if (c != null) {
				controller = page.getController(c);
				if (controller == null) {
					controller = newInstance(c);
					page.putController(c, controller);
				}
				method = requestInfo.getControllerMethod();
			} else {
				controller = valueObject;
				method = requestInfo.getControllerMethod(controller.getClass());
			}
			Class[] paramClass = method.getParameterTypes();
			param = new Object[paramClass.length];
			for (int i = 0; i < param.length; i++) {
				if (paramClass[i].isAssignableFrom(ServiceInfo.class)) {
					param[i] = serviceInfo;
				} else if (paramClass[i].isAssignableFrom(HttpServletRequest.class)) {
					param[i] = serviceInfo.getRequest();
				} else if (paramClass[i].isAssignableFrom(HttpServletResponse.class)) {
					param[i] = serviceInfo.getResponse();
				} else if (valueObject != null && paramClass[i].isAssignableFrom(valueObject.getClass())) {
					param[i] = valueObject;
				}
			}
		}
		Object resultObject = null;
		// The adapter can veto the call; editResult is then skipped too and null is returned. The
		// check also runs with null controller, method and arguments when no controller is
		// configured.
		if (adapter.get().checkParameter(serviceInfo, controller, method, param)) {
			try {
				if (controller != null && method != null) {
					resultObject = method.invoke(controller, param);
				}
			} catch (InvocationTargetException e) {
				// Unwrapped so the adapter's abort sees the controller's own exception.
				throw e.getCause();
			}
			adapter.get().editResult(serviceInfo, controller, method, resultObject);
		}
		return resultObject;
	}

	/**
	 * Returns the current thread's cached writer, creating it on first use, from the factory when
	 * the result info names no class.
	 */
	private ResultWriter getResultWriter(ResultInfo resultInfo) {
		Class<ResultWriter> writerClass = resultInfo.getWriter();
		String writerClassName = "";
		if (writerClass != null) {
			writerClassName = writerClass.getName();
		}
		ResultWriter writer = writerMap.get().get(writerClassName);
		if (writer == null) {
			if ("".equals(writerClassName)) {
				writer = factory.createResultWriter();
			} else {
				writer = newInstance(writerClass);
			}
			writerMap.get().put(writerClassName, writer);
		}
		return writer;
	}
	public void destroy() {
		try {
			// super.destroy runs even if an adapter throws.
			adapter.get().destroy(this);
		} finally {
			super.destroy();
		}
	}

	public char getResourceTag() {
		return resourceTag;
	}

	/**
	 * Object creation goes through the class dictionary, which decides the concrete class to
	 * build.
	 */
	public <T> T newInstance(Class<T> cls) {
		return classDictionary.newInstance(cls);
	}

	public <T> T getSingleInstance(Class<T> cls) {
		return classDictionary.getSingleInstance(cls);
	}
}
