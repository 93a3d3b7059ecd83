package com.selverel.libs.thread;

import com.selverel.libs.utils.ThreadUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A task in the manner of AsyncTask: onPreExecute on the calling thread, doInBackground on a
 * worker, then onPostExecute on the main thread. Result is the type of the task's result; the
 * first type parameter is not used.
 */
public abstract class BasicTask<A, R> {

    /** Runs each task on a thread of its own. */
    static final Executor NEW_THREAD = new Executor() {
        public void execute(Runnable r) {
            new Thread(r, "BasicTask").start();
        }
    };

    private FutureTask<R> future;
    private R subResult;

    protected abstract R doInBackground();

    protected void onPreExecute() {
    }

    protected void onPostExecute(R result) {
    }

    /** Called instead of onPostExecute for a cancelled task. */
    protected void onCancelled() {
    }

    /** Nothing cancels tasks in this app, so this stays false. */
    protected boolean isCancelled() {
        return false;
    }

    public void execute() {
        executeOnExecutor(NEW_THREAD);
    }

    /**
     * Runs the task on the executor, with onPostExecute on the main thread. A null executor runs
     * all of it, in order, on the calling thread before returning.
     */
    public void executeOnExecutor(Executor executor) {
        onPreExecute();
        future = new FutureTask<R>(this::doInBackground);
        if (executor == null) {
            future.run();
            finish();
        } else {
            executor.execute(new Runnable() {
                public void run() {
                    future.run();
                    ThreadUtils.getMainHandler().post(BasicTask.this::finish);
                }
            });
        }
    }

    private void finish() {
        R result;
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        if (isCancelled()) onCancelled();
        else onPostExecute(result);
    }

    /** Waits for the result. */
    public R get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    /** Runs doInBackground right away on the parent's thread; the result is getSubed(). */
    public void executeAsSubTask(BasicTask<?, ?> parent) {
        subResult = parent.isCancelled() ? null : doInBackground();
    }

    public R getSubed() {
        return subResult;
    }
}
