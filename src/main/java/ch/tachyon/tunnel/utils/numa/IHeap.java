/*
 * Ordered container: add elements, then read or remove the least one.
 */
package ch.tachyon.tunnel.utils.numa;

public interface IHeap<E> {
    void add(E element);
    E peekFirst();
    E pollFirst();
}
