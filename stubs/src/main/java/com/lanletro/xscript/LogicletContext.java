// Stand-in for the host framework's LogicletContext, written for this plug-in's calls.
package com.lanletro.xscript;

import com.anysoft.util.Properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values and objects of one script execution.
 */
public class LogicletContext extends Properties {
	protected Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	public LogicletContext(Properties parent) {
		super(parent);
	}

	public void setObject(String id, Object value) {
		objects.put(id, value);
	}

	public Object getObject(String id) {
		return objects.get(id);
	}

	public Object removeObject(String id) {
		return objects.remove(id);
	}
}
