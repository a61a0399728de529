// Stand-in for the host framework's AbstractLogiclet, written for this plug-in's calls.
package com.lanletro.xscript;

import com.anysoft.util.Properties;
import com.anysoft.util.XmlElementProperties;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.plugins.Log;
import com.lanletro.xscript.plugins.Using;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base of the logiclets: configuration from the element's attributes, the static module table.
 */
public abstract class AbstractLogiclet implements Logiclet {
	protected static final Logger LOG = LoggerFactory.getLogger(Logiclet.class);

	private static final Map<String, Class<?>> staticModules = new ConcurrentHashMap<String, Class<?>>();

	static {
		registerStaticModule("using", Using.class);
		registerStaticModule("log", Log.class);
	}

	protected String xmlTag;

	protected Logiclet parent;

	public AbstractLogiclet(String tag, Logiclet p) {
		xmlTag = tag;
		parent = p;
	}

	public static void registerStaticModule(String xmlTag, Class<?> module) {
		staticModules.put(xmlTag, module);
	}

	@Override
	public Class<?> getModule(String tag) {
		return parent != null ? parent.getModule(tag) : staticModules.get(tag);
	}

	@Override
	public void configure(Element e, Properties p) {
		configure(new XmlElementProperties(e, p));
	}

	@Override
	public void configure(Properties p) {
	}

	@Override
	public void execute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
		onExecute(root, current, ctx, watcher);
	}

	protected abstract void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher);

	protected void log(String msg) {
		LOG.info("[{}] {}", xmlTag, msg);
	}
}
