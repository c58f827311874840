package nga.servlet.config;

import java.util.HashMap;
import java.util.Map;

import nga.util.Resource;

/**
 * A module's configuration: its resources, pages and requests, with those of the modules it
 * includes.
 */
public class ModuleInfo {
    private String id;
    private String auth;
    private Map<String, ResourceInfo> resourceInfoMap = new HashMap<String, ResourceInfo>();
    private Map<String, PageInfo> pageInfoMap = new HashMap<String, PageInfo>();
    private Map<String, RequestInfo> requestInfoMap = new HashMap<String, RequestInfo>();

    /**
     * A configuration value that starts with this character is a key into the module's texts.
     */
    final char resourceTag;

    public ModuleInfo(String id, char resourceTag) {
        this.id = id;
        this.resourceTag = resourceTag;
    }

    /**
     * The module name, such as "/order".
     */
    public String getId() {
        return id;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    /**
     * @return the resource that had the id before, or null
     */
    public ResourceInfo setResourceInfo(String id, ResourceInfo resourceInfo) {
        return resourceInfoMap.put(id, resourceInfo);
    }

    /**
     * @return the page that had the id before, or null
     */
    public PageInfo setPageInfo(String id, PageInfo pageInfo) {
        return pageInfoMap.put(id, pageInfo);
    }

    public PageInfo getPageInfo(String id) {
        return pageInfoMap.get(id);
    }

    public void setRequestInfo(String id, RequestInfo requestInfo) {
        requestInfo.setModuleInfo(this);
        requestInfoMap.put(id, requestInfo);
    }

    public RequestInfo getRequestInfo(String id) {
        return requestInfoMap.get(id);
    }

    public String getText(String key) {
        return getMessage(key);
    }

    /**
     * A key "rid.name" is the message "name" of the resource "rid", or of its parents in turn. Any
     * other key, or one that none of them has, comes back as it is.
     */
    public String getMessage(String key, Object... args) {
        int index = key.indexOf('.');
        if (index > 0) {
            String name = key.substring(index + 1);
            ResourceInfo resourceInfo = resourceInfoMap.get(key.substring(0, index));
            while (resourceInfo != null) {
                String message = Resource.findMessage(resourceInfo.getClassName(), name, args);
                if (message != null) {
                    return message;
                }
                resourceInfo = resourceInfoMap.get(resourceInfo.getParent());
            }
        }
        return key;
    }
}
