/*
 * RDB subtype adding an abstract init step that receives the current ServiceInfo.
 */
package nga.servlet.spi;

import nga.servlet.ServiceInfo;
import nga.sql.RDB;

public abstract class CongaServletRDB extends RDB {
	public abstract void init(ServiceInfo serviceInfo);
}
