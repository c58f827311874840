package nga.servlet.dsp.parser;

import nga.servlet.config.PropertyInfo;

/**
 * Makes the value of a property from the text of a request parameter.
 */
public abstract class PropertyValueParser {

  /**
   * Sets the object of the value.
   * @return false when the text does not give a value; an error is recorded then
   */
  public abstract boolean parse(PropertyValue value);

  /**
   * The class name of the parser that the property names in its "parser" attribute, or null.
   */
  public static String getParser(PropertyInfo pi) {
    return pi.get("parser");
  }
}
