/*
 * Runs an optional wrapped Runnable, then signals its ThreadWaiter. A caller calls lock before
 * this can run elsewhere and then waits in unlockOnSignal, so the signal cannot be missed.
 */
package com.selverel.hairstyles.common.libs.thread;

public class RunnableWaiter implements Runnable {

    ThreadWaiter waiter = new ThreadWaiter();
    Runnable runner;
    
    public RunnableWaiter() {
        
    }
    public RunnableWaiter( Runnable run ) {
        this.runner = run;     
    }
    

    public void run() {
        if ( runner != null )
            runner.run();
        waiter.signalAll();
    }

    public void lock() {
        this.waiter.lock();
    }

    public void unlockOnSignal() {
        this.waiter.unlockOnSignal();
    }
}
