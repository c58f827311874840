package nga.util;

/**
 * A failure of the system underneath, such as a database that cannot be reached.
 */
public class SystemException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SystemException(Throwable cause) {
		super(cause);
	}
}
