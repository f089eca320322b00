// Stand-in for the host platform: the trace id of the current request.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public final class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static void setCurrentTraceId(String traceId) {
        RequestContext.get().setTraceId(traceId);
    }
}
