// Stand-in for the host framework's Segment, written for this plug-in's calls.
package com.lanletro.xscript.plugins;

import com.anysoft.util.Properties;
import com.anysoft.util.XmlElementProperties;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes a child logiclet for each child element by its tag, and runs the children in order.
 */
public class Segment extends AbstractLogiclet {
	protected Map<String, Class<?>> modules = new HashMap<String, Class<?>>();

	protected List<Logiclet> children = new ArrayList<Logiclet>();

	public Segment(String tag, Logiclet p) {
		super(tag, p);
	}

	public void registerModule(String xmlTag, Class<?> module) {
		modules.put(xmlTag, module);
	}

	@Override
	public Class<?> getModule(String tag) {
		Class<?> module = modules.get(tag);
		return module != null ? module : super.getModule(tag);
	}

	@Override
	public void configure(Element e, Properties p) {
		Properties props = new XmlElementProperties(e, p);
		configure(props);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String tag = n.getNodeName();
				Class<?> module = getModule(tag);
				if (module == null) {
					log("Can not find module for tag:" + tag);
					continue;
				}
				try {
					Logiclet child = (Logiclet) module.getConstructor(String.class, Logiclet.class).newInstance(tag, this);
					child.configure((Element) n, props);
					children.add(child);
				} catch (ReflectiveOperationException ex) {
					log("Can not create logiclet " + module.getName() + ":" + ex);
				}
			}
		}
	}

	@Override
	protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
		for (Logiclet child : children) {
			child.execute(root, current, ctx, watcher);
		}
	}
}
