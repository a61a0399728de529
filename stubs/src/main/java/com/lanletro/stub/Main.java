// Stand-in for the host program that loads this plug-in: it does the host's part and no more.
package com.lanletro.stub;

import com.anysoft.util.Settings;
import com.anysoft.util.XmlTools;
import com.google.gson.Gson;
import com.lanletro.kube.KubeController;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.json.JsonObject;
import com.lanletro.xscript.plugins.Segment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * controller FILE: configures a KubeController with the root element of FILE, starts it and joins.
 * script FILE [DOC.json]: runs the script in FILE on the JSON document (an empty one when none is
 * given) with a new context.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("controller")) {
			KubeController controller = new KubeController();
			controller.configure(load(args[1]), Settings.get());
			controller.start();
			controller.join(0);
		} else if (args.length >= 2 && args[0].equals("script")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> doc = args.length > 2 ? new Gson().fromJson(Files.readString(Path.of(args[2])), Map.class)
					: new HashMap<String, Object>();
			runScript(load(args[1]), doc);
		} else {
			System.err.println("usage: controller FILE | script FILE [DOC.json]");
		}
	}

	/**
	 * Builds a script from its root element and executes it on doc with a new context, which it
	 * returns.
	 */
	public static LogicletContext runScript(Element root, Map<String, Object> doc) {
		Segment script = new Segment(root.getNodeName(), null);
		script.configure(root, Settings.get());
		JsonObject current = new JsonObject("root", doc);
		LogicletContext ctx = new LogicletContext(Settings.get());
		script.execute(current, current, ctx, null);
		return ctx;
	}

	public static Element load(String file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return XmlTools.loadFromInputStream(in).getDocumentElement();
		}
	}
}
