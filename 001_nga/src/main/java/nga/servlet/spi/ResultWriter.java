package nga.servlet.spi;

import java.io.IOException;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;

/**
 * Writes the result object of a request to the response.
 */
public interface ResultWriter {
	public void write(ServiceInfo serviceInfo) throws IOException, ServletException;
}
