// Stand-in for the host platform: a pool of threads in this process.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
