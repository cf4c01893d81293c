/*
 * Wraps one read/write property as its reader and writer methods, giving reflective get and set on
 * instances plus access to annotations. The package-private constructor takes methods that
 * ClassInfo has already found. The public constructor looks them up by property name. Equality and
 * hash depend on the name alone, so same-named properties of different classes are equal.
 */
package ch.tachyon.tunnel.engine.bean;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MemberInfo {
    private final String name;
    private final Method reader;
    private final Method writer;

    MemberInfo(String name, Method reader, Method writer) {
	this.name = name;
	this.reader = reader;
	this.writer = writer;
    }

    public MemberInfo(Class<?> componentType, String property) {
	if(property == null || property.length() == 0)
	    throw new IllegalArgumentException("Specified name is empty or null");
	// Uppercases only the first letter, so gain looks up getGain, then isGain, then setGain with
	// the reader's return type.
	String uName = property.substring(0, 1).toUpperCase() + property.substring(1);
	try {
	    this.name = property;
	    Method readMethod;
	    try {
		// A get reader wins; the is form is tried only when get is missing.
		readMethod = componentType.getMethod("get" + uName);
	    }
	    catch(NoSuchMethodException ex) {
		readMethod = componentType.getMethod("is" + uName);
	    }
	    this.reader = readMethod;
	    this.writer = componentType.getMethod("set" + uName, this.reader.getReturnType());
	} catch(NoSuchMethodException ex) {
	    throw new IllegalArgumentException("Property not found: " + property);
	}
    }

    public Class<?> getType() {
	return reader.getReturnType();
    }

    public Method getReader() {
	return reader;
    }

    public Method getWriter() {
	return writer;
    }

    public Object getValue(Object instance) throws InvocationTargetException {
	try {
	    return reader.invoke(instance);
	} catch(IllegalAccessException ex) {
	    // Access failures become an unchecked error, while an exception thrown by the reader
	    // itself still reaches the caller inside InvocationTargetException.
	    throw new IllegalAccessError(ex.getMessage());
	}
    }

    public void setValue(Object instance, Object value) throws InvocationTargetException {
	try {
	    writer.invoke(instance, value);
	} catch(IllegalAccessException ex) {
	    throw new IllegalAccessError(ex.getMessage());
	}
    }

    public String getName() {
	return name;
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
	// Takes annotations from the reader when there is one, so annotations on the writer are then
	// not consulted.
	if(reader != null) {
	    return reader.getAnnotation(annotationClass);
	}
	return writer.getAnnotation(annotationClass);
    }

    public Annotation[] getAnnotations() {
	if(reader != null) {
	    return reader.getAnnotations();
	}
	return writer.getAnnotations();
    }

    @Override
    public boolean equals(Object obj) {
	if(obj instanceof MemberInfo) {
	    MemberInfo other = (MemberInfo) obj;
	    return name.equals(other.name);
	}
	return false;
    }

    @Override
    public int hashCode() {
	return name.hashCode();
    }


}
