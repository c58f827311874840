package nga.servlet.spi;

import javax.servlet.ServletException;

import nga.model.User;
import nga.servlet.ServiceInfo;

/**
 * Keeps the attributes of users between sessions. Static operations delegate to the single
 * instance supplied by serviceInfo, as UserAuth does.
 */
public abstract class UserStorage {
	protected UserStorage() {}

	private static UserStorage getInstance(ServiceInfo serviceInfo) {
		return serviceInfo.getSingleInstance(UserStorage.class);
	}

	/**
	 * Gives the user the attributes stored for the user id.
	 */
	public static void load(ServiceInfo serviceInfo, User user) throws ServletException {
		getInstance(serviceInfo).handleLoad(serviceInfo, user);
	}

	protected abstract void handleLoad(ServiceInfo serviceInfo, User user) throws ServletException;

	/**
	 * Stores the user's attributes.
	 */
	public static void save(ServiceInfo serviceInfo, User user) throws ServletException {
		getInstance(serviceInfo).handleSave(serviceInfo, user);
	}

	protected abstract void handleSave(ServiceInfo serviceInfo, User user) throws ServletException;
}
