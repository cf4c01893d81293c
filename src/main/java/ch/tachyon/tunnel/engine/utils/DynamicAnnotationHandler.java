package ch.tachyon.tunnel.engine.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Answers the calls on an annotation instance that is built at run time rather than read from a
 * declaration. A member for which {@link #getMemberValue(Method)} has no value answers its
 * declared default.
 */
public abstract class DynamicAnnotationHandler implements InvocationHandler {

	/**
	 * Creates an instance of the given annotation type whose members are answered by the handler.
	 */
	public static <E extends Annotation> E newAnnotation(Class<E> annoType, DynamicAnnotationHandler handler) {
		return annoType.cast(Proxy.newProxyInstance(annoType.getClassLoader(), new Class<?>[] { annoType }, handler));
	}

	/**
	 * @return The value of the given annotation member, or <code>null</code> if it has none
	 */
	protected abstract Object getMemberValue(Method member);

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// Annotation members cannot take the names of the Object and Annotation methods.
		Class<?> annoType = proxy.getClass().getInterfaces()[0];
		switch (method.getName()) {
		case "annotationType":
			return annoType;
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "@" + annoType.getName();
		default:
			Object result = getMemberValue(method);
			return result != null ? result : method.getDefaultValue();
		}
	}
}
