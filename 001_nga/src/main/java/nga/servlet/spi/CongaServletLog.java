/*
 * Log subtype adding an abstract init step that receives the current ServiceInfo.
 */
package nga.servlet.spi;

import nga.servlet.ServiceInfo;
import nga.util.Log;

public abstract class CongaServletLog extends Log {
	public abstract void init(ServiceInfo serviceInfo);
}
