package nga.servlet.dsp.adapter;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;
import nga.servlet.spi.CongaServletAdapter;

/**
 * The default adapter: a request that failed is logged with its stack trace and answered with an
 * error status by the container.
 */
public class ExceptionLogger extends CongaServletAdapter {

  public void abort(ServiceInfo serviceInfo, Throwable exception) throws ServletException {
    serviceInfo.getLog().error(exception);
    throw new ServletException(exception);
  }

}
