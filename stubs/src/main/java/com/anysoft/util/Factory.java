// Stand-in for the host framework's Factory, written for this plug-in's calls.
package com.anysoft.util;

import org.w3c.dom.Element;

/**
 * Makes objects from a configuration element.
 */
public class Factory<T> {
	/**
	 * Makes the class that the attribute attr of e names, else dftClass, and configures it with e.
	 */
	@SuppressWarnings("unchecked")
	public T newInstance(Element e, Properties p, String attr, String dftClass) {
		String module = e.getAttribute(attr);
		try {
			Object obj = Class.forName(module.isEmpty() ? dftClass : module).getConstructor().newInstance();
			if (obj instanceof XMLConfigurable) {
				((XMLConfigurable) obj).configure(e, p);
			}
			return (T) obj;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Can not create " + (module.isEmpty() ? dftClass : module), ex);
		}
	}
}
