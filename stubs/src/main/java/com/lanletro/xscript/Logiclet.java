// Stand-in for the host framework's Logiclet, written for this plug-in's calls.
package com.lanletro.xscript;

import com.anysoft.util.Configurable;
import com.anysoft.util.XMLConfigurable;
import com.lanletro.xscript.doc.XsObject;

/**
 * One step of a script, built from an XML element.
 */
public interface Logiclet extends XMLConfigurable, Configurable {
	void execute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher);

	/**
	 * The class registered for a tag, here or in a parent; null when none is.
	 */
	Class<?> getModule(String xmlTag);
}
