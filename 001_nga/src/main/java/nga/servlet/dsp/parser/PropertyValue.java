package nga.servlet.dsp.parser;

import nga.servlet.ServiceInfo;
import nga.servlet.config.ModuleInfo;
import nga.servlet.config.PropertyInfo;

/**
 * One request parameter on its way to a property: its name and text, the type of the property, and
 * the value a PropertyValueParser makes of them.
 */
public class PropertyValue {

  private ServiceInfo serviceInfo;
  private String name;
  private String text;
  private PropertyInfo propertyInfo;
  private Object updatableObject;
  private Class type;
  private Object object;

  public PropertyValue(ServiceInfo serviceInfo) {
    this.serviceInfo = serviceInfo;
  }

  public ModuleInfo getModuleInfo() {
    return serviceInfo.getRequestInfo().getModuleInfo();
  }

  /**
   * @param name the parameter name, such as "detail[0].quantity"
   * @param updatableObject the property's current object when it is updated by text, else null
   */
  public void setup(String name, String text, PropertyInfo propertyInfo, Object updatableObject) {
    this.name = name;
    this.text = text;
    this.propertyInfo = propertyInfo;
    this.updatableObject = updatableObject;
    object = null;
  }

  public String getName() {
    return name;
  }

  public String getText() {
    return text;
  }

  public PropertyInfo getPropertyInfo() {
    return propertyInfo;
  }

  public Object getUpdatableObject() {
    return updatableObject;
  }

  /**
   * The type of the property the value is for.
   */
  public Class getType() {
    return type;
  }

  public void setType(Class type) {
    this.type = type;
  }

  public Object getObject() {
    return object;
  }

  public void setObject(Object object) {
    this.object = object;
  }

  /**
   * Records an error item for the parameter with the message of key, given the name, the text and
   * the exception as its arguments.
   */
  public void setError(String key, Exception e) {
    serviceInfo.getErrorInfo().add(name, text, key, name, text, e);
  }
}
