package nga.util;

/**
 * Base class for simple logger.
 */
public abstract class Log {

	/**
	 * Each thread holds its own Log, so an instance set on one thread is never seen by another.
	 */
	private static ThreadLocal<Log> log = new ThreadLocal<Log>();

	/**
	 * Protected so that only subclasses, including anonymous ones, can create a Log.
	 */
	protected Log() {
	}

	/**
	 * Get log instance associated to current thread.
	 * If none is set yet, one is created through {@link ClassDictionary} and bound to the thread.
	 * @return Log instance.
	 */
	public static Log getInstance() {
		Log instance = log.get();
		// Also reached after setInstance(null), so a fresh instance is created on the next call.
		if (instance == null) {
			instance = ClassDictionary.getDefaultInstance().newInstance(Log.class);
			// Stored so that later calls on the same thread reuse this instance.
			setInstance(instance);
		}
		return instance;
	}

	/**
	 * Set log instance for current thread.
	 * To disable logging for a thread you can set mock instance as follow:
	 * <pre>
	 * Log.setInstance(new Log() {
	 * 		<include body here>
	 * });
	 * </pre>
	 * @param instance Log instance.
	 */
	public static void setInstance(Log instance) {
		log.set(instance);
	}

	public abstract void debug(Object message, Object... args);
	public abstract void debug(Object message, Throwable t);
	public abstract void debug(Throwable t);
	public abstract boolean isDebugEnabled();
	
	public abstract void info(Object message, Object... args);
	public abstract void info(Object message, Throwable t);
	public abstract void info(Throwable t);
	public abstract boolean isInfoEnabled();
	
	public abstract void warn(Object message, Object... args);
	public abstract void warn(Object message, Throwable t);
	public abstract void warn(Throwable t);
	public abstract boolean isWarnEnabled();
	
	public abstract void error(Object message, Object... args);
	public abstract void error(Object message, Throwable t);
	public abstract void error(Throwable t);
	public abstract boolean isErrorEnabled();
	
	public abstract void fatal(Object message, Object... args);
	public abstract void fatal(Object message, Throwable t);
	public abstract void fatal(Throwable t);
	public abstract boolean isFatalEnabled();
}
