// Stand-in for the host framework's JsonObject, written for this plug-in's calls.
package com.lanletro.xscript.doc.json;

import com.lanletro.xscript.doc.XsObject;

import java.util.Map;

/**
 * A document over a JSON map.
 */
public class JsonObject implements XsObject {
	protected String tag;

	protected Map<String, Object> content;

	public JsonObject(String tag, Map<String, Object> content) {
		this.tag = tag;
		this.content = content;
	}

	@Override
	public Map<String, Object> getContent() {
		return content;
	}
}
