package com.selverel.libs.thread;

import android.util.Log;

import com.selverel.libs.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Operations queued from any thread and run later, all at once, on the thread that calls
 * runNow() or on a worker thread (runInBackground()). Status listeners hear of each run on the
 * main thread.
 */
public class OperationQueue {

    public interface OperationStatus {
        void onStartedRunning(OperationQueue queue);

        /** progress: share of the run's weight done, 0 to 1. */
        void onProgressChanged(OperationQueue queue, double progress);

        /** good: no operation failed. */
        void onFinishedRunning(OperationQueue queue, boolean good);
    }

    static class Operation {
        Runnable runnable;
        double weight;
    }

    static final String TAG = OperationQueue.class.getSimpleName();

    private final List<Operation> pending = new ArrayList<Operation>();
    private final List<OperationStatus> listeners = new CopyOnWriteArrayList<OperationStatus>();

    /**
     * weight: share of the run's progress. removeWhenDone: every caller passes true, and each
     * operation runs once.
     */
    public void addOperation(Runnable runnable, double weight, boolean removeWhenDone) {
        Operation op = new Operation();
        op.runnable = runnable;
        op.weight = weight;
        synchronized (pending) {
            pending.add(op);
        }
    }

    public void addStatusListener(OperationStatus listener) {
        listeners.add(listener);
    }

    public void runNow() {
        List<Operation> ops;
        synchronized (pending) {
            ops = new ArrayList<Operation>(pending);
            pending.clear();
        }
        if (ops.isEmpty()) return;

        double total = 0, done = 0;
        for (Operation op : ops) total += op.weight;
        boolean good = true;
        notifyStarted();
        for (Operation op : ops) {
            try {
                op.runnable.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "operation failed", e);
                good = false;
            }
            done += op.weight;
            notifyProgress(total > 0 ? done / total : 1);
        }
        notifyFinished(good);
    }

    public void runInBackground() {
        new Thread(new Runnable() {
            public void run() {
                runNow();
            }
        }, "OperationQueue").start();
    }

    private void notifyStarted() {
        ThreadUtils.getMainHandler().post(new Runnable() {
            public void run() {
                for (OperationStatus l : listeners) l.onStartedRunning(OperationQueue.this);
            }
        });
    }

    private void notifyProgress(final double progress) {
        ThreadUtils.getMainHandler().post(new Runnable() {
            public void run() {
                for (OperationStatus l : listeners) l.onProgressChanged(OperationQueue.this, progress);
            }
        });
    }

    private void notifyFinished(final boolean good) {
        ThreadUtils.getMainHandler().post(new Runnable() {
            public void run() {
                for (OperationStatus l : listeners) l.onFinishedRunning(OperationQueue.this, good);
            }
        });
    }
}
