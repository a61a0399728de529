// Stand-in for the host framework's XmlTools, written for this plug-in's calls.
package com.anysoft.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlTools {
	public static void setString(Element e, String name, String value) {
		e.setAttribute(name, value);
	}

	public static Document loadFromInputStream(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}
}
