package nga.servlet.dsp.writer;

import java.io.PrintWriter;

import nga.servlet.ServiceInfo;
import nga.servlet.config.TargetInfo;

/**
 * The target being written: its configuration, its value, the result object it comes from and
 * the writer it goes to.
 */
public class TargetValue {

	private ServiceInfo serviceInfo;

	private PrintWriter writer;

	private Object resultObject;

	private Object value;

	private TargetInfo targetInfo;

	public TargetValue(ServiceInfo serviceInfo, PrintWriter writer, Object resultObject) {
		this.serviceInfo = serviceInfo;
		this.writer = writer;
		this.resultObject = resultObject;
	}

	public void setup(Object value, TargetInfo targetInfo) {
		this.value = value;
		this.targetInfo = targetInfo;
	}

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public Object getResultObject() {
		return resultObject;
	}

	/**
	 * The value of the target's property, or null.
	 */
	public Object getValue() {
		return value;
	}

	public TargetInfo getTargetInfo() {
		return targetInfo;
	}
}
