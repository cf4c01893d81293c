package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A bounded blocking queue backed by a {@code ConcurrentLinkedQueue}. The lock
 * is only taken when threads are waiting for the queue to change state.
 *
 * @param <E> The type of elements stored in the queue.
 */
public class ConcurrentLinkedBlockingQueue<E> {

    /** Capacity set by constructor */
    private final int capacity;

    private final ConcurrentLinkedQueue<E> target;
    
    /** Lock used by waiting threads and for signalling them */
    private final Lock lock;

    private final Condition notFull;
    private final Condition notEmpty;
    
    /**
     * Cached number of elements, so fullness can be checked without taking the lock.
     */
    private final AtomicInteger size;
    
    /**
     * Number of threads waiting for the queue to be no longer full. If no one
     * is waiting, there is no need to acquire the lock and signal.
     */
    private final AtomicInteger notFullWaiters;
    /**
     * Number of threads waiting for the queue to be no longer empty. If no one
     * is waiting, there is no need to acquire the lock and signal.
     */
    private final AtomicInteger notEmptyWaiters;


    /**
     * Creates a queue with the given capacity and the given access policy.
     * @param capacity the maximum number of elements. When the queue is full,
     *        {@code offer} fails and returns. When a take operation 
     *        occurs and the queue is empty, the attempt will be blocked until 
     *        another thread stores into the queue.
     * @param fair if {@code true} then queue accesses for threads blocked
     *        on insertion or removal, are processed in FIFO order; if 
     *        {@code false} the access order is unspecified.
     */
    public ConcurrentLinkedBlockingQueue(int capacity, boolean fair) {
    	target = new ConcurrentLinkedQueue<E>();
    	this.size = new AtomicInteger();
    	this.notFullWaiters = new AtomicInteger();
    	this.notEmptyWaiters = new AtomicInteger();
    	
        this.capacity = capacity;
        lock = new ReentrantLock(fair);
        notFull  = lock.newCondition();
        notEmpty = lock.newCondition();
    }

    /**
     * Retrieves and removes the head of this queue, or returns {@code null}
     * if this queue is empty. 
     * @see java.util.concurrent.BlockingQueue#poll()
     */
    public E poll() {
    	// The size counter is decremented after the element is removed, so size() may briefly
    	// report one more element than is actually present.
    	E result = target.poll();
    	if (result == null)
    		return null;
    	
		size.decrementAndGet();

        // The lock is taken only when a producer has registered as waiting, which keeps poll
        // lock-free in the common case.
        if (notFullWaiters.get() > 0) {
        	lock.lock();
        	try {
		    	notFull.signal();
        	} finally {
        		lock.unlock();
        	}
		}

        return result;
    }

    /**
     * Retrieves and removes the head of this queue. 
     * @see java.util.concurrent.BlockingQueue#take()
     */
    public E take() throws InterruptedException {
    	E result = poll();
    	if (result != null)
    		return result;
    	
		// The waiter count is raised before the second poll under the lock. This ensures that an
		// offer made after that poll sees the waiter and signals it, so the wakeup is not lost.
		notEmptyWaiters.incrementAndGet();
		try {
			lock.lock();
			result = poll();
			while (result == null) {
				notEmpty.await();
				result = poll();
			}
		} finally {
			lock.unlock();
		}
		
		// This runs outside the finally block, so if await is interrupted the count stays raised
		// and later operations keep taking the lock needlessly.
		notEmptyWaiters.decrementAndGet();
		
		return result;
    }

    /**
     * Inserts the specified element at the tail of this queue if it is 
     * possible to do so immediately without exceeding the queue's capacity.
     * @see java.util.concurrent.BlockingQueue#offer(Object)
     */
    public boolean offer(E element) {
    	// The slot is reserved before the element is inserted, so concurrent offers can never
    	// exceed capacity. A failed reservation is undone immediately.
    	int newSize = size.incrementAndGet();
    	if (newSize > capacity) {
    		size.decrementAndGet();
    		return false;
    	}
    	
    	boolean result = target.offer(element);
    	assert result;

        if (notEmptyWaiters.get() > 0) {
        	lock.lock();
        	try {
		    	notEmpty.signal();
        	} finally {
        		lock.unlock();
        	}
        }

        return result;
    }

    public void put(E element) throws InterruptedException {
        boolean result = offer(element);
        if (result)
        	return;
        
		// This follows the same pattern as take: register as a waiter first, then retry under the
		// lock, so a poll in between must signal.
		notFullWaiters.incrementAndGet();
		try {
			lock.lock();
			result = offer(element);
			while (!result) {
				notFull.await();
				result = offer(element);
			}
        } finally {
        	lock.unlock();
	    }
        notFullWaiters.decrementAndGet();
    }

    /**
     * Returns the number of elements in this queue.
     * @see java.util.concurrent.BlockingQueue#size()
     */
    public int size() {
        return size.get();
    }

    /**
     * Returns {@code true} if this queue contains no elements.
     * @see java.util.concurrent.BlockingQueue#isEmpty()
     */
    public boolean isEmpty() {
        if(size.get() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes all of the elements from this queue.
     * @see java.util.concurrent.BlockingQueue#clear()
     */
    public void clear() {
        // This drains one element at a time with a matching decrement, so the counter stays
        // consistent with concurrent offers and polls.
        while (target.poll() != null)
            size.decrementAndGet();
        if (notFullWaiters.get() > 0) {
        	lock.lock();
        	try {
        		// Several producers may be waiting, and clearing can free room for all of them, so
        		// every waiter is signalled.
        		notFull.signalAll();
        	} finally {
        		lock.unlock();
        	}
        }
    }
}
