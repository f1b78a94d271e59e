/*
 * Builds one bounded thread pool per task priority at class load and hands them out, plus a serial
 * executor for five of those priorities. A serial executor queues runnables locally and feeds them
 * one at a time into the pool of the same priority, so submission order is kept while the work
 * still runs at that priority. Each pool thread first sets its own Android thread priority from
 * the Priority value, then runs its work. The two maps are filled once in the static block and
 * only read afterwards.
 */
package com.manager.smart.util;

import com.manager.smart.util.PriorityAsyncTask.Priority;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorProvider {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: with 4 processors a pool keeps 5 core threads and may grow to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static HashMap<Priority, ThreadPoolExecutor> threadPools = new HashMap<>();
    private static HashMap<Priority, PrioritySerialExecutor> serialExecutors = new HashMap<>();


    static {


        // Threads beyond the core count start only when the bounded queue is full: on a
        // 4-processor device the 262nd pending task (5 running plus 256 queued, plus one) starts a
        // sixth thread, and once 9 threads are busy and the queue is full the pool's default
        // policy rejects further work with RejectedExecutionException.
        createPool(Priority.HIGHER, CORE_POOL_SIZE, MAX_POOL_SIZE, 256);
        createPool(Priority.HIGH, CORE_POOL_SIZE, MAX_POOL_SIZE, 20480);
        createPool(Priority.NORMAL, CORE_POOL_SIZE, MAX_POOL_SIZE, 256);
        createPool(Priority.LOW, CORE_POOL_SIZE, MAX_POOL_SIZE, 256);
        // Fixed at three threads with a very deep queue, so image loads wait in line rather than
        // add threads.
        createPool(Priority.IMAGE_LOADER, 3, 3, 1000000);
        createPool(Priority.FILE_SCAN, 1, 1, 256);

        createSerialExecutor(Priority.HIGHER);
        createSerialExecutor(Priority.HIGH);
        createSerialExecutor(Priority.NORMAL);
        createSerialExecutor(Priority.LOW);
        // IMAGE_LOADER gets no serial executor, so getSerialExecutor returns null for it.
        createSerialExecutor(Priority.FILE_SCAN);

    }

    private static void createPool(Priority p, int core, int max, int queue) {
        // Threads above the core count end after one idle second.
        threadPools.put(p, new ThreadPoolExecutor(core, max, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queue), new PriorityThreadFactory(p)));
    }

    private static void createSerialExecutor(Priority p) {
        serialExecutors.put(p, new PrioritySerialExecutor(p));
    }

    public static Executor getSerialExecutor(Priority p) {
        return serialExecutors.get(p);
    }

    public static Executor getPool(Priority p) {
        return threadPools.get(p);
    }

    public static Executor getImageLoaderExecutor() {
        return threadPools.get(Priority.IMAGE_LOADER);
    }

    /**
     * 우선순위 시리얼 실행자
     */
    private static class PrioritySerialExecutor implements Executor {
        /**
         * Holds the wrapper currently handed to the pool, or null when nothing is running.
         */
        Runnable active;
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        PriorityAsyncTask.Priority priority;

        public PrioritySerialExecutor(PriorityAsyncTask.Priority priority) {
            this.priority = priority;
        }

        @Override
        public synchronized void execute(final Runnable runnable) {
            // The wrapper calls scheduleNext in finally, so the next task starts even when this
            // one throws.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; otherwise the running wrapper pulls this task when
            // it ends.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Polling and assigning active under the same lock keeps a second task from starting
            // while one is still active.
            if ((active = tasks.poll()) != null) {
                ExecutorProvider.getPool(priority).execute(active);
            }
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private PriorityAsyncTask.Priority priority;

        public PriorityThreadFactory(PriorityAsyncTask.Priority priority) {
            this.priority = priority;
        }

        public Thread newThread(final Runnable runnable) {

            return new Thread(null,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the new thread itself, so the priority holds for every task
                            // that thread runs; larger values mean lower scheduling priority.
                            android.os.Process.setThreadPriority(priority.getValue());
                            runnable.run();
                        }
                    },
                    "TaskExecutor" + " P[" + priority.name() + "] #" + threadNumber.getAndIncrement(), 32 * 1024);
        }
    }


}
