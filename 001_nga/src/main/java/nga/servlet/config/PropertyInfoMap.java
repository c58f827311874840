package nga.servlet.config;

import java.util.HashMap;

/**
 * The properties of a parameter, by name.
 */
public class PropertyInfoMap extends HashMap<String, PropertyInfo> {
    private static final long serialVersionUID = 1L;
}
