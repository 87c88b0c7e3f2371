package io.repro.android.message.task;

import io.repro.android.ErrorReporter;
import io.repro.android.Logger;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * TaskExecutor has a task queue and a worker thread. When a new Job is enqueued, it is merged
 * into the running task or a queued task for the same resource if possible. Iff not, the new Job
 * is enqueued to the queue. If there has no worker thread, a new one is started. The worker thread
 * pops a Job from the queue and executes it while further enqueueing. Current implementation
 * enqueues a Job in the priority order. Additionally, a queued Job for the same resource is merged
 * into a newly enqueued HIGHEST priority Job.
 */
class TaskExecutor<V> {

    /**
     * Two jobs for which isMergeableWith holds count as the same resource. hashCode must agree
     * with that, since Task bases both equals and hashCode on the job.
     */
    interface Job<V> {
        V execute();

        boolean isMergeableWith(Job<V> other);

        void cancel();

        int hashCode();
    }

    /**
     * HIGHEST jobs go to the head of the queue and pre-empt the running task. LOWEST jobs go to
     * the tail.
     */
    enum Priority {
        HIGHEST, LOWEST
    }

    private static class Task<V> {
        private Job<V> job;
        private LinkedList<TaskFuture<V>> futures = new LinkedList<>();
        private boolean cancelled = false;
        Priority priority;

        Task(Job<V> job, Priority priority, TaskFuture<V> future) {
            this.job = job;
            this.priority = priority;
            this.futures.add(future);
        }

