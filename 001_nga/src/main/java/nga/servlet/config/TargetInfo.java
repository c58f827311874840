package nga.servlet.config;

/**
 * One element of a result: the property it shows, with the target elements nested in it.
 */
public class TargetInfo extends ConfigurationInfo {
    private static final long serialVersionUID = 1L;

    private TargetInfoList children;

    public TargetInfo(ModuleInfo moduleInfo) {
        super(moduleInfo);
    }

    /**
     * The property of the result object to show, or null.
     */
    public String getName() {
        return get("name");
    }

    public String getType() {
        return get("type");
    }

    /**
     * The path of a resource to include in place of a value, or null.
     */
    public String getInclude() {
        return get("include");
    }

    /**
     * Null when the target element has no child nodes.
     */
    public TargetInfoList getChildren() {
        return children;
    }

    public void setChildren(TargetInfoList children) {
        this.children = children;
    }
}
