/*
 * Lays out a container target as a repeated block: the value is turned into a list, and each
 * element becomes one "c" holding an "e" per child target, flagged with is-error and a message
 * when the error info has an item under the indexed name. Each child's text is read from the
 * element through its getter, which MethodOperator finds without regard to case. The TargetValue
 * must be set on the calling thread before write, since every field comes from it.
 */
package nga.servlet.dsp.writer;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;

import nga.servlet.ErrorInfo;
import nga.servlet.WriterUtil;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;

/**
 * Writes each element of the value (an array, a List or a single bean) as a "c" element that
 * holds an "e" element for every target nested in the target, written as DefaultResultWriter
 * writes a target. The error item of a nested target is named like the parameter, as in
 * "detail[0].quantity".
 */
public class ContainerTargetValueWriter extends TargetValueWriter {

	@Override
	public boolean isCdataSection() {
		// False because write opens and closes its own CDATA section for each child element.
		return false;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	/**
	 * Intentionally empty: the start tag keeps only the attributes its caller writes.
	 */
	@Override
	public void writeAttribute() {
	}

	@Override
	public void write() throws ServletException {
		TargetValue targetValue = getTargetValue();
		TargetInfo targetInfo = targetValue.getTargetInfo();
		TargetInfoList children = targetInfo.getChildren();
		// A null value becomes an empty list, so nothing at all is written between the container's
		// tags.
		List<?> list = toList(targetValue.getValue());
		PrintWriter writer = targetValue.getWriter();
		ErrorInfo errorInfo = targetValue.getServiceInfo().getErrorInfo();

		for (int i = 0; i < list.size(); i++) {
			Object element = list.get(i);
			writer.println("<c>");
			// With no children each element still yields an empty "c" pair.
			for (int j = 0; children != null && j < children.size(); j++) {
				TargetInfo ti = children.get(j);
				writer.print("<e");
				// For a target named "detail", i = 0 and child "quantity", the lookup key is
				// "detail[0].quantity", matching the parameter name.
				ErrorInfo.Item item = errorInfo.get(targetInfo.getName() + "[" + i + "]." + ti.getName());
				if (item != null) {
					writer.print(" is-error=\"true\"");
					WriterUtil.attr(writer, "message", item.getMessage());
				}
				WriterUtil.attr(writer, "type", ti.getType());
				WriterUtil.attrs(writer, ti, element);
				writer.print("><![CDATA[");
				// A null element or null property prints nothing, giving an empty CDATA section.
				DefaultTargetValueWriter.writeText(writer, getValue(element, ti));
				writer.println("]]></e>");
			}
			writer.println("</c>");
		}
	}

	/**
	 * Primitive arrays cannot be cast to Object[], so elements are copied one by one through
	 * reflection; an int[] {1, 2} becomes a list of Integer 1 and 2.
	 */
	private List<?> toList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		} else if (value instanceof List) {
			return (List<?>) value;
		} else if (value.getClass().isArray()) {
			Object[] array = new Object[Array.getLength(value)];
			for (int i = 0; i < array.length; i++) {
				array[i] = Array.get(value, i);
			}
			return Arrays.asList(array);
		}
		// Any other value, such as a single bean, is a one-element list and so yields exactly one
		// "c".
		return Collections.singletonList(value);
	}

	private Object getValue(Object element, TargetInfo ti) throws ServletException {
		if (element == null || ti.getName() == null) {
			return null;
		}
		Method method = MethodOperator.getGetterMethod(element.getClass(), ti.getName());
		// A child naming a property with no getter is a configuration error, not a missing value.
		if (method == null) {
			throw new ConfigurationException(ti.getModuleInfo().getMessage("dspm.no_getter_method",
				element.getClass(), ti.getName()));
		}
		try {
			return MethodOperator.get(method, element);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} catch (InvocationTargetException e) {
			// The getter's own exception is unwrapped so the reported cause is the real failure.
			throw new ServletException(e.getCause());
		}
	}
}
