/*
 * Runs master tasks in the background. submitTask gives each task an id and hands runTask to
 * TaskManager's consumer pool. runTask builds the type's splitter and executor by reflection, then
 * runs the sub tasks one after another on that thread, each under its type's semaphore, and sets
 * the master task's counts, result and status. The semaphores are shared by all master tasks of a
 * type, so they bound how many of that type's sub tasks run at once across tasks;
 * setConsumerPermits resizes them.
 */
package kd.epm.eb.common.taskdistributed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;

/**
 * Takes master tasks, splits them with their type's splitter and runs the sub tasks with their
 * type's executor. Each task type is a consumer whose permits bound how many of its sub tasks run
 * at once.
 */
public final class TaskService {

    private static final TaskService INSTANCE = new TaskService();
    private static final int DEFAULT_PERMITS = 4;

    /**
     * Seeded with the clock in milliseconds when the class loads; each submission takes the next
     * value, so ids are unique within this process.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /**
     * Master tasks by id. No method here removes entries, so finished tasks stay visible to
     * queryTask and getStatus.
     */
    private final Map<Long, MasterTask> tasks = new ConcurrentHashMap<>();
    /**
     * One semaphore per task type name, shared by every master task of that type.
     */
    private final Map<String, Semaphore> permits = new ConcurrentHashMap<>();
    /**
     * The current permit total per consumer, which a Semaphore cannot report while permits are
     * taken. setConsumerPermits uses it to work out the difference.
     */
    private final Map<String, Integer> permitCounts = new ConcurrentHashMap<>();
    private final AtomicLong submitted = new AtomicLong();
    private final AtomicLong finished = new AtomicLong();

    private TaskService() {
        for (TaskType type : TaskType.values()) {
            // Every TaskType starts with four permits, so at most four of its sub tasks run at
            // once.
            permits.put(type.name(), new Semaphore(DEFAULT_PERMITS));
            permitCounts.put(type.name(), DEFAULT_PERMITS);
        }
    }

    public static TaskService getInstance() {
        return INSTANCE;
    }

    /** Registers the task, runs it in the background and returns its id. */
    public Long submitTask(MasterTask masterTask) {
        Long id = ids.incrementAndGet();
        masterTask.setId(id);
        masterTask.setStatus(TaskConstants.TaskStatus.WAITING);
        tasks.put(id, masterTask);
        submitted.incrementAndGet();
        // The task is stored with status WAITING before it is handed to the pool, so a queryTask
        // right after submit finds it.
        TaskManager.getInstance().run(() -> runTask(masterTask));
        return id;
    }

    public MasterTask queryTask(Long taskId) {
        return tasks.get(taskId);
    }

    /** Sets the master task's result from outside (e.g. a caller that gave up); a failure ends the task. */
    public void updateTaskResult(Long taskId, TaskResult taskResult) {
        MasterTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.setTaskResult(taskResult);
        // A task that is already COMPLETED, FAILED, PARTIAL_SUCCESS or CANCELED keeps its status,
        // though its result is still replaced. Otherwise a null or failed result makes it FAILED,
        // and runTask then cancels the sub tasks that have not started.
        if (!isEnded(task)) {
            task.setStatus(taskResult != null && taskResult.isSuccess() ? TaskConstants.TaskStatus.COMPLETED : TaskConstants.TaskStatus.FAILED);
        }
    }

    public Map<String, Object> getStatus() {
        Map<String, Object> status = new LinkedHashMap<>(8);
        status.put("Running", TaskManager.getInstance().isRunning());
        status.put("SubmittedTasks", submitted.get());
        status.put("FinishedTasks", finished.get());
        // Counts master tasks whose status is RUNNING at this moment; waiting and ended tasks are
        // not counted.
        int running = 0;
        for (MasterTask task : tasks.values()) {
            if (task.getStatus() == TaskConstants.TaskStatus.RUNNING) {
                running++;
            }
        }
        status.put("RunningTasks", running);
        return status;
    }

    public List<Map<String, Object>> getConsumerInfo() {
        List<Map<String, Object>> list = new ArrayList<>(permits.size());
        for (TaskType type : TaskType.values()) {
            Map<String, Object> info = new LinkedHashMap<>(4);
            info.put("consumerName", type.name());
            // corePoolSize always reports the default of four, while permits reports the value
            // last set by setConsumerPermits.
            info.put("corePoolSize", DEFAULT_PERMITS);
            info.put("permits", permitCounts.get(type.name()));
            list.add(info);
        }
        return list;
    }

    /** Sets how many sub tasks of the consumer may run at once (at least one). */
    public synchronized void setConsumerPermits(String consumerName, int count) {
        Integer old = permitCounts.get(consumerName);
        // An unknown consumer name changes nothing.
        if (old == null) {
            return;
        }
        // Counts below one become one, so 0 or -3 gives 1.
        int value = Math.max(1, count);
        Semaphore semaphore = permits.get(consumerName);
        if (value > old) {
            // Raising the count adds the difference at once. Lowering it, for example from 4 to 2,
            // takes two permits and waits until running sub tasks give them back. That wait
            // happens while this service's lock is held.
            semaphore.release(value - old);
        } else if (value < old) {
            semaphore.acquireUninterruptibly(old - value);
        }
        permitCounts.put(consumerName, value);
    }

    private static boolean isEnded(MasterTask task) {
        TaskConstants.TaskStatus s = task.getStatus();
        return s == TaskConstants.TaskStatus.COMPLETED || s == TaskConstants.TaskStatus.FAILED
                || s == TaskConstants.TaskStatus.PARTIAL_SUCCESS || s == TaskConstants.TaskStatus.CANCELED;
    }

