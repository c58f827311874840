package nga.servlet.dsp.writer;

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
		Object value = getTargetValue().getValue();
		if (value != null) {
			// "]]>" would end the section, so it is split over two sections.
			getTargetValue().getWriter().print(value.toString().replace("]]>", "]]]]><![CDATA[>"));
		}
	}
}
