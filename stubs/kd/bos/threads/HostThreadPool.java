// Stand-in for the host platform: a pool of threads in this process. It runs each piece of work as the
// user who handed it over, and counts the work not yet done, so that the launcher can wait for it.
package kd.bos.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class HostThreadPool extends ThreadPoolExecutor implements ThreadPool {
    /** The work handed to any pool and not done yet. */
    private static int pending;

    public HostThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void execute(Runnable task) {
        long userId = RequestContext.get().getCurrUserId();
        changePending(1);
        try {
            super.execute(() -> {
                try {
                    RequestContext.get().setUserId(userId);
                    task.run();
                } finally {
                    changePending(-1);
                }
            });
        } catch (RuntimeException e) {
            changePending(-1);
            throw e;
        }
    }

    /** Runs the task as the user of the given request context. */
    public void execute(Runnable task, RequestContext context) {
        long userId = context == null ? RequestContext.get().getCurrUserId() : context.getCurrUserId();
        execute(() -> {
            RequestContext.get().setUserId(userId);
            task.run();
        });
    }

    private static synchronized void changePending(int change) {
        pending += change;
        HostThreadPool.class.notifyAll();
    }

    /** Waits until all the work handed to the pools is done. */
    public static synchronized void awaitDone() throws InterruptedException {
        while (pending > 0) {
            HostThreadPool.class.wait();
        }
    }
}
