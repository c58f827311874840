/*
 * Writes a service's result as an XML document: a root c element carrying the error message and
 * flag, then one child element per configured target. Each child's content comes either from an
 * included resource or from a TargetValueWriter chosen per target, fed by the result object's
 * getter named after the target. While forwarding, output collects in a buffer on the request and
 * the root is left open, so a later call reopens the root tag, adds its attributes and appends its
 * own targets. Only a call made when not forwarding closes the root.
 */
package nga.servlet.dsp.writer;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import nga.servlet.ErrorInfo;
import nga.servlet.ServiceInfo;
import nga.servlet.WriterUtil;
import nga.servlet.config.ModuleInfo;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;

public class DefaultResultWriter extends AbstractResultWriter {

	/**
	 * Writer used for every target whose configuration names no writer class.
	 */
	public static final TargetValueWriter DEFAULT =
		new DefaultTargetValueWriter();

	private static final String TARGET_VALUE = "nga.dsp.target.value";

	private static final String BUFFER =
		"nga.dsp.DefaultResultWriter.buffer";

	/**
	 * Writers are created once per class name and then reused for later targets and requests.
	 */
	private Map<String, TargetValueWriter> valueWriterMap =
		new HashMap<String, TargetValueWriter>();

	/**
	 * Getters of the result object's class keyed by property name; only read when the result
	 * object is non-null.
	 */
	private Map<String, Method> methodMap;

