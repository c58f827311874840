/*
 * Writes log messages to standard output, with every level enabled. Each public logging method
 * checks its level's isXxxEnabled method, builds the text with getMessage and hands it to one of
 * the two print helpers. Overloads that take a Throwable also print its stack trace. Messages are
 * formatted only when extra arguments are given, using the locale from UserLocale.
 */
package nga.util.impl;

import java.util.Formatter;

import nga.util.Log;
import nga.util.UserLocale;

public class Debug extends Log {
	/**
	 * Turns the message into text, with a null message becoming "null". If there are arguments,
	 * the text is used as a java.util.Formatter pattern: ("%d items", 3) gives "3 items".
	 */
	private String getMessage(Object message, Object... args) {
		String text = null;
		if (message == null) {
			text = "null";
		} else {
			text = message.toString();
		}
		// Formatting is skipped when there are no arguments, so a plain message such as "100%" is
		// printed as it is instead of being parsed as a pattern, which would throw.
		if (args != null && args.length != 0) {
			return new Formatter(UserLocale.getLocale()).format(text, args).toString();
		}
		return text;
	}

	private void print(String message) {
		System.out.println(message);
	}	

	/**
	 * The message goes to standard output but printStackTrace writes to standard error, so the two
	 * can appear out of order when both streams share a console.
	 */
	private void print(String message, Throwable t) {
		System.out.println(message);
		t.printStackTrace();
	}	

	/* (non-Javadoc)
	 * @see nga.util.Log#debug(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public void debug(Object message, Object... args) {
		if (isDebugEnabled()) {
			print(getMessage(message, args));
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#debug(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void debug(Object message, Throwable t) {
		if (isDebugEnabled()) {
			// No arguments are passed to getMessage here, so a message with '%' in it is printed
			// literally.
			print(getMessage(message), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#debug(java.lang.Throwable)
	 */
	@Override
	public void debug(Throwable t) {
		if (isDebugEnabled()) {
			// If the throwable has no message, println prints "null" before the stack trace.
			print(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#isDebugEnabled()
	 */
	@Override
	public boolean isDebugEnabled() {
		// Each logging method asks this method rather than testing a constant, so a subclass can
		// override these level checks to filter output.
		return true;
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#info(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public void info(Object message, Object... args) {
		if (isInfoEnabled()) {
			print(getMessage(message, args));
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#info(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void info(Object message, Throwable t) {
		if (isInfoEnabled()) {
			print(getMessage(message), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#info(java.lang.Throwable)
	 */
	@Override
	public void info(Throwable t) {
		if (isInfoEnabled()) {
			print(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#isInfoEnabled()
	 */
	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#warn(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public void warn(Object message, Object... args) {
		if (isWarnEnabled()) {
			print(getMessage(message, args));
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#warn(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void warn(Object message, Throwable t) {
		if (isWarnEnabled()) {
			print(getMessage(message), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#warn(java.lang.Throwable)
	 */
	@Override
	public void warn(Throwable t) {
		if (isWarnEnabled()) {
			print(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#isWarnEnabled()
	 */
	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#error(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public void error(Object message, Object... args) {
		if (isErrorEnabled()) {
			print(getMessage(message, args));
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#error(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void error(Object message, Throwable t) {
		if (isErrorEnabled()) {
			print(getMessage(message), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#error(java.lang.Throwable)
	 */
	@Override
	public void error(Throwable t) {
		if (isErrorEnabled()) {
			print(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#isErrorEnabled()
	 */
	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#fatal(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public void fatal(Object message, Object... args) {
		if (isFatalEnabled()) {
			print(getMessage(message, args));
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#fatal(java.lang.Object, java.lang.Throwable)
	 */
	@Override
	public void fatal(Object message, Throwable t) {
		if (isFatalEnabled()) {
			print(getMessage(message), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#fatal(java.lang.Throwable)
	 */
	@Override
	public void fatal(Throwable t) {
		if (isFatalEnabled()) {
			print(t.getMessage(), t);
		}
	}

	/* (non-Javadoc)
	 * @see nga.util.Log#isFatalEnabled()
	 */
	@Override
	public boolean isFatalEnabled() {
		// Every level check returns true, so nothing is filtered by level.
		return true;
	}
}
