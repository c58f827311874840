package nga.servlet.dsp.controller;

import java.io.File;

import javax.servlet.ServletException;

import nga.model.User;
import nga.servlet.ServiceInfo;
import nga.servlet.dsp.DefaultUserAuth;
import nga.servlet.spi.UserAuth;

/**
 * Registers users, and logs them in and out for the requests of the dsp module.
 */
public class UserController {

    /**
     * Registers the user with its password.
     * @throws ServletException when the user id is empty or already taken
     */
    public void addUser(ServiceInfo serviceInfo, User user) throws ServletException {
        String userId = user.getUserId();
        if (userId == null || userId.length() == 0) {
            throw new ServletException(message(serviceInfo, "dspm.empty_user_id"));
        }
        File file = DefaultUserAuth.getPasswordFile(serviceInfo.getServlet(), userId);
        if (file != null && file.exists()) {
            throw new ServletException(message(serviceInfo, "dspm.user_id_taken", userId));
        }
        UserAuth.setPassword(serviceInfo, user);
    }

    /**
     * Logs the user in, or sets an error message when the id or password is wrong.
     */
    public void login(ServiceInfo serviceInfo, User user) throws ServletException {
        UserAuth.login(serviceInfo, user);
        if (!user.isAuthorized()) {
            serviceInfo.setErrorMessage("dspm.login_failed");
        }
    }

    public void logout(ServiceInfo serviceInfo) throws ServletException {
        UserAuth.logout(serviceInfo);
    }

    private String message(ServiceInfo serviceInfo, String key, Object... args) {
        return serviceInfo.getRequestInfo().getModuleInfo().getMessage(key, args);
    }
}
