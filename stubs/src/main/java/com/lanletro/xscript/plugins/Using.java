// Stand-in for the host framework's using logiclet: registers a module for a tag in its parent.
package com.lanletro.xscript.plugins;

import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;

public class Using extends AbstractLogiclet {
	public Using(String tag, Logiclet p) {
		super(tag, p);
	}

	@Override
	public void configure(Properties p) {
		String module = PropertiesConstants.getString(p, "module", "");
		try {
			((Segment) parent).registerModule(PropertiesConstants.getString(p, "xmlTag", ""), Class.forName(module));
		} catch (ClassNotFoundException ex) {
			log("Can not find module:" + module);
		}
	}

	@Override
	protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
	}
}
