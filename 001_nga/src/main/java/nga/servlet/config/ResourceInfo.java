package nga.servlet.config;

/**
 * A message bundle of a module, by id.
 */
public class ResourceInfo {
    private String id;
    private String className;
    private String parent;

    /**
     * @param className the bundle's base name
     * @param parent the id of the resource to fall back to, or null
     */
    public ResourceInfo(String id, String className, String parent) {
        this.id = id;
        this.className = className;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public String getParent() {
        return parent;
    }
}