    private void runTask(MasterTask masterTask) {
        TaskType type = masterTask.getTaskType();
        List<SubTask> subTasks;
        AbstractTaskExecutor executor;
        try {
            // The splitter needs a no-argument constructor and the executor a constructor taking
            // the TaskType. A missing class or constructor, or a split that throws, lands in the
            // catch below.
            TaskSplitter splitter = (TaskSplitter) Class.forName(type.getSplitterClass()).getDeclaredConstructor().newInstance();
            executor = (AbstractTaskExecutor) Class.forName(type.getExecutorClass()).getDeclaredConstructor(TaskType.class).newInstance(type);
            subTasks = splitter.split(masterTask);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The master task is marked FAILED without any sub tasks and is still counted as
            // finished.
            masterTask.setTaskResult(TaskResult.failure(masterTask.getId(), null, String.valueOf(e)));
            masterTask.setStatus(TaskConstants.TaskStatus.FAILED);
            finished.incrementAndGet();
            return;
        }
        masterTask.setTotalTask(subTasks.size());
        masterTask.setStatus(TaskConstants.TaskStatus.RUNNING);
        Semaphore semaphore = permits.get(type.name());
        boolean fastFail = masterTask.getCompletionPolicy() == TaskConstants.CompletionPolicy.FAST_FAIL;
        for (SubTask subTask : subTasks) {
            // If the task has ended, including a failure set through updateTaskResult, or if it is
            // FAST_FAIL and a sub task has already failed, each remaining sub task is marked
            // CANCELED. It does not run and counts as neither succeeded nor failed.
            if (isEnded(masterTask) || (fastFail && masterTask.getFailedTask() > 0)) {
                subTask.setStatus(TaskConstants.TaskStatus.CANCELED);
                continue;
            }
            // Blocks until a permit of this type is free. The permit is held through beforeExecute
            // and the run, and the finally gives it back.
            semaphore.acquireUninterruptibly();
            TaskResult result;
            try {
                subTask.setStatus(TaskConstants.TaskStatus.RUNNING);
                TaskResult before;
                try {
                    before = executor.beforeExecute(masterTask, subTask);
                } catch (RuntimeException e) {
                    before = TaskResult.failure(subTask.getId(), null, String.valueOf(e));
                }
                // A result from beforeExecute, whether success or failure, takes the place of the
                // run. An exception from beforeExecute becomes a failure carrying the exception's
                // text.
                result = before != null ? before : runSubTask(executor, subTask);
            } finally {
                semaphore.release();
            }
            subTask.setTaskResult(result);
            // The counters are volatile but each increment is a separate read and set, so they
            // change under the master task's monitor.
            synchronized (masterTask) {
                if (result.isSuccess()) {
                    subTask.setStatus(TaskConstants.TaskStatus.COMPLETED);
                    masterTask.setSucceedTask(masterTask.getSucceedTask() + 1);
                } else {
                    subTask.setStatus(TaskConstants.TaskStatus.FAILED);
                    masterTask.setFailedTask(masterTask.getFailedTask() + 1);
                }
            }
            // afterExecute runs after the counts are updated; an exception it throws is dropped
            // and the loop goes on.
            try {
                executor.afterExecute(masterTask, subTask, result);
            } catch (RuntimeException ignored) {
                // progress reporting does not decide the task's outcome
            }
        }
        // A task ended from outside keeps the result and status it was given. Otherwise
        // completeTask decides the result, and an exception it throws becomes a failure.
        if (!isEnded(masterTask)) {
            TaskResult result;
            try {
                result = executor.completeTask(masterTask, subTasks);
            } catch (RuntimeException e) {
                result = TaskResult.failure(masterTask.getId(), null, String.valueOf(e));
            }
            masterTask.setTaskResult(result);
            // COMPLETED needs no failed sub task and a successful result. Otherwise any success
            // gives PARTIAL_SUCCESS, for example 3 succeeded and 1 failed, and no success gives
            // FAILED. An empty split with the default completeTask ends COMPLETED.
            if (masterTask.getFailedTask() == 0 && result.isSuccess()) {
                masterTask.setStatus(TaskConstants.TaskStatus.COMPLETED);
            } else if (masterTask.getSucceedTask() > 0) {
                masterTask.setStatus(TaskConstants.TaskStatus.PARTIAL_SUCCESS);
            } else {
                masterTask.setStatus(TaskConstants.TaskStatus.FAILED);
            }
        }
        // Counted once per master task however it ends, including a task ended from outside.
        finished.incrementAndGet();
    }

    /** Runs one sub task within its timeout; an exception or a timeout is a failure. */
    private static TaskResult runSubTask(AbstractTaskExecutor executor, SubTask subTask) {
        // A new thread per sub task lets the wait below give up at the timeout. shutdownNow in the
        // finally interrupts a sub task that is still running, which stops only if it responds to
        // the interrupt.
        ExecutorService single = Executors.newSingleThreadExecutor();
        try {
            Future<TaskResult> future = single.submit(() -> executor.execute(subTask));
            int timeout = executor.getTimeout(subTask);
            // The timeout is in seconds; zero or less waits without limit.
            TaskResult result = timeout > 0 ? future.get(timeout, TimeUnit.SECONDS) : future.get();
            // An execute that returns null counts as a success.
            return result != null ? result : TaskResult.success(subTask.getId(), null);
        } catch (TimeoutException e) {
            return TaskResult.failure(subTask.getId(), null, "timeout");
        } catch (ExecutionException e) {
            // Reports the exception thrown by execute rather than the wrapping ExecutionException.
            return TaskResult.failure(subTask.getId(), null, String.valueOf(e.getCause()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag on the runTask thread so later code can still see it.
            Thread.currentThread().interrupt();
            return TaskResult.failure(subTask.getId(), null, "interrupted");
        } finally {
            single.shutdownNow();
        }
    }
}
