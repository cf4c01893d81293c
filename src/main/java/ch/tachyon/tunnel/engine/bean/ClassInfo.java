/*
 * Scans the public instance methods of a class with reflection and collects read/write property
 * pairs. Each pair is a no-argument get or is reader plus a set writer that takes exactly the
 * reader's return type and returns void. Properties are keyed by their name with the first letter
 * lowercased and kept in the order they were found.
 */
package ch.tachyon.tunnel.engine.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassInfo {
    private final Map<String, MemberInfo> members = new LinkedHashMap<String, MemberInfo>();

    public ClassInfo(Class<?> componentType) {
	super();

	for(Method method : componentType.getMethods()) {
	    if(method.getReturnType() == null || method.getReturnType().equals(void.class)
		    || method.getParameterTypes().length != 0
		    || method.isSynthetic() || (method.getModifiers() & Modifier.STATIC) != 0) {
		continue;
	    }

	    String readerName = method.getName();
	    if(!(readerName.startsWith("is") || readerName.startsWith("get")))
		continue;

	    String name;
	    if(readerName.startsWith("get")) {
		name = readerName.substring("get".length());
	    }
	    else {
		name = readerName.substring("is".length());
	    }
	    String writerName = "set" + name;
	    Method writer;
	    try {
		// getMethod throws NoSuchMethodException when no public setter takes exactly the reader's
		// type, and the property is skipped; a getGain returning float needs setGain(float).
		writer = componentType.getMethod(writerName, method.getReturnType());
		if(writer == null || writer.getReturnType() != null
			&& !writer.getReturnType().equals(void.class)) {
		    continue;
		}
		if(method.isSynthetic() || (method.getModifiers() & Modifier.STATIC) != 0) {
		    continue;
		}
		// Lowercases only the first character, so getURL becomes uRL.
		name = name.substring(0, 1).toLowerCase() + name.substring(1);
		MemberInfo member = new MemberInfo(name, method, writer);
		// When a later reader has the same property name, as with both isX and getX, it replaces
		// the earlier entry but keeps that entry's position.
		members.put(name, member);
	    } catch(NoSuchMethodException e) {
		continue;
	    }
	}
    }

    public Collection<MemberInfo> getMembers() {
	// The result is a live view of the map.
	return members.values();
    }


}
