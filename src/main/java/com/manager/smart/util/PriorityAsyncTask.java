/*
 * Runs background work at a chosen Android thread priority and reports progress and the outcome on
 * the main thread, in the manner of AsyncTask. executeOnExecutor moves the task from PENDING to
 * RUNNING, calls onPreExecute on the calling thread and submits a FutureTask wrapping a Callable
 * that runs doInBackground. The result is posted through a static Handler on the main looper,
 * whose finish routes it to onPostExecute or onCancelled and marks the task FINISHED.
 * executeSerial and executeParallel pick the ExecutorProvider executor matching the task's
 * priority.
 */
package com.manager.smart.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sylalor.commons.reporter.Reporter;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask with thread priority.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> implements Cancelable {

    /**
     * Bound to the main looper, so onProgressUpdate, onPostExecute and onCancelled run on the main
     * thread whatever thread did the work.
     */
    private static final InternalHandler handler = new InternalHandler(Looper.getMainLooper());

    private final Priority priority;

    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;
    private volatile Status status = Status.PENDING;

    /**
     * cancelled records a cancel request; taskInvoked records that call() started, which decides
     * whether call() or done() posts the result.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    public PriorityAsyncTask(Priority priority) {
        this.priority = priority;
        worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before the work starts, so a cancel during doInBackground does not lead
                // done() to post a second result.
                taskInvoked.set(true);
                android.os.Process.setThreadPriority(priority.getValue());
                // The result is posted here, before the future completes; done() then sees
                // taskInvoked set and posts nothing more.
                return postResult(doInBackground(params));
            }
        };
        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // If call() never ran, get() throws CancellationException, handled below;
                    // otherwise deliverResult skips posting.
                    deliverResult(get());
                } catch (InterruptedException e) {
                    android.util.Log.w("PriorityAsyncTask", e);
                } catch (ExecutionException e) {
                    if(e.getCause()!=null){
                        Reporter.newReport().fatal().errorMessage("AsyncTask ExcecutionException").attach(e.getCause()).send();
                    }
                    // Rethrows on the worker thread after reporting, so a failure in
                    // doInBackground is never silently swallowed.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Covers a cancel before the work started: null is posted so finish calls
                    // onCancelled(null).
                    deliverResult(null);
                }
            }
        };
    }

    private void deliverResult(final Result result) {
        // Posts only when call() never started, so each task posts a result at most once.
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // The single result is wrapped into a one-element array that the handler reads back as
        // data[0].
        handler.obtainMessage(InternalHandler.TASK_COMPLETE, new AsyncTaskResult<>(this, result)).sendToTarget();
        return result;
    }

    /**
     * Indicates the current status of the task. Each status will be set only once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    public final Status getStatus() {
        return status;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Forwards to the no-argument onCancelled by default; subclasses may override either one.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @Override
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * The flag is set before cancelling the future, so a doInBackground already running still has
     * its result routed to onCancelled; passing true also interrupts the running worker thread.
     */
    public final boolean cancel(boolean interruptIfRunning) {
        cancelled.set(true);
        return future.cancel(interruptIfRunning);
    }

    public final boolean cancel() {
        return cancel(false);
    }

    /**
     * Blocks until the future completes; throws CancellationException if the task was cancelled.
     */
    public final Result get2() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOnExecutor(ExecutorProvider.getSerialExecutor(priority), params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        return executeOnExecutor(ExecutorProvider.getPool(priority), params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Example: calling execute a second time, while running or after finishing, throws
        // IllegalStateException.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: "
                            + "the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }
        status = Status.RUNNING;
        // onPreExecute runs synchronously on the calling thread before the work is queued.
        onPreExecute();
        // params must be stored before the future reaches the executor, because call() reads them
        // on the worker thread.
        worker.params = params;
        exec.execute(future);
        return this;
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after a cancel is dropped; otherwise the whole varargs array is
        // passed on to onProgressUpdate.
        if (!isCancelled()) {
            handler.obtainMessage(InternalHandler.TASK_PROGRESS, new AsyncTaskResult<>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result) {
        // A second completion is only reported, never delivered to the callbacks again.
        if (status == Status.FINISHED){
            Reporter.newReport().message("AsyncTask finish called twice!").attach(isCancelled()).send();
        }else {
            if (isCancelled()) {
                onCancelled(result);
            } else {
                onPostExecute(result);
            }
            // Status turns FINISHED only after the callback, so getStatus still returns RUNNING
            // inside onPostExecute or onCancelled.
            status = Status.FINISHED;
        }
    }

    private static class InternalHandler extends Handler {
        private static final int TASK_COMPLETE = 1;
        private static final int TASK_PROGRESS = 2;

        InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case TASK_COMPLETE:
                    result.task.finish(result.data[0]);
                    break;
                case TASK_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static class AsyncTaskResult<Data> {
        final PriorityAsyncTask task;
        final Data[] data;

        AsyncTaskResult(PriorityAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }


    /**
     * Values go to android.os.Process.setThreadPriority, where larger numbers mean lower priority:
     * HIGHER (4) is favoured most, IMAGE_LOADER and FILE_SCAN (10) least.
     */
    public enum Priority {
        HIGHER(4),
        HIGH(6),
        NORMAL(7),
        LOW(8),
        IMAGE_LOADER(10),
        FILE_SCAN(10);

        private int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
