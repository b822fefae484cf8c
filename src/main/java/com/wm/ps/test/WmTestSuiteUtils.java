package com.wm.ps.test;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.runner.Description;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 Helpers of the test framework: properties, reflection, setup file search and
 the pipeline format of setup files and HTTP bodies.
 */
public class WmTestSuiteUtils {
	/**
	 The classpath resource testsuite.properties, or no properties without it.
	 */
	public static Properties getProperties() {
		Properties properties = new Properties();
		// The file is read through this class's loader. A read error is printed, and whatever was
		// loaded before it is returned.
		try (InputStream in = WmTestSuiteUtils.class.getClassLoader().getResourceAsStream("testsuite.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 The value of a declared field, of the object's own class when cls is null.
	 @return the value, or the exception when the field cannot be read
	 */
	public static Object getFieldValue(Object obj, Class<?> cls, String name) {
		try {
			// Only fields declared by that class itself are found; an inherited field needs its
			// declaring class passed as cls.
			Field field = (cls == null ? obj.getClass() : cls).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(obj);
		} catch (Exception e) {
			// A failure comes back as the value, so callers check for an Exception instead of
			// catching one.
			return e;
		}
	}

	/**
	 A suite is described by its name, which is its setup file.
	 */
	public static String getSuiteLocationFromDescription(Description description) {
		return description.getDisplayName();
	}

	/**
	 Adds the canonical paths of the setup files among files; folders are
	 searched, their sub folders only when recursive.
	 */
	public static void searchTestSuitesInProject(Set<String> suites, Object[] files, boolean recursive) throws IOException {
		for (Object entry : files) {
			File file = (File) entry;
			if (file.isDirectory()) {
				// Without recursive, only the files directly in a given folder are checked, and
				// its sub folders are skipped.
				for (File child : file.listFiles()) {
					if (recursive || child.isFile()) {
						searchTestSuitesInProject(suites, new Object[] {child}, recursive);
					}
				}
			} else if (file.getName().endsWith(".xml") && isSetupFile(file)) {
				suites.add(file.getCanonicalPath());
			}
		}
	}

	private static boolean isSetupFile(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// Only the root element's name decides; an unreadable or malformed file counts as no
			// setup file.
			return "testsuite".equals(parse(in).getTagName());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 The root element of an XML document; external entities are not resolved.
	 */
	public static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(in).getDocumentElement();
	}

	/**
	 The child elements, of the tag name when it is not null.
	 */
	public static List<Element> children(Element element, String tagName) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children count; text, comments and deeper elements are skipped.
			if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 The first child element of the tag name, or null.
	 */
	public static Element child(Element element, String tagName) {
		List<Element> children = children(element, tagName);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 The attribute's value, or null when it is absent.
	 */
	public static String attribute(Element element, String name) {
		// Null marks an absent attribute or element, which getAttribute alone does not report.
		return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 Reads a pipeline: value elements are Strings, record elements IData and
	 array elements String[] or IData[]. With attributes, the element's own
	 attributes are String values too.
	 */
	public static IData readPipeline(Element element, boolean attributes) {
		IData pipeline = IDataFactory.create();
		IDataCursor cursor = pipeline.getCursor();
		NamedNodeMap map = element.getAttributes();
		// Attributes go in before the child entries, so a child of the same name replaces the
		// attribute's value.
		for (int i = 0; attributes && i < map.getLength(); i++) {
			IDataUtil.put(cursor, map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		for (Element child : children(element, null)) {
			IDataUtil.put(cursor, child.getAttribute("name"), readValue(child));
		}
		cursor.destroy();
		return pipeline;
	}

	private static Object readValue(Element element) {
		if ("record".equals(element.getTagName())) {
			// A record's own attributes are never read as values.
			return readPipeline(element, false);
		}
		if ("array".equals(element.getTagName())) {
			List<Element> items = children(element, null);
			// The first item decides the array type: IData[] when it is a record, otherwise
			// String[]. An empty array is a String[].
			Object[] array = !items.isEmpty() && "record".equals(items.get(0).getTagName()) ? new IData[items.size()] : new String[items.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = readValue(items.get(i));
			}
			return array;
		}
		// Any other tag is a value, and its text includes that of all its descendants.
		return element.getTextContent();
	}
}
