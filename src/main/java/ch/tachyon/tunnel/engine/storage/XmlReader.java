/*
 * Parses XML into a DOM tree, checks the root's class attribute and rebuilds the object
 * recursively by tag: null, ref, enum, value, array, or otherwise a bean with properties. Arrays
 * and beans are recorded under their key attribute, so later ref elements return the same
 * instance. The map lives as long as the reader, across calls to loadXml.
 */
package ch.tachyon.tunnel.engine.storage;

import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads back an object that {@link XmlWriter} wrote, loading its classes with the given class
 * loader.
 */
public class XmlReader {
	private final ClassLoader classLoader;
	/**
	 * Each object is stored before its children are read, so a ref inside its own children
	 * resolves to the object still being built.
	 */
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public XmlReader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * @param correctClassName The class name the data must have been written with, or
	 * <code>null</code> for any
	 */
	public Object loadXml(Reader input, String correctClassName) throws IOException, InvocationTargetException,
			IllegalAccessException, InstantiationException, ClassNotFoundException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(input)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException(ex);
		}
		if (correctClassName != null && !correctClassName.equals(root.getAttribute("class"))) {
			throw new IOException("Expected data of class " + correctClassName + ", found " + root.getAttribute("class"));
		}
		return read(root);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object read(Element element) throws InvocationTargetException, IllegalAccessException,
			InstantiationException, ClassNotFoundException {
		String tag = element.getTagName();
		if (tag.equals("null")) {
			return null;
		}
		if (tag.equals("ref")) {
			// A key not read before yields null from the map.
			return objects.get(element.getAttribute("key"));
		}
		// The class is loaded without being initialized.
		Class<?> type = Class.forName(element.getAttribute("class"), false, classLoader);
		String text = element.getTextContent();
		if (tag.equals("enum")) {
			return Enum.valueOf((Class) type, text);
		}
		if (tag.equals("value")) {
			if (type.equals(String.class)) {
				return text;
			}
			if (type.equals(Character.class)) {
				// Text with no characters makes charAt throw.
				return text.charAt(0);
			}
			try {
				// The static valueOf(String) is called with a null receiver, for example
				// Integer.valueOf("42") gives 42.
				return type.getMethod("valueOf", String.class).invoke(null, text);
			} catch (NoSuchMethodException ex) {
				throw new InstantiationException("Cannot read a value of " + type);
			}
		}
		List<Element> children = childElements(element);
		if (tag.equals("array")) {
			// The length is the child count and the element type comes from the array class; an
			// Object[][] gives Object[] elements.
			Object result = Array.newInstance(type.getComponentType(), children.size());
			objects.put(element.getAttribute("key"), result);
			for (int i = 0; i < children.size(); i++) {
				Array.set(result, i, read(children.get(i)));
			}
			return result;
		}
		// The class needs an accessible no-argument constructor.
		Object result = type.newInstance();
		objects.put(element.getAttribute("key"), result);
		for (Element property : children) {
			// Each property's first child element holds its value, which MemberInfo sets on the
			// member named by the property's name attribute.
			new MemberInfo(type, property.getAttribute("name")).setValue(result, read(childElements(property).get(0)));
		}
		return result;
	}

	private static List<Element> childElements(Element element) {
		List<Element> result = new ArrayList<Element>();
		// Only element nodes count, so whitespace text between tags is skipped.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				result.add((Element) child);
			}
		}
		return result;
	}
}
