package kd.epm.eb.common.taskdistributed;

import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * Starts and stops this node's taking of work: the submitted tasks run on the pool of the
 * distributed tasks' consumers (EpmThreadPools.distributeTaskNormalConsumerPool).
 */
public final class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    private boolean running;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        running = true;
    }

    /** Stops taking work; tasks already running finish. */
    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Runs the job on a consumer of the distributed tasks, taking work again if it was stopped. */
    synchronized void run(Runnable job) {
        start();
        EpmThreadPools.distributeTaskNormalConsumerPool.execute(job);
    }
}
