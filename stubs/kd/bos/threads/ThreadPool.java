// Stand-in for the host platform: a pool of threads in this process.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(int size) {
        executor = Executors.newFixedThreadPool(size);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
