// Stand-in for the host framework's Properties, written for this plug-in's calls.
package com.anysoft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values that fall back to a parent when a name is not held here.
 */
public class Properties {
	protected Properties parent;

	protected Map<String, String> values = new ConcurrentHashMap<String, String>();

	public Properties() {
		this(null);
	}

	public Properties(Properties parent) {
		this.parent = parent;
	}

	/**
	 * The value held here, else the parent's; null when neither has one.
	 */
	public String getValue(String name) {
		String value = getOwnValue(name);
		return value == null && parent != null ? parent.getValue(name) : value;
	}

	protected String getOwnValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, String value) {
		values.put(name, value);
	}
}
