/*
 * Starts one KubeApiServer on a free port for the whole test run and writes a kubeconfig in a
 * temporary folder whose only cluster points at it with token t. It also registers a capture
 * element that scripts use to record the documents they reach. run wraps a body in a script that
 * declares the kube elements, and direct runs operations inside a kube-client-direct aimed at the
 * same server. The static state is shared across tests, so tests clear seen themselves.
 */
package com.lanletro.kube;

import com.anysoft.util.XmlTools;
import com.lanletro.stub.KubeApiServer;
import com.lanletro.stub.Main;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.w3c.dom.Element;

/**
 * The API stand-in on a free port, a kubeconfig in a temporary folder that points at it, and
 * scripts run as the start class runs them.
 */
public class StandIn {
	public static final KubeApiServer server;

	public static final String url;

	public static final String kubeconfig;

	/**
	 * The documents that capture saw, in order.
	 */
	public static final List<Map<String, Object>> seen = Collections.synchronizedList(new ArrayList<>());

	static {
		try {
			// Port 0 lets the server pick a free port, which getPort reads back.
			server = new KubeApiServer(0);
			url = "http://127.0.0.1:" + server.getPort();
			Path file = Files.createTempDirectory("kube").resolve("config");
			// A single cluster, user and context, all current, so loading this file gives a client
			// for url with token t.
			Files.writeString(file, String.join("\n", "apiVersion: v1", "kind: Config", "clusters:", "- name: c", "  cluster:",
					"    server: " + url, "users:", "- name: u", "  user:", "    token: t", "contexts:", "- name: x", "  context:",
					"    cluster: c", "    user: u", "current-context: x"));
			kubeconfig = file.toString();
			// Registered statically so any script can use capture without a using element.
			AbstractLogiclet.registerStaticModule("capture", Capture.class);
		} catch (Exception e) {
			// Any setup failure fails class initialization, and with it every test that touches
			// StandIn.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Keeps the current document in seen, and throws when it has a fail key.
	 */
	public static class Capture extends AbstractLogiclet {
		public Capture(String tag, Logiclet p) {
			super(tag, p);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
			// Added before the check, so a failing document is still counted in seen.
			seen.add((Map<String, Object>) current.getContent());
			if (seen.get(seen.size() - 1).containsKey("fail")) {
				throw new IllegalStateException("child failed");
			}
		}
	}

	public static Element xml(String text) throws Exception {
		return XmlTools.loadFromInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/**
	 * Runs a script of body, where URL and KUBECONFIG stand for the stand-in's.
	 */
	public static LogicletContext run(String body, Map<String, Object> doc) throws Exception {
		// Placeholders are replaced in body only, every occurrence of each.
		return Main.runScript(xml("<script>"
				+ "<using xmlTag='kube' module='com.lanletro.kube.xscript.KubePlugin'/><kube/>"
				+ "<using xmlTag='kube-client' module='com.lanletro.kube.xscript.api.KubeClient'/>"
				+ "<using xmlTag='kube-client-direct' module='com.lanletro.kube.xscript.api.KubeClientDirect'/>"
				+ "<using xmlTag='kube-client-init' module='com.lanletro.kube.xscript.api.KubeClientInit'/>"
				+ body.replace("URL", url).replace("KUBECONFIG", kubeconfig) + "</script>"), doc);
	}

	public static LogicletContext run(String body) throws Exception {
		return run(body, new HashMap<>());
	}

	/**
	 * Runs ops in a kube-client-direct.
	 */
	public static LogicletContext direct(String ops, Map<String, Object> doc) throws Exception {
		// The client is built directly from url and token t, without the kubeconfig.
		return run("<kube-client-direct basePath='URL' token='t'>" + ops + "</kube-client-direct>", doc);
	}

	public static Map<String, Object> configMap(String name, String app) {
		// The outer map is mutable so scripts can change the document; the nested maps are not.
		return new HashMap<>(Map.of("apiVersion", "v1", "kind", "ConfigMap", "data", Map.of("k", "v"),
				"metadata", Map.of("name", name, "labels", Map.of("app", app))));
	}

	@SuppressWarnings("unchecked")
	public static List<String> seenNames() {
		List<String> names = new ArrayList<>();
		// Iterates a copy, taken under the list's lock, rather than the synchronized list itself.
		for (Map<String, Object> doc : new ArrayList<>(seen)) {
			names.add((String) ((Map<String, Object>) doc.get("metadata")).get("name"));
		}
		return names;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for up to 30 s and returns without failing on timeout, so callers
		// rely on their own assertions.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
	}
}
