package nga.servlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nga.servlet.dsp.DefaultLogWriter;

/**
 * The log writer of the test web application: keeps the errors it writes.
 */
public class RecordingLogWriter extends DefaultLogWriter {
	static List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

	@Override
	public void error(ServiceInfo serviceInfo, Object message, Throwable t) {
		errors.add(t);
		super.error(serviceInfo, message, t);
	}
}
