package ch.tachyon.tunnel.engine.storage;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.w3c.dom.Element;

/**
 * Helper class to allow objects to refer to each other - even circular
 * references. It hands out keys for objects and remembers the XML
 * elements of objects that have already been serialized.
 */
class RunningCache {
	/**
	 * Identity maps, so objects that are equal but distinct get separate keys and nodes.
	 */
	private final IdentityHashMap<Object, Long> objectKeys = new IdentityHashMap<Object, Long>();
	private final IdentityHashMap<Object, Element> objectNodes = new IdentityHashMap<Object, Element>();
	private long counter = 0;
	
	public RunningCache() {}
	
	/**
	 * Returns true if the given object has already be serialized.
	 * @param object One of the various objects that might be under consideration.
	 * @return True if it has been fully serialized.
	 */
	public boolean isDone(Object object) {
		return this.objectNodes.containsKey(object);
	}
	
	/**
	 * Gets a key for the given object. The key is a value that can
	 * be used to save references to the object as attributes in the
	 * XML.
	 * @param object An object for which a key should be returned.
	 * @return A number that uniquely identifies the object. It can
	 * be used to save references to this object, even before the
	 * object has finished serialization.
	 */
	public long getKey(Object object) {
		Long key = this.objectKeys.get(object);
		if (key == null) {
			// Keys count up from 0 in the order they are first requested.
			key = counter++;
			this.objectKeys.put(object, key);
		}
		return key;
	}
	
	/**
	 * Return the XML node for the given object. It can be null
	 * if it has not been serialized yet.
	 * @param object One of the various objects under consideration.
	 * @return An XML node that represents the given XML object or
	 * null if it does not exist in any way.
	 */
	public Element getNode(Object object) {
		return this.objectNodes.get(object);
	}
	
	/**
	 * Add this node to the cache to allow resolution of future
	 * references to the same object.
	 * @param object An object that maps to a XML node.
	 * @param node The XML node that includes all data about the object
	 */
	public void add(Object object, Element node) {
		// Each object may be added only once; a second add throws IllegalArgumentException.
		if (this.objectNodes.containsKey(object))
			throw new IllegalArgumentException("Object already added: " + object);
		this.objectNodes.put(object, node);
	}
	
	/**
	 * Return a collection of all objects for which a key was requested.
	 * @return A collection of all object keys that were requested.
	 */
	public Collection<Object> getReferencedObjects() {
		// A read-only view that tracks later key requests rather than a copy.
		return Collections.unmodifiableCollection(this.objectKeys.keySet());
	}
}
