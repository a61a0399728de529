// Stand-in for the host framework's JsonTools, written for this plug-in's calls.
package com.anysoft.util;

import java.util.Map;

public class JsonTools {
	public static String getString(Map<String, Object> json, String name, String dft) {
		Object value = json.get(name);
		return value == null ? dft : value.toString();
	}

	public static void setString(Map<String, Object> json, String name, String value) {
		json.put(name, value);
	}
}
