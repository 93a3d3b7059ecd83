/*
 * Pairs one ReentrantLock with one Condition: a thread takes the lock, then unlockOnSignal
 * releases it and waits until signal or signalAll, which briefly take the same lock.
 * unlockOnSignal must follow lock on the same thread.
 */
package com.selverel.hairstyles.common.libs.thread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadWaiter {
    ReentrantLock lock = new ReentrantLock();
    Condition cond = lock.newCondition();
    
    public void lock() {
        lock.lock();
    }
    
    public void signal() {
        lock.lock();
        cond.signal();
        lock.unlock();
    }
    
    public void signalAll() {
        lock.lock();
        cond.signalAll();
        lock.unlock();
    }
    
    public void unlockOnSignal(){
        cond.awaitUninterruptibly();
        lock.unlock();
    }
    
    public boolean unlockOnSignal( double waitSeconds ) {
        long nanos = Math.round( 1000 * 1000 * 1000 * waitSeconds );
        boolean ret = false;
        try {
            // awaitNanos returns the time left, so true means it woke before the timeout; an
            // interrupt gives false.
            ret =( 0 < this.cond.awaitNanos( nanos ) );
        } catch ( InterruptedException e ) {
        }
        lock.unlock();
        return ret;
    }

}
