package ch.tachyon.tunnel.utils.numa;

import ch.tachyon.tunnel.utils.Utils;
import ch.tachyon.tunnel.utils.old.ConcurrentSerialSection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Input queue capacity is reached when:
 * <ul>
 * <li>Total number of assigned tasks is greater that <code>parallelCapacity</code>, OR
 * <li>Total number of subsequent tasks waiting for a serial section's access is greater than <code>serialCapacity</code>.
 * </ul>
 * 
 */

class ThreadPoolQueues {

    // The plain queue of runnable task
    private final ConcurrentLinkedQueue<Task0> backQueue;
    /**
     * Holds follow-up tasks queued behind a runnable serial task; drained before the back queue.
     */
    private final ConcurrentLinkedQueue<Task0> frontQueue;
    private final AtomicInteger size;
    /**
     * Number of threads blocked in take; offer signals only when positive to avoid locking
     * needlessly.
     */
    private final AtomicInteger waiters;
    
    private final Lock lock;
    private final Condition notFull;
    private final Condition notEmpty;
    private final Condition inactive;
    
    private final int parallelCapacity;
    
    // A queue for tasks with saved performance (following a serial section task in progress)
    private final int frontQueueCapacity;
    private final AtomicInteger frontSize;
    
    // A map for tasks which cannot be run right now
    private final int serialCapacity;
    private final AtomicInteger serialSize;
    
    private final ConcurrentHashMap<ConcurrentSerialSection, IHeap<SerialTask>> serialMap;
    
    public ThreadPoolQueues(int capacity, int frontCapacity, int serialCapacity) {
        this.backQueue = new ConcurrentLinkedQueue<Task0>();
        this.frontQueue = new ConcurrentLinkedQueue<Task0>();
        
        size = new AtomicInteger();
        waiters = new AtomicInteger();
        
        lock = new ReentrantLock();
        notFull = lock.newCondition();
        notEmpty = lock.newCondition();
        inactive = lock.newCondition();
        
        parallelCapacity = capacity;
        
        // A queue for tasks with saved performance (following a serial section task in progress)
        frontQueueCapacity = frontCapacity;
        frontSize = new AtomicInteger(0);
        
        // A list for tasks which cannot be run right now
        this.serialCapacity = serialCapacity;
        serialSize = new AtomicInteger(0);
        
        // Concurrency level 1: a single update segment; heaps are created lazily per section.
        serialMap = new ConcurrentHashMap<ConcurrentSerialSection, IHeap<SerialTask>>(16, 0.75f, 1);
    }
    
    /**
     * Fast path without the lock; the retry under the lock before waiting avoids missing a notFull
     * signal sent in between.
     */
    public void put(Task0 task) throws InterruptedException {
        boolean success = offer(task);
        if (!success) {
            lock.lock();
            try {
                success = offer(task);
                while(!success) {
                    notFull.await();
                    success = offer(task);
                }
            } finally {
                lock.unlock();
            }
        }
    }
    
