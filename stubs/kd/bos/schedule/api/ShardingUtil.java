// Stand-in for the host platform: the sharding of broadcast tasks over the nodes (the stand-in has one node).
package kd.bos.schedule.api;

import java.io.Serializable;

public final class ShardingUtil {
    private ShardingUtil() {
    }

    /** Which node of how many runs this part of a broadcast. */
    public static class BroadcastVO implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
