/*
 * Refuses a controller call when the request needs authentication and no authorized user is found,
 * first calling the login dialog request with the current request id.
 */
package nga.servlet.dsp.adapter;

import java.lang.reflect.Method;

import javax.servlet.ServletException;

import nga.model.User;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.CongaServletAdapter;
import nga.servlet.spi.UserAuth;

public class AuthCheck extends CongaServletAdapter {

  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] param) throws ServletException {
    // Requests that need no authentication pass without a user lookup.
    if(!serviceInfo.getRequestInfo().needAuth()) {
      return true;
    }
    User user = UserAuth.getUser(serviceInfo);
    if(user == null || !user.isAuthorized()) {
      serviceInfo.call("dsp.show-login-dialog.r", serviceInfo.getRequestId());
      return false;
    }
    return true;
  }

}