    /**
     * Provides the only assurance the queues will never be larger than the specified capacity
     */
    protected boolean offer(Task0 task) {
        // A full serial backlog blocks new incoming work so waiting serial tasks drain first.
        if (serialSize.get() >= serialCapacity) return false;
        
        // Increment first and undo on overflow, so concurrent offers never exceed the capacity.
        int newSize = size.incrementAndGet();
        if (newSize > parallelCapacity) {
            size.decrementAndGet();
            return false;
        }

        backQueue.add(task);
        if (waiters.get() > 0) {
            lock.lock();
            try {
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
        }
        return true;
    }
    
    public void putFront(Task0 task) {
        // getAndIncrement returns the old count, so up to capacity + 1 tasks may be queued here.
        int newSize = frontSize.getAndIncrement();
        if (newSize > frontQueueCapacity) {
            frontSize.decrementAndGet();
            // When full, the follow-up runs on the current thread instead of being queued.
            task.execute();
            return;
        }
        
        // If no serial task is runnable, queuing gains nothing and the task runs right away.
        if (!isASerialTaskReady()) {
            frontSize.decrementAndGet();
            task.execute();
            return;
        }
        
        frontQueue.add(task);
    }
    
    public void addSerial(SerialTask task) {
        // Runs in place when the section is ready for this clock, avoiding a queue round trip.
        if (task.canRun()) {
            task.execute();
            return;
        }
        
        // Counted before insertion so offer sees the backlog as early as possible.
        serialSize.getAndIncrement();

        final ConcurrentSerialSection section = task.getSerialSection();
        IHeap<SerialTask> queue = serialMap.get(section);
        if (queue == null) {
            if (Utils.isBelowJava16()) {
                queue = new Heap15<SerialTask>();
            } else {
                queue = new Heap16<SerialTask>();
            }
            // Another thread may have created the heap first; always use the one stored in the
            // map.
            final IHeap<SerialTask> previous = serialMap.putIfAbsent(section, queue);
            if (previous != null) queue = previous;
        }
        
        queue.add(task);
    }

    public Task0 take() throws InterruptedException {
        Task0 result = poll();
        if (result == null) {
            lock.lock();
            try {
                result = poll();
                while(result == null) {
                    // Registers as waiting and wakes awaitIdle once every pool thread waits.
                    int newValue = waiters.incrementAndGet();
                    if (newValue >= ThreadPool0.getPoolSize()) inactive.signalAll();
                    try {
                        // Checked again once registered: an offer made before that sent no signal.
                        if (backQueue.isEmpty()) notEmpty.await();
                    } finally {
                        waiters.decrementAndGet();
                    }
                    result = poll();
                }
            } finally {
                lock.unlock();
            }
        }
        
        if (result instanceof SerialTask) {
            // Serial tasks are counted only in serialSize, so release a producer blocked on the
            // serial limit.
            int oldSize = serialSize.getAndDecrement();
            if (oldSize >= serialCapacity) {
                lock.lock();
                try {
                    notFull.signal();
                } finally {
                    lock.unlock();
                }
            }
        }
        
        return result;
    }
    
    private boolean isASerialTaskReady() {
        for (IHeap<SerialTask> queue : serialMap.values()) {
            SerialTask peekedTask = queue.peekFirst();
            if (peekedTask != null) {
                if (peekedTask.canRun()) return true;
            }
        }
        
        return false;
    }
    
    // Priority: 1st in progress serial section tasks, 2nd follow-up tasks, 3rd the rest.
    public Task0 poll() {
        // 1) In progress serial section tasks
        for (IHeap<SerialTask> queue : serialMap.values()) {
            // Peek first to avoid taking a task that cannot run yet.
            SerialTask peekedTask = queue.peekFirst();
            
            if (peekedTask != null) {
                if (peekedTask.canRun()) {
                    SerialTask polledTask = queue.pollFirst();
                    if (polledTask != null) {
                        // The section may have moved on between peek and poll; an unrunnable task
                        // goes back into its heap.
                        if (polledTask.canRun()) return polledTask;
                        queue.add(polledTask);
                    }
                }
            }
        }
        
        // 2) Follow-up tasks
        Task0 result = frontQueue.poll();
        if (result != null) {
            frontSize.decrementAndGet();
            return result;
        }
        
        // 3) The rest
        result = backQueue.poll();
        if (result != null) {
            int oldSize = size.getAndDecrement();
            // Old size at or above capacity means a producer may be blocked in put.
            if (oldSize >= parallelCapacity) {
                lock.lock();
                try {
                    notFull.signal();
                } finally {
                    lock.unlock();
                }
            }
        }
        
        return result;
    }

    public int size() {
        // Counts only the back queue, not front or serial tasks.
        return backQueue.size();
    }

    public void awaitIdle() {
        lock.lock();
        try {
            // Loops because a spurious wakeup or a single waiter signal need not mean all threads
            // are idle.
            while(waiters.get() < ThreadPool0.getPoolSize()) {
                try {
                    inactive.await();
                } catch (InterruptedException ex) {
                    // The wait is given up, and the interrupt is kept for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } finally {
            lock.unlock();
        }
        
        dumpStatistics();
    }

    public void dumpStatistics() {
    }
    
    public void clear() {
        backQueue.clear();
        frontQueue.clear();
        serialMap.clear();
        // The counters follow the queues, and producers waiting for room are woken.
        size.set(0);
        frontSize.set(0);
        serialSize.set(0);
        lock.lock();
        try {
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }
    
}
