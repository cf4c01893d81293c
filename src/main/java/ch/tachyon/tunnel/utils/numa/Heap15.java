/*
 * Keeps elements in natural order in a priority queue, with each call locking the instance so that
 * adding, peeking and polling do not interleave.
 */
package ch.tachyon.tunnel.utils.numa;

import java.util.concurrent.PriorityBlockingQueue;

public class Heap15<E> implements IHeap<E> {
    private final PriorityBlockingQueue<E> target = new PriorityBlockingQueue<E>();
    
    public synchronized void add(E element) {
        target.add(element);
    }
    
    public synchronized E peekFirst() {
        return target.peek();
    }

    public synchronized E pollFirst() {
        return target.poll();
    }
}
