package kd.epm.eb.business.erp.helper;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Debug log of the distribution; the message is built only when info logging is on.
 */
public class ErpLogHelper {

    private static final Log LOG = LogFactory.getLog(ErpLogHelper.class);

    private ErpLogHelper() {
    }

    public static void log(String key, Supplier<String> message) {
        if (LOG.isInfoEnabled()) {
            LOG.info(key + ": " + message.get());
        }
    }
}
