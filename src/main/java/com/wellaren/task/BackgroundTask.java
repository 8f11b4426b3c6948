/*
 * Runs a task's three steps across threads: execute() calls onPreExecute on the caller, hands
 * doInBackground to one shared single-thread executor, and posts onPostExecute with its result to
 * the main looper. Because the executor has one thread, the background steps of all tasks in the
 * app run strictly in the order they were submitted.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute() on the calling thread, doInBackground() off the main thread, then
 * onPostExecute() with its result on the main thread. Tasks run one after another.
 */
public abstract class BackgroundTask {

    public enum Status { PENDING, RUNNING, FINISHED }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    public final void execute() {
        status = Status.RUNNING;
        onPreExecute();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // FINISHED is set only after onPostExecute has returned.
                        status = Status.FINISHED;
                    }
                });
            }
        });
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
