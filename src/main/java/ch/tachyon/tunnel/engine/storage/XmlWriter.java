package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an object as XML: <code>value</code> elements for strings and boxed primitives,
 * <code>enum</code> for enum constants, <code>array</code> with one child per element,
 * <code>object</code> with one <code>property</code> child per bean property, and
 * <code>null</code>. Arrays and objects carry a key; one met again, even within itself, is
 * written as a <code>ref</code> to that key.
 */
public class XmlWriter {
	private static final Set<Class<?>> SIMPLE_TYPES = Set.of(String.class, Boolean.class, Character.class,
			Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

	private final RunningCache cache = new RunningCache();
	private Document document;

	/**
	 * @param correctInstanceClassName The class name written for the data, in place of its own
	 * class, or <code>null</code> for its own
	 */
	public void saveXml(Object data, String correctInstanceClassName, Writer output) throws IOException, InvocationTargetException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = write(data);
			if (correctInstanceClassName != null) {
				root.setAttribute("class", correctInstanceClassName);
			}
			document.appendChild(root);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(output));
		} catch (ParserConfigurationException | TransformerException ex) {
			throw new IOException(ex);
		}
	}

	private Element write(Object value) throws InvocationTargetException {
		if (value == null) {
			return document.createElement("null");
		}
		Class<?> type = value.getClass();
		if (SIMPLE_TYPES.contains(type) || value instanceof Enum) {
			Element element = document.createElement(value instanceof Enum ? "enum" : "value");
			Class<?> named = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : type;
			element.setAttribute("class", named.getName());
			element.setTextContent(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
			return element;
		}
		if (cache.isDone(value)) {
			Element ref = document.createElement("ref");
			ref.setAttribute("key", String.valueOf(cache.getKey(value)));
			return ref;
		}
		Element element = document.createElement(type.isArray() ? "array" : "object");
		element.setAttribute("class", type.getName());
		element.setAttribute("key", String.valueOf(cache.getKey(value)));
		// Added before the content, so that the content can refer to it.
		cache.add(value, element);
		if (type.isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				element.appendChild(write(Array.get(value, i)));
			}
		} else {
			for (MemberInfo member : new ClassInfo(type).getMembers()) {
				Element property = document.createElement("property");
				property.setAttribute("name", member.getName());
				property.appendChild(write(member.getValue(value)));
				element.appendChild(property);
			}
		}
		return element;
	}
}
