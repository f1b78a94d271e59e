/*
 * Replaces the executor AsyncTask uses by default with one that runs queued runnables one at a
 * time on AsyncTask.THREAD_POOL_EXECUTOR and reports any RuntimeException instead of letting it
 * escape. install sets it through reflection, calling setDefaultExecutor when present and also
 * overwriting the SERIAL_EXECUTOR field; each step catches its own exceptions.
 */
package com.manager.smart.util;

import android.os.AsyncTask;

import com.sylalor.commons.reporter.Reporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    Runnable active;

    static Method setDefaultExecutorMethod;

    public static void install() {
        // The looked-up method is kept in a static, so later installs skip the lookup.
        if (setDefaultExecutorMethod == null) {
            try {
                setDefaultExecutorMethod = AsyncTask.class.getMethod(
                        "setDefaultExecutor", Executor.class);
            } catch (Exception e) {
                // no such method
            }
        }
        SerialExecutor serial = new SerialExecutor();
        if (setDefaultExecutorMethod != null) {
            try {
                // The method is static, so the target object is null.
                setDefaultExecutorMethod.invoke(null, serial);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Field f = AsyncTask.class.getDeclaredField("SERIAL_EXECUTOR");
            // The field is private, so access checks are turned off before writing it.
            f.setAccessible(true);
            f.set(null, serial);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    // Reported rather than rethrown, so the finally still runs and the queue keeps
                    // draining.
                    Reporter.newReport().fatal().errorMessage("AsyncTask RuntimeException!!!!").attach(e).send();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // active becomes null only when the queue is empty, which lets the next execute restart
        // the chain.
        if ((active = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
