/*
 * Logging front end that forwards each level's calls to a LogWriter obtained for the service,
 * passing the ServiceInfo with every entry. init must run before any other method, because it sets
 * both fields. String messages become module text for the current request, with the varargs as
 * message arguments; other objects pass through unchanged.
 */
package nga.servlet.dsp;

import nga.servlet.ServiceInfo;
import nga.servlet.config.RequestInfo;
import nga.servlet.spi.CongaServletLog;
import nga.servlet.spi.LogWriter;

public class DefaultCongaServletLog extends CongaServletLog {

    private ServiceInfo serviceInfo;
    private LogWriter logWriter;

    @Override
    public void init(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        this.logWriter = LogWriter.getInstance(serviceInfo);
    }

    @Override
    public void debug(Object message, Object... args) {
        // The level check runs first, so the message lookup is skipped when the level is off.
        if (isDebugEnabled()) {
            logWriter.debug(serviceInfo, getMessage(message, args));
        }
    }

    // string messages are resolved as message keys of the current request's module
    private Object getMessage(Object message, Object... args) {
        if (message instanceof String) {
            RequestInfo ri = serviceInfo.getRequestInfo();
            // Without request info there is no module to look up in, so the raw string is logged.
            // For example, debug("m_x", 1) logs the module text for m_x with argument 1 when a
            // request is set, and otherwise just m_x.
            if (ri != null) {
                return ri.getModuleInfo().getMessage((String) message, args);
            } else {
                return message;
            }
        } else {
            return message;
        }
    }

    @Override
    public void debug(Object message, Throwable t) {
        if (isDebugEnabled()) {
            // A message paired with a Throwable is looked up with no arguments, and the Throwable
            // goes to the writer separately.
            logWriter.debug(serviceInfo, getMessage(message), t);
        }
    }

    @Override
    public void debug(Throwable t) {
        if (isDebugEnabled()) {
            // The Throwable's own message becomes the message, so with request info set it is also
            // looked up as a module message key. A null message is not a String and passes through
            // as null.
            debug(t.getMessage(), t);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return logWriter.isDebugEnabled();
    }

    @Override
    public void info(Object message, Object... args) {
        if (isInfoEnabled()) {
            logWriter.info(serviceInfo, getMessage(message, args));
        }
    }

    @Override
    public void info(Object message, Throwable t) {
        if (isInfoEnabled()) {
            logWriter.info(serviceInfo, getMessage(message), t);
        }
    }

    @Override
    public void info(Throwable t) {
        if (isInfoEnabled()) {
            info(t.getMessage(), t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return logWriter.isInfoEnabled();
    }

    @Override
    public void warn(Object message, Object... args) {
        if (isWarnEnabled()) {
            logWriter.warn(serviceInfo, getMessage(message, args));
        }
    }

    @Override
    public void warn(Object message, Throwable t) {
        if (isWarnEnabled()) {
            logWriter.warn(serviceInfo, getMessage(message), t);
        }
    }

    @Override
    public void warn(Throwable t) {
        if (isWarnEnabled()) {
            warn(t.getMessage(), t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return logWriter.isWarnEnabled();
    }

    @Override
    public void error(Object message, Object... args) {
        if (isErrorEnabled()) {
            logWriter.error(serviceInfo, getMessage(message, args));
        }
    }

    @Override
    public void error(Object message, Throwable t) {
        if (isErrorEnabled()) {
            logWriter.error(serviceInfo, getMessage(message), t);
        }
    }

    @Override
    public void error(Throwable t) {
        if (isErrorEnabled()) {
            error(t.getMessage(), t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return logWriter.isErrorEnabled();
    }

    @Override
    public void fatal(Object message, Object... args) {
        if (isFatalEnabled()) {
            logWriter.fatal(serviceInfo, getMessage(message, args));
        }
    }

    @Override
    public void fatal(Object message, Throwable t) {
        if (isFatalEnabled()) {
            logWriter.fatal(serviceInfo, getMessage(message), t);
        }
    }

    @Override
    public void fatal(Throwable t) {
        if (isFatalEnabled()) {
            fatal(t.getMessage(), t);
        }
    }

    @Override
    public boolean isFatalEnabled() {
        return logWriter.isFatalEnabled();
    }

}
