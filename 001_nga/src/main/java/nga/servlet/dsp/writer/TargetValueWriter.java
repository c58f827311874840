package nga.servlet.dsp.writer;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Writes the value of one target. DefaultResultWriter writes the element's start tag and the
 * attributes of the target, then calls writeAttribute, closes the start tag and calls write.
 */
public abstract class TargetValueWriter {

	/**
	 * Per thread, since one writer, such as DefaultResultWriter.DEFAULT, serves every request.
	 */
	private ThreadLocal<TargetValue> targetValue = new ThreadLocal<TargetValue>();

	public void setTargetValue(TargetValue targetValue) {
		this.targetValue.set(targetValue);
	}

	public TargetValue getTargetValue() {
		return targetValue.get();
	}

	/**
	 * True when the value is written inside a CDATA section.
	 */
	public abstract boolean isCdataSection();

	/**
	 * True when the element is a "c" that holds elements of its own, else an "e".
	 */
	public abstract boolean isContainer();

	/**
	 * Writes attributes of the element's start tag.
	 */
	public abstract void writeAttribute() throws IOException, ServletException;

	/**
	 * Writes the content of the element.
	 */
	public abstract void write() throws IOException, ServletException;
}
