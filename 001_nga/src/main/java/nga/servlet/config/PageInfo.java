package nga.servlet.config;

/**
 * A page of a module: the class of its page object, by id.
 */
@SuppressWarnings("rawtypes")
public class PageInfo {
    private String id;
    private Class pageClass;

    public PageInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Class getPageClass() {
        return pageClass;
    }

    public void setPageClass(Class pageClass) {
        this.pageClass = pageClass;
    }
}
