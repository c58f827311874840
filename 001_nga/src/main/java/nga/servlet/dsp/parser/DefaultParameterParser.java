/*
 * Binds HTTP request parameters onto the page object graph. parse takes the parameter map from the
 * multipart parser or from the request, resets its per-parse fields, and then, for each parameter,
 * resolves the container object through getters, prepares the target (setter, array or List slot,
 * or an UpdatableByText object) with ObjectOperator, picks a PropertyValueParser, and stores the
 * parsed value and any history. Once all parameters are bound, any defined property that no
 * parameter reached raises a ConfigurationException. All of this state lives in instance fields
 * that are reset at the start of each parse.
 */
package nga.servlet.dsp.parser;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nga.model.History;
import nga.model.UpdatableByText;
import nga.model.User;
import nga.model.UserAttribute;
import nga.servlet.NameUtil;
import nga.servlet.ServiceInfo;
import nga.servlet.config.ModuleInfo;
import nga.servlet.config.PropertyInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.spi.ParameterParser;
import nga.servlet.spi.UserAuth;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;

public class DefaultParameterParser implements ParameterParser {

  /**
   * Keyed by Class: the value type a parser handles, and also the parser's own class.
   */
  private Map<Class, PropertyValueParser> valueParserMap
    = new HashMap<Class, PropertyValueParser>();

  /**
   * Containers already resolved by container name during the current parse; cleared when each
   * parse starts.
   */
  private Map<String, Object> containers = new HashMap<String, Object>(400);
  /**
   * The page object: names without a container part bind directly onto it.
   */
  private Object topContainer;
  private PropertyInfoMap propertyInfoMap;
  /**
   * Used as a set (key equals value) of defined property names that no parameter has reached yet.
   */
  private Map<String, String> unusedPropertyInfo = new HashMap<String, String>();
  private ServiceInfo serviceInfo;
  /**
   * A single placeholder shared by every parameter that has no defined property; its name and
   * module are overwritten on each such set call.
   */
  private PropertyInfo emptyPropertyInfo = new PropertyInfo(null);
  private ObjectOperator objectOperator = new ObjectOperator();
  private PropertyValue propertyValue;
  private ModuleInfo moduleInfo;
  private MultipartParameterParser multipartParameterParser = new MultipartParameterParser();
  /**
   * Read from the "check-undefined" parameter info, false by default; when true, a parameter with
   * no PropertyInfo is a configuration error.
   */
  private boolean checkUndefinedProperty;

  public void registerValueParser(Class type, PropertyValueParser parser) {
    valueParserMap.put(type, parser);
    valueParserMap.put(parser.getClass(), parser);
  }

  public boolean parse(ServiceInfo serviceInfo) throws IOException, ServletException {
    Map<String, String[]> parameterMap;
    HttpServletRequest request = serviceInfo.getRequest();
    String contentType = request.getHeader("Content-Type");
    // Any Content-Type containing multipart/form-data, including one with a boundary suffix, goes
    // to the multipart parser.
    if(contentType != null && contentType.indexOf("multipart/form-data") > -1) {
      parameterMap = multipartParameterParser.parseMultipart(serviceInfo);
    } else {
      parameterMap = serviceInfo.getRequest().getParameterMap();
    }
    return parse(serviceInfo, parameterMap);
  }

  protected boolean parse(ServiceInfo serviceInfo, Map<String, String[]> parameterMap) throws ServletException {
    // Order matters: propertyValue must exist before moduleInfo is taken from it, and message()
    // reads moduleInfo.
    containers.clear();
    topContainer = serviceInfo.getPageObject();
    this.serviceInfo = serviceInfo;
    propertyInfoMap = serviceInfo.getPropertyInfoMap();
    propertyValue = new PropertyValue(serviceInfo);
    moduleInfo = propertyValue.getModuleInfo();
    checkUndefinedProperty = serviceInfo.getParameterInfo().get("check-undefined", false);
    // Every defined property starts as unused; getPropertyInfo removes each name that a parameter
    // reaches.
    initUnusedPropertyInfo();

    try {
      boolean success = updateProperty(parameterMap);
      // Runs whatever the binding result was, so it can throw even when success is true.
      checkUnusedPropertyInfo();
      return success;
    } catch (IllegalAccessException e) {
      throw new ServletException(e);
    } catch (InvocationTargetException e) {
      // The exception thrown by the invoked getter or setter is wrapped, not the reflection
      // wrapper.
      throw new ServletException(e.getCause());
    }
  }

