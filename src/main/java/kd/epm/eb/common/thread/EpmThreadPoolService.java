/*
 * Turns an EpmThreadEnum into actual pool sizes by reading system properties, with the enum
 * defaults as fallback.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池大小的配置：系统属性 "&lt;池名&gt;.coresize" / "&lt;池名&gt;.maxsize"，未配置时取默认大小
 */
public class EpmThreadPoolService {

    /** 配置的核心大小 */
    public static int getCorePoolSizeByMc(EpmThreadEnum thread) {
        return Integer.getInteger(thread.getPoolName() + ".coresize", thread.getCoreSize());
    }

    /** 配置的核心与最大大小 */
    public static int[] getPoolSizeByMc(EpmThreadEnum thread) {
        int core = getCorePoolSizeByMc(thread);
        int max = Integer.getInteger(thread.getPoolName() + ".maxsize", thread.getMaxSize());
        // Raises the maximum to at least the core, since ThreadPoolExecutor rejects a maximum
        // below the core size: coresize 8 with maxsize 4 yields {8, 8}.
        return new int[]{core, Math.max(core, max)};
    }

    /** 线程池的执行器 */
    public static ThreadPoolExecutor getExecutor(EpmThreadPools.Pool pool) {
        return pool == null ? null : pool.getPoolExecutor();
    }
}
