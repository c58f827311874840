package nga.servlet.spi;

import java.io.IOException;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;

/**
 * Sets the request parameters on the page object.
 */
public interface ParameterParser {
	/**
	 * @return false when a value could not be set; the errors are in the service info
	 */
	public boolean parse(ServiceInfo serviceInfo) throws IOException, ServletException;
}
