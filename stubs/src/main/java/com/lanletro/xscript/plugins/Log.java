// Stand-in for the host framework's log logiclet: writes msg, then the current document as JSON.
package com.lanletro.xscript.plugins;

import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.google.gson.Gson;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;

public class Log extends AbstractLogiclet {
	protected String $msg = "";

	public Log(String tag, Logiclet p) {
		super(tag, p);
	}

	@Override
	public void configure(Properties p) {
		$msg = PropertiesConstants.getRaw(p, "msg", $msg);
	}

	@Override
	protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
		log(PropertiesConstants.transform(ctx, $msg, ""));
		log(new Gson().toJson(current == null ? null : current.getContent()));
	}
}