  /**
   * Only the first value of a multi-valued parameter is used, so a=1&a=2 binds 1. A rejected value
   * makes the result false, but the remaining parameters are still bound.
   */
  protected boolean updateProperty(Map<String, String[]> parameterMap) throws IllegalAccessException, InvocationTargetException {
    boolean success = true;
    Iterator<String> iter = parameterMap.keySet().iterator();
    while(iter.hasNext()) {
      String key = iter.next();
      // parameters with an empty name or starting with '_' are not bound to properties
      if(key.length() == 0 || key.charAt(0) == '_') {
        continue;
      }
      if(!set(key, parameterMap.get(key)[0])) {
        success = false;
      }
    }
    return success;
  }

  private void initUnusedPropertyInfo() {
    unusedPropertyInfo.clear();
    for(String propertyName : propertyInfoMap.keySet()) {
      unusedPropertyInfo.put(propertyName, propertyName);
    }
  }

  private void checkUnusedPropertyInfo() {
    if(!unusedPropertyInfo.isEmpty()) {
      // The names are joined with ", " and the trailing separator is cut, so {x, y} gives "x, y",
      // in HashMap order.
      StringBuilder sb = new StringBuilder();
      for(String name : unusedPropertyInfo.keySet()) {
        sb.append(name).append(", ");
      }
      throw new ConfigurationException(message("dspm.no_parameter", sb.substring(0, sb.length() - 2)));
    }
  }

  /**
   * Looks up the bare field name, without container or index, so the same field under two
   * containers shares one PropertyInfo.
   */
  private PropertyInfo getPropertyInfo(String fieldName) {
    PropertyInfo pi = propertyInfoMap.get(fieldName);
    if(pi != null) {
      unusedPropertyInfo.remove(fieldName);
    }
    return pi;
  }

  /**
   * Returns true when the value was stored or the optional target is absent, and false only when
   * the parser rejects the value. A missing container, an undefined property under
   * check-undefined, or a missing required target throws instead.
   */
  private boolean set(String fullName, String value) throws IllegalAccessException, InvocationTargetException {
    Object container = getContainer(NameUtil.getContainerName(fullName));
    // A container path that cannot be followed (a null value or no usable getter) is a
    // configuration error, not a parse failure.
    if(container == null) {
      throw new ConfigurationException(message("dspm.no_container", NameUtil.getContainerName(fullName)));
    }
    String fieldName = NameUtil.getFieldName(fullName);
    PropertyInfo pi = getPropertyInfo(fieldName);
    if(checkUndefinedProperty && pi == null) {
      throw new ConfigurationException(message("dspm.undefined_property", fieldName));
    }

    // init returns false only for a parameter with no PropertyInfo whose target has no usable
    // setter or updatable getter; such a parameter is skipped as a success.
    if(!objectOperator.init(container, fieldName, NameUtil.getIndex(fullName), pi != null)) {
      return true;
    }
    if(pi == null) {
      // The placeholder gets the full parameter name, container and index included.
      emptyPropertyInfo.setName(fullName);
      emptyPropertyInfo.setModuleInfo(propertyValue.getModuleInfo());
      pi = emptyPropertyInfo;
    }
    propertyValue.setup(fullName, value, pi, objectOperator.getUpdatableObject());
    propertyValue.setType(objectOperator.type);
    PropertyValueParser parser = getParameterValueParser(pi, objectOperator.type);
    if(parser.parse(propertyValue)) {
      objectOperator.set(propertyValue.getObject());
      // History is recorded only after the value has been stored.
      updateHistory(propertyValue);
      return true;
    }
    return false;
  }

