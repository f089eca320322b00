package kd.epm.eb.common.taskdistributed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Starts and stops this node's workers, which run the submitted tasks. */
public final class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    private ExecutorService workers;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (workers == null || workers.isShutdown()) {
            workers = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "eb-task-worker");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Stops taking work; tasks already running finish. */
    public synchronized void stop() {
        if (workers != null) {
            workers.shutdown();
            try {
                workers.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            workers = null;
        }
    }

    public synchronized boolean isRunning() {
        return workers != null && !workers.isShutdown();
    }

    /** Runs the job on a worker, starting the workers if they are stopped. */
    synchronized void run(Runnable job) {
        start();
        workers.execute(job);
    }
}
