/*
 * Describes how a request's parameters are read: besides the inherited attributes, it keeps the
 * ParameterParser class, a per-property map and a defined flag. The property map is created with
 * the object and the getter returns that same instance, so callers fill it in place.
 */
package nga.servlet.config;

import nga.servlet.spi.ParameterParser;

public class ParameterInfo extends ConfigurationInfo{
    private static final long serialVersionUID = 1L;

    private Class<ParameterParser> parser;
    private PropertyInfoMap propertyMap=new PropertyInfoMap();
    private boolean defined;
    
    public ParameterInfo(ModuleInfo moduleInfo){
        super(moduleInfo);
    }
    
    public Class<ParameterParser> getParser() {
        return parser;
    }
    
    public void setParser(Class<ParameterParser> parser) {
        this.parser = parser;
    }
    
    public PropertyInfoMap getPropertyInfoMap(){
        return propertyMap;
    }

    public boolean isDefined() {
        return defined;
    }

    public void setDefined(boolean defined) {
        this.defined = defined;
    }

}
