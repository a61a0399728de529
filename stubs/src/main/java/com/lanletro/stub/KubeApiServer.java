// Stand-in for a Kubernetes API server: a small in-memory one over HTTP on loopback, for the start and the tests.
package com.lanletro.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps JSON objects under /api/v1[/namespaces/NS]/PLURAL[/NAME] and
 * /apis/GROUP/VERSION[/namespaces/NS]/PLURAL[/NAME]: get, list (with equality selectors), watch,
 * create, replace, merge patch and delete.
 */
public class KubeApiServer implements HttpHandler {
	/**
	 * One change, as a watch sends it.
	 */
	private record Change(String collection, String namespace, String type, JsonObject object, long version) {
	}

	private final Map<String, JsonObject> objects = new TreeMap<String, JsonObject>();

	private final List<Change> changes = new ArrayList<Change>();

	private long version = 0;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final HttpServer server;

	public KubeApiServer(int port) throws IOException {
		// Listens on loopback over plain HTTP with no authentication, unlike a Kubernetes API
		// server, which uses TLS and checks credentials.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		KubeApiServer server = new KubeApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Kubernetes API stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String[] seg = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			int base = seg[0].equals("api") ? 2 : seg[0].equals("apis") ? 3 : seg.length, i = base;
			if (i >= seg.length) {
				send(ex, 404, status(404, "NotFound", "the server could not find the requested resource"));
				return;
			}
			String ns = null;
			if (seg[i].equals("namespaces") && seg.length > i + 2) {
				ns = seg[i + 1];
				i += 2;
			}
			// Any collection path is accepted here, where Kubernetes answers 404 for a resource
			// type it has not registered.
			String collection = String.join("/", Arrays.copyOfRange(seg, 0, base)) + "/" + seg[i];
			String name = seg.length > i + 1 ? seg[i + 1] : null;
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String method = ex.getRequestMethod();
			JsonObject body = method.matches("POST|PUT|PATCH")
					? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
			if (name == null && method.equals("GET") && "true".equals(query.get("watch"))) {
				watch(ex, collection, ns, query);
			} else if (name == null && method.equals("GET")) {
				send(ex, 200, list(collection, ns, query));
			} else if (name == null && method.equals("POST")) {
				create(ex, collection, ns, body);
			} else if (name != null) {
				update(ex, method, collection, ns, name, body);
			} else {
				send(ex, 405, status(405, "MethodNotAllowed", method + " is not allowed here"));
			}
		} catch (RuntimeException e) {
			send(ex, 400, status(400, "BadRequest", String.valueOf(e.getMessage())));
		}
	}

	private synchronized void create(HttpExchange ex, String collection, String ns, JsonObject body) throws IOException {
		String name = lookup(body, "metadata", "name");
		if (name == null) {
			send(ex, 400, status(400, "BadRequest", "metadata.name is required"));
		} else if (objects.containsKey(key(collection, ns, name))) {
			send(ex, 409, status(409, "AlreadyExists", name + " already exists"));
		} else {
			send(ex, 201, write("ADDED", collection, ns, name, body));
		}
	}

	private synchronized void update(HttpExchange ex, String method, String collection, String ns, String name, JsonObject body) throws IOException {
		JsonObject current = objects.get(key(collection, ns, name));
		String asked = body == null ? null : lookup(body, "metadata", "resourceVersion");
		if (current == null) {
			send(ex, 404, status(404, "NotFound", name + " not found"));
		} else if (method.equals("GET")) {
			send(ex, 200, current);
		} else if (method.equals("PUT") && asked != null && !asked.isEmpty() && !asked.equals(lookup(current, "metadata", "resourceVersion"))) {
			send(ex, 409, status(409, "Conflict", "the object has been modified"));
		} else if (method.equals("PUT")) {
			send(ex, 200, write("MODIFIED", collection, ns, name, body));
		} else if (method.equals("PATCH")) {
			// This is always a JSON merge patch, whatever the Content-Type, and a resourceVersion
			// in the patch is not checked; Kubernetes chooses the patch type by Content-Type and
			// answers 409 on a stale resourceVersion.
			send(ex, 200, write("MODIFIED", collection, ns, name, (JsonObject) merge(current.deepCopy(), body)));
		} else if (method.equals("DELETE")) {
			send(ex, 200, write("DELETED", collection, ns, name, current));
		} else {
			send(ex, 405, status(405, "MethodNotAllowed", method + " is not allowed here"));
		}
	}

	/**
	 * Stores (or removes) obj with the namespace of the path and a new resourceVersion, and tells
	 * the watches.
	 */
	private JsonObject write(String type, String collection, String ns, String name, JsonObject obj) {
		if (!obj.has("metadata")) {
			obj.add("metadata", new JsonObject());
		}
		JsonObject meta = obj.getAsJsonObject("metadata");
		// The path's name and namespace overwrite those in the body, where Kubernetes rejects a
		// body whose name or namespace differs from the path with 400.
		meta.addProperty("name", name);
		if (ns != null) {
			meta.addProperty("namespace", ns);
		}
		meta.addProperty("resourceVersion", String.valueOf(++version));
		if (type.equals("DELETED")) {
			objects.remove(key(collection, ns, name));
		} else {
			objects.put(key(collection, ns, name), obj);
		}
		// Changes are never dropped, so a watch from any old resourceVersion replays them;
		// Kubernetes answers a watch from expired history with a 410 Gone error.
		changes.add(new Change(collection, ns, type, obj.deepCopy(), version));
		notifyAll();
		return obj;
	}

	/**
	 * RFC 7386: members of an object patch merge in, null removes, anything else replaces.
	 */
	private static JsonElement merge(JsonElement target, JsonElement patch) {
		if (!patch.isJsonObject()) {
			return patch;
		}
		JsonObject result = target != null && target.isJsonObject() ? target.getAsJsonObject() : new JsonObject();
		for (Map.Entry<String, JsonElement> e : patch.getAsJsonObject().entrySet()) {
			if (e.getValue().isJsonNull()) {
				result.remove(e.getKey());
			} else {
				result.add(e.getKey(), merge(result.get(e.getKey()), e.getValue()));
			}
		}
		return result;
	}

	private synchronized JsonObject list(String collection, String ns, Map<String, String> query) {
		JsonArray items = new JsonArray();
		String prefix = ns == null ? collection + "|" : key(collection, ns, "");
		for (Map.Entry<String, JsonObject> e : objects.entrySet()) {
			if (e.getKey().startsWith(prefix) && matches(e.getValue(), query)) {
				items.add(e.getValue());
			}
		}
		JsonObject list = new JsonObject();
		list.addProperty("apiVersion", "v1");
		// Kubernetes names the list after its type, such as PodList, with that type's apiVersion,
		// not List and v1.
		list.addProperty("kind", "List");
		JsonObject meta = new JsonObject();
		meta.addProperty("resourceVersion", String.valueOf(version));
		list.add("metadata", meta);
		list.add("items", items);
		return list;
	}

	/**
	 * Sends one JSON line per change after the resourceVersion asked, until timeoutSeconds.
	 */
	private void watch(HttpExchange ex, String collection, String ns, Map<String, String> query) throws IOException {
		long deadline = System.currentTimeMillis() + 1000 * Long.parseLong(query.getOrDefault("timeoutSeconds", "1800"));
		long from;
		synchronized (this) {
			// Without a resourceVersion no events are sent for objects that already exist, unlike
			// Kubernetes, which first sends an ADDED event for each.
			from = query.getOrDefault("resourceVersion", "").isEmpty() ? version : Long.parseLong(query.get("resourceVersion"));
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			for (int next = 0; System.currentTimeMillis() < deadline;) {
				List<Change> found = new ArrayList<Change>();
				synchronized (this) {
					if (next == changes.size()) {
						wait(Math.max(1, deadline - System.currentTimeMillis()));
					}
					for (; next < changes.size(); next++) {
						Change c = changes.get(next);
						if (c.version() > from && c.collection().equals(collection) && (ns == null || ns.equals(c.namespace()))
								&& matches(c.object(), query)) {
							found.add(c);
						}
					}
				}
				for (Change c : found) {
					JsonObject event = new JsonObject();
					event.addProperty("type", c.type());
					event.add("object", c.object());
					out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Equality terms (k=v or k==v, comma-separated) of labelSelector and of fieldSelector
	 * (metadata.name, metadata.namespace).
	 */
	private static boolean matches(JsonObject obj, Map<String, String> query) {
		for (String selector : new String[] { "labelSelector", "fieldSelector" }) {
			for (String term : query.getOrDefault(selector, "").split(",")) {
				if (term.isBlank()) {
					continue;
				}
				// Only equality terms are handled, unlike Kubernetes, which also takes !=, in,
				// notin and existence terms.
				String[] kv = term.split("==?", 2);
				String[] path = selector.equals("labelSelector") ? new String[] { "metadata", "labels", kv[0].trim() } : kv[0].trim().split("\\.");
				if (!(kv.length > 1 ? kv[1].trim() : "").equals(lookup(obj, path))) {
					return false;
				}
			}
		}
		return true;
	}

	private static String lookup(JsonObject obj, String... path) {
		JsonElement e = obj;
		for (String part : path) {
			e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(part) : null;
		}
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	private static String key(String collection, String ns, String name) {
		return collection + "|" + (ns == null ? "" : ns) + "|" + name;
	}

	private static JsonObject status(int code, String reason, String message) {
		JsonObject status = new JsonObject();
		status.addProperty("kind", "Status");
		status.addProperty("apiVersion", "v1");
		status.addProperty("status", "Failure");
		status.addProperty("message", message);
		status.addProperty("reason", reason);
		status.addProperty("code", code);
		return status;
	}

	private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
