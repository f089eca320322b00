package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.HostThreadPool;

/** A thread pool of the product, on the platform's pools. */
public class EBThreadPoolExecutor extends HostThreadPool {

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, Executors.defaultThreadFactory());
    }

    /** Runs the task in a pool of its own that ends when the task is done. */
    public static void executeOnce(Runnable task) {
        EBThreadPoolExecutor pool = new EBThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        pool.execute(task);
        pool.shutdown();
    }

    /** Runs the task in a pool of its own, on a thread named for the task, that ends when the task is done. */
    public static void executeOnce(Runnable task, String name) {
        EBThreadPoolExecutor pool = new EBThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
        pool.setThreadFactory(runnable -> new Thread(runnable, name));
        pool.execute(task);
        pool.shutdown();
    }
}