  /**
   * Acts only when the property has a history-id and a user is known. The History is created on
   * first use under that id in the user's attributes. Null values are skipped, and values that are
   * not Strings are added through toString when the cast fails.
   */
  private void updateHistory(PropertyValue propertyValue) {
    String historyId = propertyValue.getPropertyInfo().get("history-id");
    if(historyId != null) {
      User user = UserAuth.getUser(serviceInfo);
      if(user == null) {
        return;
      }
      UserAttribute userAttr = user.getAttribute();
      History history = (History) userAttr.get(historyId);
      if(history == null) {
        history = new History();
        userAttr.put(historyId, history);
      }
      Object value = propertyValue.getObject();
      try {
        if(value != null) {
          history.add((String) value);
        }
      } catch(ClassCastException e) {
        history.add(value.toString());
      }
    }
  }

  /**
   * Chooses in this order: a parser named by the PropertyInfo, then one registered for exactly
   * this type, then the text-convertible parser for UpdatableByText types; any other type is a
   * configuration error. The lookup is exact, so a parser registered for Number is not found for
   * Integer.
   */
  private PropertyValueParser getParameterValueParser(PropertyInfo pi, Class type) {
    PropertyValueParser parser;
    if(pi != null) {
      String parserName = PropertyValueParser.getParser(pi);
      if(parserName != null) {
        return getPropertyParser(parserName);
      }
    }
    parser = valueParserMap.get(type);
    if(parser == null) {
      if(UpdatableByText.class.isAssignableFrom(type)) {
        parser = PropertyValueParserCollection.FOR_TEXTCONVERTIBLE;
      } else {
        throw new ConfigurationException(message("dspm.no_parser", type.getSimpleName()));
      }
    }
    return parser;
  }

  /**
   * On first use the class is loaded and created with its no-argument constructor, and the
   * instance is cached under its Class; a failure to load, create or cast it becomes a
   * ConfigurationException.
   */
  private PropertyValueParser getPropertyParser(String parserName) {
    PropertyValueParser parser = valueParserMap.get(parserName);
    if(parser == null) {
      try {
        Class c = Class.forName(parserName);
        parser = (PropertyValueParser)c.newInstance();
        valueParserMap.put(c, parser);
      } catch(Exception e) {
        throw new ConfigurationException(message("invalid_class", parserName), e);
      }
    }
    return parser;
  }

  /**
   * Resolves a container name recursively: the parent name is resolved first, down to the page
   * object for a null name, and then this segment's getter is called on it. For an array or List
   * return type, the name's index picks the element. Each resolved name is cached, so shared
   * prefixes are resolved once per parse; a null at any step is returned without caching.
   */
  private Object getContainer(String name) throws IllegalAccessException, InvocationTargetException {
    if(name == null) {
      return topContainer;
    }
    Object container = containers.get(name);
    if(container == null) {
      Object parent = getContainer(NameUtil.getContainerName(name));
      if(parent == null) {
        return null;
      }
      Method m = MethodOperator.getGetterMethod(parent.getClass(), NameUtil.getFieldName(name));
      // only properties of the container's own classes are traversed, never java.lang.Object's (getClass)
      if(m == null || m.getDeclaringClass() == Object.class) {
        return null;
      }
      Class rt = m.getReturnType();
      container = MethodOperator.get(m, parent);
      if(container == null) {
        return null;
      }
      if(rt.isArray()) {
        container = Array.get(container, NameUtil.getIndex(name));
      } else if(List.class.isAssignableFrom(rt)) {
        container = ((List)container).get(NameUtil.getIndex(name));
      }
      containers.put(name, container);
    }
    return container;
  }

  private String message(String key, Object... args) {
    return moduleInfo.getMessage(key, args);
  }

  /**
   * Target of the parameter being bound: an array or List slot, a setter on the container, or an
   * UpdatableByText object read by a getter. One instance is reused, and init resets it for each
   * parameter.
   */
  private class ObjectOperator {
    Class type;
    Object container;
    Method setterMethod;
    UpdatableByText updatableObject;
    Class arrayType;
    Object array;
    String fieldName;
    int index;

    public UpdatableByText getUpdatableObject() {
      return updatableObject;
    }