        /**
         * The merged task becomes HIGHEST if either side was. Every future of other now completes
         * with this task's result, so other must not be run or merged again, because its futures
         * list is gone.
         */
        void mergeFrom(Task<V> other) {
            if (other.priority == Priority.HIGHEST) {
                this.priority = Priority.HIGHEST;
            }
            futures.addAll(other.futures);
            // after incorporating the 'other's futures we can forget them.
            other.futures = null;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Marks the task so the worker discards its result. The job still runs to its end unless
         * its own cancel stops it.
         */
        boolean cancel() {
            job.cancel();
            this.cancelled = true;
            return true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean equals(Object object) {
            // Equality means mergeable jobs, which lets queue.contains and indexOf find a task for
            // the same resource.
            if (getClass().equals(object.getClass())) {
                return this.job.isMergeableWith(((Task<V>)object).job);
            }
            return super.equals(object);
        }

        @Override
        public int hashCode() {
            // we just return the job's hashCode
            return this.job.hashCode();
        }

        @Override
        public String toString() {
            return priority + "#" + job + "#" + futures;
        }
    }

    /**
     * Completed once by setResult. Cancellation is not supported.
     */
    private static class TaskFuture<V> implements Future<V> {

        private final CountDownLatch latch = new CountDownLatch(1);
        private final Object lock = new Object();
        private V result;

        TaskFuture() {
        }

        void setResult(V result) {
            Logger.debug("setResult " + this);
            synchronized (lock) {
                this.result = result;
            }
            // The result is stored under the lock before the count-down, so get() sees it once
            // await returns.
            latch.countDown();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            ErrorReporter.report("not supported");
            return false;
        }

        @Override
        public V get() throws InterruptedException {
            Logger.debug("await before " + this);
            latch.await();
            Logger.debug("await after " + this);
            synchronized (lock) {
                return result;
            }
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            Logger.debug("await before " + this);
            boolean done = latch.await(timeout, unit);
            Logger.debug("await after " + this);
            synchronized (lock) {
                if (done) {
                    return result;
                } else {
                    throw new TimeoutException();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            ErrorReporter.report("not supported");
            return false;
        }

        @Override
        public boolean isDone() {
            // True once setResult has run, even if the result is null.
            return latch.getCount() <= 0;
        }

    }

    /** The queue of tasks. */
    private final LinkedList<Task<V>> queue = new LinkedList<>();
    /** The running task; Note there can be only one at a time. */
    private Task<V> currentTask;
    /** A worker; Note there can be only one. */
    private Thread worker;

    private synchronized boolean isStarted() {
        return started;
    }

    /**
     * Merge the job into the running task or a queued task for the same resource, or else enqueue
     * it according to its priority. A HIGHEST priority job cancels the running task and puts it
     * back at the head of the queue. A worker thread is started if there is none.
     *
     * @param job A job to be executed.
     * @param priority The priority of the job.
     * @return A Future which receives the result when the job is done.
     */
    Future<V> enqueue(Job<V> job, Priority priority) {
        // The future is created before locking so it can be returned whichever branch the task
        // takes.
        TaskFuture<V> itsFuture = new TaskFuture<>();
        Task<V> task = new Task<>(job, priority, itsFuture);
        synchronized (queue) {
            Logger.debug("enqueueTask: task = " + task);
            // A new job for the resource that is already running just shares its result, and no
            // new execution is queued.
            if (currentTask != null && currentTask.equals(task)) {
                currentTask.mergeFrom(task);
                Logger.debug("enqueueTask: merged to running task = " + currentTask);
            } else if (task.priority == Priority.HIGHEST) {
                // The cancelled running task goes back to the head, and the new task is then put
                // in front of it. The new task runs next, and the old one right after.
                if (currentTask != null && !currentTask.isCancelled() && currentTask.cancel()) {
                    queue.offerFirst(currentTask);
                    Logger.debug("enqueueTask: cancelled running task = " + currentTask);
                }
                // A queued task for the same resource is folded into the new one, so its futures
                // are served at HIGHEST priority.
                if (queue.contains(task)) {
                    int index = queue.indexOf(task);
                    Task<V> other = queue.remove(index);
                    task.mergeFrom(other);
                    Logger.debug("enqueueTask: merged another task = " + task);
                }
                this.queue.offerFirst(task);
                Logger.debug("enqueueTask: added to head");
            } else if (task.priority == Priority.LOWEST) {
                // The new job is dropped in favour of the queued one, which keeps its place and
                // takes the new future.
                if (queue.contains(task)) {
                    int index = queue.indexOf(task);
                    Task<V> other = queue.get(index);
                    other.mergeFrom(task);
                    Logger.debug("enqueueTask: merged by another task = " + other);
                } else {
                    queue.offerLast(task);
                    Logger.debug("enqueueTask: added to tail");
                }
            }
            // Checked under the queue lock, which the worker also holds when it clears worker. A
            // task enqueued while the worker exits therefore still gets a thread.
            if (this.worker == null) {
                if (!isStarted()) {
                    this.worker = new Thread(new Worker(),
                            "io.repro.android.message.data.TaskExecutor#enqueueTask");
                    this.worker.start();
                }
            }
        }
        return itsFuture;
    }

    private boolean started = false;

    class Worker implements Runnable {
        @Override
        public void run() {
            for (;;) {
                Job<V> job;
                synchronized (queue) {
                    // An empty queue ends the worker. Clearing worker under the lock lets the next
                    // enqueue start a new one.
                    Task<V> task = queue.pollFirst();
                    if (task == null) {
                        worker = null;
                        return;
                    }
                    currentTask = task;
                    Logger.debug("execution start: " + currentTask);
                    // A task put back after cancellation still carries the flag, so the flag is
                    // reset before the rerun.
                    currentTask.setCancelled(false);
                    job = currentTask.job;
                }

                // do the task
                V value = null;
                // The job runs outside the lock so that enqueue can cancel it or merge into it in
                // the meantime.
                try {
                    value = job.execute();
                } catch (RuntimeException e) {
                    // a job that throws gives no result, like one that fails by itself.
                    Logger.logException("execution failed: " + job, e);
                }

                synchronized (queue) {
                    Logger.debug("execution end: " + currentTask);
                    // A cancelled run sets no results. Its futures are completed later, when the
                    // same task is taken from the queue again.
                    if (!currentTask.isCancelled()) {
                        for (TaskFuture<V> future : currentTask.futures) {
                            // Every future receives null if the job threw.
                            future.setResult(value);
                        }
                    } else {
                        Logger.debug("execution was cancelled: " + currentTask);
                    }
                    currentTask = null;
                }
            }
        }
    }

}
