/*
 * Holds a module's configuration attributes as name-value strings, and ties each map to a
 * ModuleInfo so that get can resolve indirect values through that module's texts. Values that are
 * null or empty, or that do not start with the tag, come back exactly as stored.
 */
package nga.servlet.config;

import nga.util.ConfigurationMap;

public class ConfigurationInfo extends ConfigurationMap{
    private static final long serialVersionUID = 1L;

    private ModuleInfo moduleInfo;
    
    public ConfigurationInfo(ModuleInfo moduleInfo,int initialCapacity,float loadFactor){
        super(initialCapacity,loadFactor);
        this.moduleInfo=moduleInfo;
    }
    
    public ConfigurationInfo(ModuleInfo moduleInfo,int initialCapacity){
        super(initialCapacity);
        this.moduleInfo=moduleInfo;
    }
    
    /**
     * Uses the superclass's default capacity; the module can also be replaced later through
     * setModuleInfo.
     */
    public ConfigurationInfo(ModuleInfo moduleInfo){
        setModuleInfo(moduleInfo);
    }

    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
    
    @Override
    public String get(String attrName){
        String value=super.get(attrName);
        // a value starting with the module's resource tag is a key into the module's texts
        if(value!=null&&value.length()>0&&value.charAt(0)==moduleInfo.resourceTag){
            return moduleInfo.getText(value.substring(1));
        }else{
            return value;
        }
    }
}
