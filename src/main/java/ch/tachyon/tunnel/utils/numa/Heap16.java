/*
 * Lock-free ordered heap whose elements are the keys of a ConcurrentSkipListMap, each mapped to
 * one shared placeholder value; peekFirst and pollFirst return null when it is empty.
 */
package ch.tachyon.tunnel.utils.numa;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class Heap16<E> implements IHeap<E> {
    private static final Object dummyValue = new Object();
    
    @SuppressWarnings("unchecked")
    private final ConcurrentSkipListMap<E, Object> target = new ConcurrentSkipListMap();
    
    public void add(E element) {
        // An element that compares equal to one already present replaces it instead of adding a
        // second entry; the assertion expects that never to happen.
        Object result = target.put(element, dummyValue);
        assert result == null;
    }
    
    public E peekFirst() {
        Map.Entry<E, Object> entry = target.firstEntry();
        if (entry == null) return null;
        return entry.getKey();
    }

    public E pollFirst() {
        Map.Entry<E, Object> entry = target.pollFirstEntry();
        if (entry == null) return null;
        return entry.getKey();
    }
    
    public Object[] toArray() {
        return target.keySet().toArray();
    }
}