    /**
     * Writes into the slot when init chose an indexed target, and otherwise calls the setter; when
     * init found neither, nothing is written here.
     */
    public void set(Object value) throws IllegalAccessException, InvocationTargetException {
      if(array != null) {
        if(arrayType.isArray()) {
          Array.set(array, index, value);
        } else if(List.class.isAssignableFrom(arrayType)) {
          ((List)array).set(index, value);
        } else {
          throw new ConfigurationException(message("dspm.invalid_list_type", fieldName, arrayType));
        }
      } else if(setterMethod != null) {
        MethodOperator.set(setterMethod, container, value);
      }
    }

    /**
     * Reads the collection through the property's getter. The element type is the array's
     * component type or, for a List, the class of its first non-null element. When that type is
     * UpdatableByText, the current element at index is kept for updating.
     */
    private void initArrayType(Object container, String propertyName) throws IllegalAccessException, InvocationTargetException {
      Method getterMethod = MethodOperator.getGetterMethod(container.getClass(), propertyName);
      if(getterMethod == null) {
        throw new ConfigurationException(message("dspm.no_getter_method", container.getClass().getName(), propertyName));
      }
      arrayType = getterMethod.getReturnType();
      array = MethodOperator.get(getterMethod, container);
      if(array == null) {
        throw new ConfigurationException(message("dspm.null_array", propertyName));
      }
      if(arrayType.isArray()) {
        type = arrayType.getComponentType();
        if(UpdatableByText.class.isAssignableFrom(type)) {
          updatableObject = (UpdatableByText)Array.get(array, index);
        }
      } else if(List.class.isAssignableFrom(arrayType)) {
        type = getElementClass((List)array);
        if(UpdatableByText.class.isAssignableFrom(type)) {
          updatableObject = (UpdatableByText)((List)array).get(index);
        }
      } else {
        throw new ConfigurationException(message("dspm.invalid_list_type", propertyName, arrayType));
      }
    }

    /**
     * Indexed names take the collection path. Otherwise a setter is preferred; with no setter, a
     * getter whose type is UpdatableByText supplies an object to update. When the setter takes an
     * UpdatableByText and a getter exists, the getter's type and current object are used as well.
     * A target that cannot be found throws if required and returns false if not.
     */
    public boolean init(Object container, String propertyName, int index, boolean required) throws IllegalAccessException, InvocationTargetException {
      // Clears what the previous parameter left, so no target carries over into this one.
      type = null;
      updatableObject = null;
      array = null;
      arrayType = null;
      setterMethod = null;
      this.container = container;
      fieldName = propertyName;
      this.index = index;

      if(index > -1) {
        initArrayType(container, propertyName);
        return true;
      }
      setterMethod =
        MethodOperator.getSetterMethod(container.getClass(), propertyName);
      if(setterMethod == null) {
        Method getterMethod =
          MethodOperator.getGetterMethod(
            container.getClass(), propertyName);
        if(getterMethod == null) {
          if(required) {
            throw new ConfigurationException(message("dspm.no_setter_method", container.getClass().getName(), propertyName));
          } else {
            return false;
          }
        }
        type = getterMethod.getReturnType();
        if(!UpdatableByText.class.isAssignableFrom(type)) {
          if(required) {
            throw new ConfigurationException(message("dspm.no_setter_method", container.getClass().getName(), propertyName));
          } else {
            return false;
          }
        }
        updatableObject = (UpdatableByText)MethodOperator.get(getterMethod, container);
      } else {
        Class[] pt = setterMethod.getParameterTypes();
        // A setter without parameters is treated the same as a missing setter.
        if(pt == null || pt.length == 0) {
          if(required) {
            throw new ConfigurationException(message("dspm.invalid_setter_method", container.getClass().getName(), propertyName));
          } else {
            return false;
          }
        }
        type = pt[0];
        if(UpdatableByText.class.isAssignableFrom(type)) {
          Method getterMethod =
            MethodOperator.getGetterMethod(container.getClass(), propertyName);
          if(getterMethod != null) {
            type = getterMethod.getReturnType();
            updatableObject = (UpdatableByText)MethodOperator.get(getterMethod, container);
          }
        }
      }
      return true;
    }

    // element type of a list, taken from its first non-null element
    private Class getElementClass(List list) {
      for(int i = 0; i < list.size(); i++) {
        Object o = list.get(i);
        if(o != null) {
          return o.getClass();
        }
      }
      // For an empty or all-null list no element type can be found.
      return null;
    }
  }
}
