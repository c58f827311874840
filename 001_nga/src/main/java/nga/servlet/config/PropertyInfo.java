/*
 * Holds the configuration of one property, whose name is stored under the attribute "name".
 * Comparison, equality and hashing all use that name alone, so these objects sort and hash by
 * name.
 */
package nga.servlet.config;

@SuppressWarnings("rawtypes")
public class PropertyInfo extends ConfigurationInfo implements Comparable{
    private static final long serialVersionUID = 1L;
    
    public PropertyInfo(ModuleInfo moduleInfo){
        // Starts with room for 20 attributes and an empty name, so getName is non-null until a
        // null name is set.
        super(moduleInfo,20);
        setName("");
    }
    
    public String getName() {
        return get("name");
    }
    
    public void setName(String name) {
        put("name",name);
    }

    public int compareTo(Object o){
        return getName().compareTo(((PropertyInfo)o).getName());
    }
    
    @Override
    public boolean equals(Object o){
        if(o==null){
            return false;
        }
        return getName().equals(((PropertyInfo)o).getName());
    }
    
    @Override
    public int hashCode(){
        return getName().hashCode();
    }

}
