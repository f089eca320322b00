package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A thread pool of the product. */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /** Runs the task in a pool of its own that ends when the task is done. */
    public static void executeOnce(Runnable task) {
        EBThreadPoolExecutor pool = new EBThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>());
        pool.execute(task);
        pool.shutdown();
    }
}
