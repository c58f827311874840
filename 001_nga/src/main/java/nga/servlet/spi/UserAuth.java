/*
 * Static login, logout, current-user and set-password calls look up the UserAuth instance held by
 * the ServiceInfo and delegate to its matching protected handle method, which subclasses
 * implement.
 */
package nga.servlet.spi;

import javax.servlet.ServletException;

import nga.model.User;
import nga.servlet.ServiceInfo;

public abstract class UserAuth {
	protected UserAuth() {}

    /**
     * Every static call fetches the instance again rather than keeping it in a field.
     */
    private static UserAuth getInstance(ServiceInfo serviceInfo) {
    	return serviceInfo.getSingleInstance(UserAuth.class);
    }

    public static void login(ServiceInfo serviceInfo, User user)
    throws ServletException {
    	getInstance(serviceInfo).handleLogin(serviceInfo, user);
    }

    protected abstract void handleLogin(ServiceInfo serviceInfo, User user)
	throws ServletException;

    public static void logout(ServiceInfo serviceInfo)
    throws ServletException {
    	getInstance(serviceInfo).handleLogout(serviceInfo);
    }

    protected abstract void handleLogout(ServiceInfo serviceInfo)
	throws ServletException;

    /**
     * Unlike the other operations, getUser declares no ServletException, so handleGetUser can only
     * fail with unchecked exceptions.
     */
    public static User getUser(ServiceInfo serviceInfo) {
    	return getInstance(serviceInfo).handleGetUser(serviceInfo);
    }

    protected abstract User handleGetUser(ServiceInfo serviceInfo);

    public static void setPassword(ServiceInfo serviceInfo,
    User user) throws ServletException {
    	getInstance(serviceInfo).handleSetPassword(serviceInfo, user);
    }

    protected abstract void handleSetPassword(ServiceInfo serviceInfo,
    User user) throws ServletException;
}
