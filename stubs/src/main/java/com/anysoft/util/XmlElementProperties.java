// Stand-in for the host framework's XmlElementProperties, written for this plug-in's calls.
package com.anysoft.util;

import org.w3c.dom.Element;

/**
 * The attributes of an element, then the parent's values.
 */
public class XmlElementProperties extends Properties {
	protected Element element;

	public XmlElementProperties(Element e, Properties p) {
		super(p);
		element = e;
	}

	@Override
	protected String getOwnValue(String name) {
		String value = super.getOwnValue(name);
		return value == null && element != null && element.hasAttribute(name) ? element.getAttribute(name) : value;
	}
}
