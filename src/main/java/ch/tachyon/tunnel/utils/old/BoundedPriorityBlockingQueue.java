/*
 * Puts a capacity limit on top of an unbounded PriorityBlockingQueue, which holds the elements and
 * gives their priority order. Producers in put wait on a lock condition while the inner queue has
 * reached the capacity. Each removing method signals that condition after it takes elements out:
 * single removals wake one waiter, while bulk removals and clear wake all. The non-blocking add
 * and offer check the limit once and fail at once when it is reached, and the timed offer and poll
 * throw UnsupportedOperationException.
 */
package ch.tachyon.tunnel.utils.old;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BoundedPriorityBlockingQueue<E> implements BlockingQueue<E> {
	
	/**
	 * Holds the elements, orders them and blocks takers on empty; this class only adds the size
	 * limit around it.
	 */
	private final PriorityBlockingQueue<E> target = new PriorityBlockingQueue<E>();
	
	/**
	 * Fixed at construction; the queue counts as full when its size is at least this value, so a
	 * capacity of zero or less makes it always full.
	 */
	private final int capacity;
	
	private final Lock lock = new ReentrantLock();
	/**
	 * Only waitNotFull waits on this condition; the removing methods signal it under the same
	 * lock.
	 */
	private final Condition notFull = lock.newCondition();
	
	public BoundedPriorityBlockingQueue(final int capacity) {
		this.capacity = capacity;
	}
	
	/**
	 * The first check skips the lock when there is room; under the lock the size is rechecked in a
	 * loop, since a woken putter can find the queue full again. Interrupts do not end this wait.
	 */
	private void waitNotFull() {
		if (this.isFull()) {
			this.lock.lock();
			try {
				while (this.isFull()) {
					this.notFull.awaitUninterruptibly();
				}
			} finally {
				this.lock.unlock();
			}
		}
	}
	
	private boolean isFull() {
		return this.target.size() >= this.capacity;
	}
	
	private void notifyNotFull() {
		this.lock.lock();
		try {
			this.notFull.signal();
		} finally {
			this.lock.unlock();
		}
	}

	@Override
	public int hashCode() {
		return this.target.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return this.target.isEmpty();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#remove()
	 */
	@Override
	public E remove() {
		final E result = this.target.remove();
		// Signalled after the element is gone, so a woken putter sees the freed slot.
		this.notifyNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#element()
	 */
	@Override
	public E element() {
		return this.target.element();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof BoundedPriorityBlockingQueue) {
			// Equality and hashCode both rest on the inner queue alone; the capacity is not
			// compared.
			return this.target.equals(((BoundedPriorityBlockingQueue<?>) obj).target);
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(final Collection<? extends E> c) {
		return this.target.addAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#add(java.lang.Object)
	 */
	@Override
	public boolean add(final E e) {
		// With capacity 3 and three elements held, add throws IllegalArgumentException and offer
		// returns false; neither waits.
		if (this.isFull()) {
			throw new IllegalArgumentException("Queue is full");
		}
		return this.target.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#offer(java.lang.Object)
	 */
	@Override
	public boolean offer(final E e) {
		if (this.isFull()) {
			return false;
		}
		return this.target.offer(e);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#put(java.lang.Object)
	 */
	@Override
	public void put(final E e) {
		// Blocks until the size drops below capacity, then inserts; the inner put itself does not
		// block because that queue is unbounded.
		this.waitNotFull();
		this.target.put(e);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#offer(java.lang.Object, long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public boolean offer(final E e, final long timeout, final TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wakes every waiting putter. Callers use this after removing several elements at once.
	 */
	private void notifyAllNotFull() {
		this.lock.lock();
		try {
			this.notFull.signalAll();
		} finally {
			this.lock.unlock();
		}
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#poll()
	 */
	@Override
	public E poll() {
		// The signal is sent even when poll returns null on an empty queue.
		final E result = this.target.poll();
		this.notifyNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#take()
	 */
	@Override
	public E take() throws InterruptedException {
		// Waits inside the inner queue until an element exists, then frees one slot.
		final E result = this.target.take();
		this.notifyNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(final Collection<?> c) {
		return this.target.containsAll(c);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#poll(long, java.util.concurrent.TimeUnit)
	 */
	@Override
	public E poll(final long timeout, final TimeUnit unit)
			throws InterruptedException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#peek()
	 */
	@Override
	public E peek() {
		return this.target.peek();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#size()
	 */
	@Override
	public int size() {
		return this.target.size();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(final Collection<?> c) {
		final boolean result = this.target.removeAll(c);
		// Any number of elements may have left, so all waiting putters are woken, even when
		// nothing was removed.
		this.notifyAllNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#remainingCapacity()
	 */
	@Override
	public int remainingCapacity() {
		// With capacity 10 and 7 elements this gives 3; the result goes below zero whenever the
		// size exceeds the capacity.
		return this.capacity - this.target.size();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(final Object o) {
		final boolean result = this.target.remove(o);
		// Only a removal that changed the queue signals a putter.
		if (result) {
			this.notifyNotFull();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(final Collection<?> c) {
		final boolean result = this.target.retainAll(c);
		this.notifyAllNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(final Object o) {
		return this.target.contains(o);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#toArray()
	 */
	@Override
	public Object[] toArray() {
		return this.target.toArray();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#toString()
	 */
	@Override
	public String toString() {
		return this.target.toString();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection)
	 */
	@Override
	public int drainTo(final Collection<? super E> c) {
		final int result = this.target.drainTo(c);
		this.notifyAllNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#drainTo(java.util.Collection, int)
	 */
	@Override
	public int drainTo(final Collection<? super E> c, final int maxElements) {
		final int result = this.target.drainTo(c, maxElements);
		this.notifyAllNotFull();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#clear()
	 */
	@Override
	public void clear() {
		this.target.clear();
		this.notifyAllNotFull();
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#toArray(java.lang.Object[])
	 */
	@Override
	public <T> T[] toArray(final T[] a) {
		return this.target.toArray(a);
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.BlockingQueue#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		return this.target.iterator();
	}

}
