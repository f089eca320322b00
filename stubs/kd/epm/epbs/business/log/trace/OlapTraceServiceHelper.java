// Stand-in for the suite's shared services: the OLAP trace log: what the current thread's data writes are done for.
package kd.epm.epbs.business.log.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OlapTraceServiceHelper {
    private static final Log log = LogFactory.getLog(OlapTraceServiceHelper.class);
    private static final ThreadLocal<String> OP_INFO = new ThreadLocal<>();

    /** Names the operation (e.g. a template or scheme number) that the thread's following writes belong to. */
    public static void setTraceOpInfo(String opInfo) {
        OP_INFO.set(opInfo);
        log.info("olap trace operation: {}", opInfo);
    }
}
