/*
 * Pairs a property name with its public reader and writer methods, found by reflection or handed
 * in, and uses them to read, write and inspect that property on any instance. Equality and hashing
 * go by name alone.
 */
package ch.tachyon.tunnel.engine.utils.bean;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides information for one member of the bean
 */
public class MemberInfo {
    
    private final String name;
    private final Method reader;
    private final Method writer;

	/**
	 * ClassInfo calls this after it has already matched the reader and writer; no checks are made
	 * here.
	 */
	MemberInfo(String name, Method reader, Method writer) {
		this.name = name;
		this.reader = reader;
		this.writer = writer;
    }

    public MemberInfo(Class<?> type, String name) {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Specified name is empty or null");

        // Only the first character is upper-cased: name "volume" gives getVolume or isVolume, and
        // setVolume.
        String uName = name.substring(0, 1).toUpperCase() + name.substring(1);


        try {
            this.name = name;
            Method readMethod;
            try {
                // A get reader wins over an is reader when both exist.
                readMethod = type.getMethod("get" + uName);
            } catch (NoSuchMethodException ex) {
                readMethod = type.getMethod("is" + uName);
            }
            reader = readMethod;
            // The writer must take exactly the reader's return type; a setter with a wider or
            // boxed parameter is not matched and ends in IllegalArgumentException.
            writer = type.getMethod("set" + uName, reader.getReturnType());
		} catch (NoSuchMethodException ex) {
			throw new IllegalArgumentException("Property not found: " + name);
        }
    }

    /**
     * @return the type
     */
    public Class<?> getType() {
        return reader.getReturnType();
    }

    /**
     * @return the reader
     */
    public Method getReader() {
        return reader;
    }

    /**
     * @return the writer
     */
    public Method getWriter() {
        return writer;
    }

    public Object getValue(Object instance) throws InvocationTargetException {
        try {
            return reader.invoke(instance);
        } catch (IllegalAccessException ex) {
            // Access failures become an unchecked IllegalAccessError, while exceptions thrown by
            // the getter itself arrive wrapped in InvocationTargetException.
            throw new IllegalAccessError(ex.getMessage());
        }
    }

    public void setValue(Object instance, Object value) throws InvocationTargetException {
        try {
            writer.invoke(instance, value);
        } catch (IllegalAccessException ex) {
            throw new IllegalAccessError(ex.getMessage());
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        // Annotations come from the reader whenever it is set, so the writer's are then never
        // consulted.
        if (reader != null)
            return reader.getAnnotation(annotationClass);
        else
            return writer.getAnnotation(annotationClass);
    }

    /**
     * Reflects the annotations on either the setter or
     * the getter
     */
    public Annotation[] getAnnotations() {
        if (reader != null)
            return reader.getAnnotations();
        else
            return writer.getAnnotations();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MemberInfo) {
            MemberInfo other = (MemberInfo) obj;

            return this.name.equals(other.name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
