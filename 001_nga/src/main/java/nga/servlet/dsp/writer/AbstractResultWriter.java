/*
 * Implements ResultWriter by handing the service info straight to handleWrite, so a subclass
 * supplies only that method and its IOException or ServletException reaches the caller unchanged.
 */
package nga.servlet.dsp.writer;

import java.io.IOException;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;
import nga.servlet.spi.ResultWriter;

/**
 * A ResultWriter whose subclasses write in handleWrite.
 */
public abstract class AbstractResultWriter implements ResultWriter {

	public void write(ServiceInfo serviceInfo) throws IOException, ServletException {
		handleWrite(serviceInfo);
	}

	protected abstract void handleWrite(ServiceInfo serviceInfo) throws IOException, ServletException;
}
