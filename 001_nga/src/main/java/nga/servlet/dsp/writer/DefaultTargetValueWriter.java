package nga.servlet.dsp.writer;

import java.io.PrintWriter;

/**
 * Writes the text of the value in a CDATA section; nothing for null.
 */
public class DefaultTargetValueWriter extends TargetValueWriter {

	@Override
	public boolean isCdataSection() {
		return true;
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public void writeAttribute() {
	}

	@Override
	public void write() {
		writeText(getTargetValue().getWriter(), getTargetValue().getValue());
	}

	/**
	 * Writes the text of the value for a CDATA section; nothing for null.
	 */
	static void writeText(PrintWriter writer, Object value) {
		if (value != null) {
			// "]]>" would end the section, so it is split over two sections.
			writer.print(value.toString().replace("]]>", "]]]]><![CDATA[>"));
		}
	}
}
