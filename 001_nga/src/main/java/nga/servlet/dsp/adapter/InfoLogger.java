/*
 * Writes log lines for each servlet adapter hook: servlet init and destroy, session creation and
 * end, request begin, end, abort and forwarding, and the start and end of each controller method
 * call. Timings come from two fields on the instance: begin stores beginTime, which end and abort
 * subtract to report elapsed milliseconds, and checkParameter stores checkingTime, which
 * editResult subtracts. Each pair is only meaningful when its first call came before its second on
 * the same instance.
 */
package nga.servlet.dsp.adapter;

import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.dsp.DefaultLogWriter;
import nga.servlet.spi.CongaServletAdapter;

public class InfoLogger extends CongaServletAdapter {

  private static final String INFO_LEVEL = "INFO ";

  private long beginTime, checkingTime;

  /**
   * Servlet-level events have no ServiceInfo, so they are written through DefaultLogWriter with
   * the servlet and, for sessionDestroyed, the session.
   */
  public void init(CongaServlet servlet) throws ServletException {
    DefaultLogWriter.log(servlet, INFO_LEVEL, null, null, "init", null);
  }

  public void destroy(CongaServlet servlet) {
    DefaultLogWriter.log(servlet, INFO_LEVEL, null, null, "destroy", null);
  }

  public void sessionCreated(ServiceInfo serviceInfo) throws ServletException {
    serviceInfo.getLog().info("sessionCreated");
  }

  public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
    DefaultLogWriter.log(servlet, INFO_LEVEL, session, null, "sessionDestroyed", null);
  }

  public void begin(ServiceInfo serviceInfo) throws ServletException {
    serviceInfo.getLog().info("begin");
    beginTime = System.currentTimeMillis();
  }

  public void end(ServiceInfo serviceInfo, String requestId) {
    serviceInfo.getLog().info("end [" + (System.currentTimeMillis() - beginTime) + "ms]");
  }

  public void abort(ServiceInfo serviceInfo, Throwable exception) throws ServletException {
    // Logged at error level with the time since begin; the exception itself is not written.
    serviceInfo.getLog().error("abort [" + (System.currentTimeMillis() - beginTime) + "ms]");
  }

  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] param) throws ServletException {
    // Without a method there is no controller call to time, so checkingTime keeps its earlier
    // value.
    if(method != null) {
      serviceInfo.getLog().info("exec-s (" + method.getDeclaringClass().getName() + "." + method.getName() + ")");
      checkingTime = System.currentTimeMillis();
    }
    // Logging never rejects the parameters.
    return true;
  }

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object resultObject) throws ServletException {
    if(method != null) {
      serviceInfo.getLog().info
        ("exec-e (" + method.getDeclaringClass().getName() + "." + method.getName() + ") [" + (System.currentTimeMillis() - checkingTime) + "ms]");
    }
  }

  public void forwarding(ServiceInfo serviceInfo, String oldRequestId, String newRequestId) throws ServletException {
    serviceInfo.getLog().info("forward (" + oldRequestId + " -> " + newRequestId+ ")");
  }

}
