package nga.servlet.spi;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;

public abstract class LogWriter {
	private boolean initialized;

	protected LogWriter() {}

	/**
	 * The shared instance comes from serviceInfo. init runs with the servlet only on first
	 * retrieval. The flag is set only after init returns, so if init throws, the next call tries
	 * it again. The check and init are synchronized on the instance, so init runs once.
	 */
	public static LogWriter getInstance(ServiceInfo serviceInfo) {
		LogWriter logWriter = serviceInfo.getSingleInstance(LogWriter.class);
		synchronized (logWriter) {
			if (!logWriter.initialized) {
				logWriter.init(serviceInfo.getServlet());
				logWriter.initialized = true;
			}
		}
    	return logWriter;
    }

    protected abstract void init(CongaServlet servlet);

    public abstract void debug(ServiceInfo serviceInfo, Object message);
    public abstract void debug(ServiceInfo serviceInfo, Object message, Throwable t);
    public abstract boolean isDebugEnabled();
    public abstract void info (ServiceInfo serviceInfo, Object message);
    public abstract void info (ServiceInfo serviceInfo, Object message, Throwable t);
    public abstract boolean isInfoEnabled();
    public abstract void warn(ServiceInfo serviceInfo, Object message);
    public abstract void warn(ServiceInfo serviceInfo, Object message, Throwable t);
    public abstract boolean isWarnEnabled();
    public abstract void error (ServiceInfo serviceInfo, Object message);
    public abstract void error (ServiceInfo serviceInfo, Object message, Throwable t);
    public abstract boolean isErrorEnabled();
    public abstract void fatal (ServiceInfo serviceInfo, Object message);
    public abstract void fatal (ServiceInfo serviceInfo, Object message, Throwable t);
    public abstract boolean isFatalEnabled();
}
