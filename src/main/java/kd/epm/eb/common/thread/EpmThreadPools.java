/*
 * Builds each named platform pool once, as a static field, during class initialisation. The create
 * method reads sizes through EpmThreadPoolService and constructs a Pool whose NamedThreadFactory
 * numbers its daemon threads. System properties must therefore be set before the class is first
 * used, and later changes don't resize existing pools.
 */
package kd.epm.eb.common.thread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.HostThreadPool;

/**
 * 预算的线程池（平台的线程池），大小取自 EpmThreadPoolService；线程为守护线程
 */
public class EpmThreadPools {
    public static final Pool CommPools = create(EpmThreadEnum.BUDGET_COMMON);
    public static final Pool RULE_EXECUTION_POOL = create(EpmThreadEnum.RULE_EXECUTION);
    public static final Pool RULE_CALL_EXECUTION_POOL = create(EpmThreadEnum.RULE_CALL_EXECUTION);
    public static final Pool RULE_EXECUTION_LOG_POOL = create(EpmThreadEnum.RULE_EXECUTION_LOG);
    public static final Pool RULE_EXECUTION_GETTRUSTCELL_POOL = create(EpmThreadEnum.RULE_EXECUTION_TRUST_CELL);
    public static final Pool RULE_EXECUTION_BINDCELL_POOL = create(EpmThreadEnum.RULE_EXECUTION_BIND_CELL);
    public static final Pool RULE_EXECUTION_CACHE_POOL = create(EpmThreadEnum.RULE_EXECUTION_CACHE);
    public static final Pool RULE_HANDLE_POOL = create(EpmThreadEnum.RULE_HANDLE);
    public static final Pool MIDDLE_POOL = create(EpmThreadEnum.RULE_MIDDLE);
    public static final Pool QUERY_DATA_POOL = create(EpmThreadEnum.EPM_QUERY_DATA);
    public static final Pool ruleCaseExecConsumerThreadPool = create(EpmThreadEnum.RULE_CASE_EXEC_CONSUMER);
    public static final Pool importDataThreadPool = create(EpmThreadEnum.REPORT_IMPORT);
    public static final Pool exportConsumerThreadPool = create(EpmThreadEnum.REPORT_EXPORT);
    public static final Pool exportConsumerExecuteThreadPool = create(EpmThreadEnum.REPORT_EXPORT_EXECUTE);
    public static final Pool distributeTaskHighConsumerPool = create(EpmThreadEnum.DISTRIBUTE_TASK_HIGH_CONSUMER);
    public static final Pool distributeTaskNormalConsumerPool = create(EpmThreadEnum.DISTRIBUTE_TASK_NORMAL_CONSUMER);
    /**
     * Private, unlike the others, so it is reached only through getCommExecuteThreadPool.
     */
    private static final Pool COMM_EXECUTE_POOL = create(EpmThreadEnum.COMM_EXECUTE);

    public static Pool getCommExecuteThreadPool() {
        return COMM_EXECUTE_POOL;
    }

    private static Pool create(EpmThreadEnum thread) {
        // size[0] is the core size and size[1] the maximum, which is already raised to at least
        // the core.
        int[] size = EpmThreadPoolService.getPoolSizeByMc(thread);
        return new Pool(thread.getPoolName(), size[0], size[1]);
    }

    /** 线程池：无界队列，核心线程空闲 60 秒后回收 */
    public static class Pool extends HostThreadPool {
        Pool(String name, int coreSize, int maxSize) {
            // Under ThreadPoolExecutor rules the unbounded LinkedBlockingQueue never fills, so
            // work waits in the queue instead of starting threads beyond the core size. A core of
            // 2 and a maximum of 4 runs at most two threads.
            super(coreSize, maxSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory(name));
            // Lets a long-idle pool fall to zero threads; the next task then starts a fresh one.
            allowCoreThreadTimeOut(true);
        }

        /**
         * Returns the pool itself, since Pool is already a ThreadPoolExecutor through
         * HostThreadPool.
         */
        public ThreadPoolExecutor getPoolExecutor() {
            return this;
        }
    }

    private static final class NamedThreadFactory implements ThreadFactory {
        private final String name;
        /**
         * One counter per factory, so numbering starts at 1 in each pool. It is atomic, so threads
         * created at the same moment never get duplicate numbers.
         */
        private final AtomicInteger count = new AtomicInteger();

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            // Daemon threads don't keep the JVM alive, so queued work can be dropped at shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
