package kd.epm.eb.common.utils.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The log of a class of the product. */
public class EpmLogFactory {

    public static Log getLog(Class<?> type) {
        return LogFactory.getLog(type);
    }
}