	@Override
	protected void handleWrite(ServiceInfo serviceInfo)
	throws IOException, ServletException {
		Object resultObject = serviceInfo.getResultObject();
		HttpServletResponse response = serviceInfo.getResponse();
		// These headers stop caching, and an Expires date of 0 lies in the past.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader ("Expires", 0L);
		response.setContentType("text/xml; charset=UTF-8");
		HttpServletRequest request = serviceInfo.getRequest();
		CharArrayWriter buffer = (CharArrayWriter)
			request.getAttribute(BUFFER);
		PrintWriter writer;
		// The rest of the buffer after the root start tag, from its '>' on.
		String rest = null;
		// While forwarding, output collects in a buffer kept on the request. The first write opens
		// the document. A later write replays the buffer, to the buffer again while forwarding or
		// else to the response, up to the root start tag's '>' (attribute values have theirs
		// escaped), so that its own message and is-error attributes still go into the root tag.
		if (buffer == null) {
			if (serviceInfo.isForwarding()) {
				buffer = new CharArrayWriter();
				writer = new PrintWriter(buffer);
				request.setAttribute(BUFFER, buffer);
			} else {
				writer = response.getWriter();
			}
			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.print("<c");
		} else {
			String buffered = buffer.toString();
			if (serviceInfo.isForwarding()) {
				buffer.reset();
				writer = new PrintWriter(buffer);
			} else {
				writer = response.getWriter();
			}
			// Example: with buffered text ending in "<c message=\"a\">\n<e>…", the prefix up to
			// "<c message=\"a\"" is printed, and rest starts at ">\n<e>…", so new attributes land
			// inside the root tag.
			int end = buffered.indexOf('>', buffered.indexOf("<c"));
			writer.print(buffered.substring(0, end));
			rest = buffered.substring(end);
		}
		ErrorInfo errorInfo = serviceInfo.getErrorInfo();
		// An exception takes precedence over a plain error message, and its class name stands in
		// when it has no message.
		if (errorInfo.getException() != null) {
			errorInfo.getException().printStackTrace();
			String message = errorInfo.getException().getMessage();
			if (message == null) {
				message = errorInfo.getException().getClass().getName();
			}
			printMessage(writer, message);
		} else if (errorInfo.getErrorMessage() != null) {
			System.err.println(errorInfo.getErrorMessage());
			printMessage(writer, errorInfo.getErrorMessage());
		}

		if (errorInfo.hasError()) {
			writer.print(" is-error=\"true\"");
		}
		if (rest != null) {
			writer.print(rest);
		} else {
			writer.println(">");
		}

		if (resultObject != null) {
			methodMap = MethodOperator
				.getGetterMethods(resultObject.getClass());
		}

		TargetInfoList targetInfoList = serviceInfo.getTargetInfoList();
		for (int i = 0; i < targetInfoList.size(); i++) {
			TargetInfo ti = targetInfoList.get(i);
			String include = ti.getInclude();
			// Included targets keep these defaults: an e element with a CDATA section.
			String tagName = "e";
			boolean cdata = true;
			TargetValueWriter valueWriter = null;

			if (include == null) {
				valueWriter = getWriter(ti);
				cdata = valueWriter.isCdataSection();
				tagName = valueWriter.isContainer() ? "c" : "e";
			}

			writer.print("<");
			writer.print(tagName);
			// Per-target errors are looked up by the target's name and flag only this element.
			ErrorInfo.Item item = errorInfo.get(ti.getName());
			if (item != null) {
				writer.print(" is-error=\"true\"");
				String message = item.getMessage();
				if (message != null) {
					printMessage(writer, message);
				}
			}

			String type = ti.getType();
			if (type != null) {
				WriterUtil.attr(writer, "type", type);
			}

			Object value = null;
			try {
				String valueName = ti.getName();
				// With no name or no result object the value stays null.
				if (valueName != null && resultObject != null) {
					Method method = methodMap.get(valueName);
					// A target with no matching getter is reported as a configuration error.
					if (method == null) {
						throw new ConfigurationException(
							ti.getModuleInfo().getMessage("dspm.no_getter_method",
								resultObject.getClass(), valueName));
					}
					value = MethodOperator.get(method, resultObject);
				}
			} catch (IllegalAccessException e) {
				throw new ServletException(e);
			} catch (InvocationTargetException e) {
				// The getter's own exception is unwrapped, so the servlet error carries the real
				// cause.
				throw new ServletException(e.getCause());
			}

			TargetValue targetValue = new TargetValue(serviceInfo,
				writer, resultObject);
			targetValue.setup(value, ti);
			// Published on the request so an included resource can read it through getTargetValue;
			// each target replaces the previous one.
			request.setAttribute(TARGET_VALUE, targetValue);

			WriterUtil.attrs(writer, ti, resultObject);

			if (valueWriter != null) {
				valueWriter.setTargetValue(targetValue);
				valueWriter.writeAttribute();
			}

			if (cdata) {
				writer.print("><![CDATA[");
			} else {
				writer.print(">");
			}
			if (include != null) {
				// The included output goes where this writer does, into the buffer while forwarding.
				// As the writer is in use, the output stream is refused.
				final PrintWriter out = writer;
				request.getRequestDispatcher(include)
					.include(request, new HttpServletResponseWrapper(response) {
						@Override
						public PrintWriter getWriter() {
							return out;
						}

						@Override
						public ServletOutputStream getOutputStream() {
							throw new IllegalStateException("getWriter() has been called");
						}
					});
			} else {
				// valueWriter is non-null here, because it is always set when include is null.
				valueWriter.write();
			}
			if (cdata) {
				writer.println("]]>");
			}
			writer.print("</");
			writer.print(tagName);
			writer.println(">");
		}

		// While forwarding, the root stays open for the next call to continue it.
		if (!serviceInfo.isForwarding()) {
			writer.println("</c>");
		}
	}

	private void printMessage(PrintWriter writer, String message) {
		WriterUtil.attr(writer, "message", message);
	}

	private TargetValueWriter getWriter(TargetInfo ti) {
		// The writer attribute holds a fully qualified class name.
		String writerName = ti.get("writer");

		if (writerName != null) {
			return getWriter(writerName, ti.getModuleInfo());
		}
		return DEFAULT;
	}

	private TargetValueWriter getWriter(String writerName,
	ModuleInfo moduleInfo) {
		TargetValueWriter writer = valueWriterMap.get(writerName);
		if (writer == null) {
			try {
				// The class is loaded by name and built with its no-argument constructor; any
				// failure, including a class that is not a TargetValueWriter, becomes a
				// ConfigurationException.
				Class c = Class.forName(writerName);
				writer = (TargetValueWriter) c.newInstance();
				valueWriterMap.put(writerName, writer);
			} catch (Exception e) {
				throw new ConfigurationException(
					moduleInfo.getMessage("dspm.invalid_writer_class",
					writerName), e);
			}
		}
		return writer;
	}

	/**
	 * Returns the value of the target currently being written, or null before any target has been
	 * written on this request.
	 */
	public static TargetValue getTargetValue(
	HttpServletRequest request) {
		return (TargetValue) request.getAttribute(TARGET_VALUE);
	}

}
