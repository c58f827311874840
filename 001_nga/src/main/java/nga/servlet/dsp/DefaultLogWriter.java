/*
 * Formats each message as one line, "level [session id] [request id] message", and hands it to the
 * servlet's log, with the throwable when one is given. Each instance method takes the servlet, the
 * session and the request id from its ServiceInfo and passes them to the static log, which needs
 * no ServiceInfo. Every level reports itself enabled, so nothing is filtered here, and init has
 * nothing to set up.
 */
package nga.servlet.dsp;

import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.LogWriter;

/**
 * Writes every level through the servlet's log, one line a message.
 */
public class DefaultLogWriter extends LogWriter {

    /**
     * Each prefix ends in a space so the opening bracket follows it, as in "WARN [s1] [/order/x.r]
     * text".
     */
    private static final String DEBUG = "DEBUG ";
    private static final String INFO = "INFO ";
    private static final String WARN = "WARN ";
    private static final String ERROR = "ERROR ";
    private static final String FATAL = "FATAL ";

    /**
     * Writes "level [session id] [request id] message", with the stack trace of t when it is not
     * null. A null session or request id leaves its brackets empty.
     */
    public static void log(CongaServlet servlet, String level, HttpSession session, String requestId, Object message, Throwable t) {
        // For example, INFO with session "s1", a null request id and the message "done" gives
        // "INFO [s1] [] done"; a null message is printed as "null".
        String line = level + "[" + (session == null ? "" : session.getId()) + "] ["
            + (requestId == null ? "" : requestId) + "] " + message;
        if (t == null) {
            servlet.log(line);
        } else {
            // The two-argument servlet log also writes the throwable's stack trace.
            servlet.log(line, t);
        }
    }

    /**
     * ServiceInfo.getSession calls request.getSession(), which makes a session when there is none,
     * so logging by this path can start a session.
     */
    private void log(ServiceInfo serviceInfo, String level, Object message, Throwable t) {
        log(serviceInfo.getServlet(), level, serviceInfo.getSession(), serviceInfo.getRequestId(), message, t);
    }

    /**
     * Nothing is kept, since each message brings its servlet through ServiceInfo.
     */
    @Override
    protected void init(CongaServlet servlet) {
    }

    @Override
    public void debug(ServiceInfo serviceInfo, Object message) {
        log(serviceInfo, DEBUG, message, null);
    }

    @Override
    public void debug(ServiceInfo serviceInfo, Object message, Throwable t) {
        log(serviceInfo, DEBUG, message, t);
    }

    /**
     * Each is...Enabled method returns true, so callers that test it before building a message
     * never skip one.
     */
    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void info(ServiceInfo serviceInfo, Object message) {
        log(serviceInfo, INFO, message, null);
    }

    @Override
    public void info(ServiceInfo serviceInfo, Object message, Throwable t) {
        log(serviceInfo, INFO, message, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public void warn(ServiceInfo serviceInfo, Object message) {
        log(serviceInfo, WARN, message, null);
    }

    @Override
    public void warn(ServiceInfo serviceInfo, Object message, Throwable t) {
        log(serviceInfo, WARN, message, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void error(ServiceInfo serviceInfo, Object message) {
        log(serviceInfo, ERROR, message, null);
    }

    @Override
    public void error(ServiceInfo serviceInfo, Object message, Throwable t) {
        log(serviceInfo, ERROR, message, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void fatal(ServiceInfo serviceInfo, Object message) {
        log(serviceInfo, FATAL, message, null);
    }

    @Override
    public void fatal(ServiceInfo serviceInfo, Object message, Throwable t) {
        log(serviceInfo, FATAL, message, t);
    }

    @Override
    public boolean isFatalEnabled() {
        return true;
    }

}
