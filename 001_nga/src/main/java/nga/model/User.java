/*
 * Holds a user's id, password, authorization flag and attribute map. Roles are not a field of
 * their own but an array kept in the attribute map under a fixed key, so replacing the map through
 * setAttribute also replaces the roles. hasRole compares each role with Checker.equals and answers
 * false when no roles were set.
 */
package nga.model;

import nga.util.Checker;

public class User {
	private static final String ROLES = "nga.roles";

	private String userId;
	private String password;
	private boolean authorized;
	private UserAttribute attribute = new UserAttribute();


	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public void setAttribute(UserAttribute attribute) {
		this.attribute = attribute;
	}

	public UserAttribute getAttribute() {
		return attribute;
	}

	public void setRoles(String[] roles) {
		getAttribute().put(ROLES, roles);
	}

	public String[] getRoles() {
		// A value under the roles key that is not a String array makes this cast throw
		// ClassCastException.
		return (String[])getAttribute().get(ROLES);
	}

	public boolean hasRole(String role) {
		String[] roles = getRoles();
		if (roles == null) {
			return false;
		}
		for (int i = 0; i < roles.length; i++) {
			if (Checker.equals(roles[i], role)) {
				return true;
			}
		}
		return false;
	}


}
