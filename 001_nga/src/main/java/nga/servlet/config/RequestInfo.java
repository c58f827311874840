/*
 * Holds the configuration of one request id: the page to show, an optional controller class and
 * method, parameter handling, the result, error and forwarding results, and whether login is
 * needed. Identity, ordering and hashing use only the id. The page class and the controller method
 * are resolved lazily and cached. The parameter and result sections are created on first access
 * with the module set at that moment, so setModuleInfo must come before those getters.
 */
package nga.servlet.config;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import nga.util.ConfigurationException;
import nga.util.Resource;

@SuppressWarnings("rawtypes")
public class RequestInfo implements Comparable{
	private String id;
	private String page;
	private Class pageClass;
	private Class controllerClass;
	private Method controllerMethod;
	private String controllerMethodName;
	private ParameterInfo parameterInfo;
	private ResultInfo resultInfo;
	private ResultInfo onErrorInfo;
	private ResultInfo onForwardingInfo;
	private ModuleInfo moduleInfo;
	private String auth;

	public RequestInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public Class getPageClass() throws ClassNotFoundException {
		// The class is cached after the first lookup. With no page, null is returned and nothing
		// is cached. A ClassNotFoundException from the class-name fallback propagates to the
		// caller.
		if (pageClass == null) {
			if (page == null) {
				return null;
			} else {
				try {
					pageClass = getModuleInfo().getPageInfo(page).getPageClass();
				} catch (NullPointerException e) {
					// not a configured page id: treat it as a class name
					pageClass = Class.forName(page);
				}
			}
		}
		return pageClass;
	}

	public String getPageId() {
		// Returns page only when the module has a PageInfo for it, so a page given as a class name
		// yields null.
		PageInfo pi = getModuleInfo().getPageInfo(page);
		if (pi == null) {
			return null;
		} else {
			return page;
		}
	}

	public Class getControllerClass() {
		return controllerClass;
	}

	public void setController(Class controllerClass, String methodName) {
		// With no class, only the method name is kept, and getControllerMethod(Class) resolves it
		// later against the class it is given.
		if (controllerClass == null) {
			controllerMethodName = methodName;
			return;
		}
		setControllerClass(controllerClass);
		setControllerMethod(controllerClass, methodName);
	}

	private void setControllerMethod(Class controllerClass, String methodName) {
		Method[] method = controllerClass.getMethods();
		// Takes the first public method with that name in getMethods order and ignores parameter
		// types, so among overloads any one of them may be picked.
		for (int i = 0; i < method.length; i++) {
			if (method[i].getName().equals(methodName)&&Modifier.isPublic(method[i].getModifiers())) {
				setControllerMethod(method[i]);
				break;
			}
		}
		if (getControllerMethod() == null) {
			throw new ConfigurationException(new Resource("nga.servlet.Message").message("m_invalid_controller_method", controllerClass
					.getName(), methodName));
		}
	}

	public void setControllerClass(Class controllerClass) {
		this.controllerClass = controllerClass;
	}

	public Method getControllerMethod() {
		return controllerMethod;
	}

	public Method getControllerMethod(Class controllerClass) {
		// The method is resolved once and cached; later calls ignore the class argument.
		if (controllerMethod == null) {
			setControllerMethod(controllerClass, controllerMethodName);
		}
		return getControllerMethod();
	}

	public void setControllerMethod(Method controllerMethod) {
		this.controllerMethod = controllerMethod;
	}

	public ParameterInfo getParameterInfo() {
		if(parameterInfo==null){
			parameterInfo=new ParameterInfo(moduleInfo);
		}
		return parameterInfo;
	}

	public ResultInfo getResultInfo() {
		if(resultInfo==null){
			resultInfo=new ResultInfo(moduleInfo);
		}
		return resultInfo;
	}

	public ResultInfo getOnErrorInfo() {
		if(onErrorInfo==null){
			onErrorInfo=new ResultInfo(moduleInfo);
		}
		return onErrorInfo;
	}

	public boolean hasOnErrorInfo(){
		// This is true only after getOnErrorInfo has been called, because that getter creates the
		// section.
		return onErrorInfo!=null;
	}
	
	public boolean hasOnForwardingInfo(){
		return onForwardingInfo!=null;
	}

	public ResultInfo getOnForwardingInfo() {
		if(onForwardingInfo==null){
			onForwardingInfo=new ResultInfo(moduleInfo);
		}
		return onForwardingInfo;
	}

	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		}else{
			return getId().compareTo(((RequestInfo) o).getId());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		return getId().equals(((RequestInfo) o).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public ModuleInfo getModuleInfo() {
		return moduleInfo;
	}

	public void setModuleInfo(ModuleInfo moduleInfo) {
		this.moduleInfo = moduleInfo;
	}
	
	public boolean hasController(){
		return controllerClass!=null||controllerMethodName!=null;
	}
	

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
	
	public boolean needAuth(){
		// The request's own setting wins over the module's, so request "false" with module "true"
		// gives false. Only "true", in any letter case, counts as needing login; "yes" gives
		// false.
		String auth=getAuth();
		if(auth!=null){
			return auth.equalsIgnoreCase("true");
		}
		// fall back to the module-wide setting
		auth=moduleInfo.getAuth();
		if(auth!=null){
			return auth.equalsIgnoreCase("true");
		}
		return false;
	}
}
