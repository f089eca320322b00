package kd.epm.eb.common.shrek.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.utils.LogStats;

/**
 * The trace information that goes with a command to the OLAP engine: who asks and under which
 * trace, so the engine's log can be matched with the request's.
 */
public class ShrekIdCodeUtils {

    /** The trace information of the current request (trace id, user, account); noted in the stats when given. */
    public static Map<String, String> getDefaultIdCodes(LogStats stats) {
        Map<String, String> codes = new LinkedHashMap<>(4);
        RequestContext context = RequestContext.get();
        if (context != null) {
            codes.put("traceId", context.getTraceId());
            codes.put("userId", context.getUserId());
            codes.put("accountId", context.getAccountId());
        }
        if (stats != null) {
            stats.addInfo("idCodes: " + codes);
        }
        return codes;
    }

    /** Puts the trace information (the current request's when none is given) on the command. */
    public static void setTraceInfo(CommandInfo command, Map<String, String> idCodes) {
        Map<String, String> codes = idCodes == null ? getDefaultIdCodes(null) : idCodes;
        codes.forEach((key, value) -> {
            if (value != null) {
                command.getProperties().put(key, value);
            }
        });
    }
}
