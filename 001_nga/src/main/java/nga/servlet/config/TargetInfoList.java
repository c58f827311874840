/*
 * Ordered target elements of a result, or the children nested in one target.
 */
package nga.servlet.config;

import java.util.ArrayList;

public class TargetInfoList extends ArrayList<TargetInfo> {
    private static final long serialVersionUID = 1L;
}
