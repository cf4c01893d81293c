package ch.tachyon.tunnel.engine.utils.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides miminal functionalities for bean manipulation. ClassInfo provides a
 * list of MemberInfo for a particular class. This list is a subset of what
 * java.beans framework provides and therefore, has some limitations since
 * listed members may not have a matching reader/writer. However, a matched
 * set of reader/writer is granted to provide both <code>get</code> and
 * <code>set</code> property methods. All returned MemberInfo objects therefore
 * can be read and written.
 * 
 * @see MemberInfo
 * 
 */
public class ClassInfo {
    private final Map<String, MemberInfo> members = new LinkedHashMap<String, MemberInfo>();

    public ClassInfo(Class<?> type) {
        // getMethods lists only public methods, including inherited ones, so only public get/is
        // and set pairs become members.
        for (Method method : type.getMethods()) {
            // Reader verification
            if (method.getReturnType() == null || method.getReturnType().equals(void.class))
                continue;
            if (method.getParameterTypes().length != 0)
                continue;
            if (method.isSynthetic())
                continue;
            if ((method.getModifiers() & Modifier.STATIC) != 0)
                continue;

            String readerName = method.getName();

            if (!readerName.startsWith("is") && !readerName.startsWith("get"))
                continue;

            String propertyName;

            if (readerName.startsWith("get"))
                propertyName = readerName.substring("get".length());
            else
                propertyName = readerName.substring("is".length());

            String writerName = "set" + propertyName;

            Method writer;
            try {
                // The setter must take exactly the getter's return type; a setter for a supertype
                // or subtype is not matched.
                writer = type.getMethod(writerName, method.getReturnType());
                if (writer == null || (writer.getReturnType() != null && !writer.getReturnType().equals(void.class)))
                    continue;
                if (writer.isSynthetic())
                    continue;
                if ((writer.getModifiers() & Modifier.STATIC) != 0)
                    continue;
            } catch (NoSuchMethodException ex) {
                // this method has a reader but no associated writer.
                continue;
            }

            // Lowercases only the first character, so "getURL" produces "uRL". An "is" or "get"
            // method with nothing after the prefix gives an empty name, and substring(0, 1) then
            // throws.
            propertyName = propertyName.substring(0, 1).toLowerCase() + propertyName.substring(1);

            MemberInfo member = new MemberInfo(propertyName, method, writer);

            // Members keep getMethods order. When "getX" and "isX" share a setter, the later one
            // replaces the earlier.
            members.put(propertyName, member);
        }
    }

    /**
     * @return the properties
     */
    public Collection<MemberInfo> getMembers() {
        return members.values();
    }
}
