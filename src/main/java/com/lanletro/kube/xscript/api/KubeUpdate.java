/*
 * Sends a create, replace, merge-patch or delete request to the path resolved from the context,
 * using the client an enclosing element provided, and records the status in the context.
 * Subclasses fix the HTTP method and content type and choose the body: ByJson sends the current
 * document, ByText a template resolved against the context, Delete nothing. On a 2xx response the
 * returned object becomes the document the children run on. An empty path, a transport error or an
 * API error is only logged.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.model.CommonObject;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.doc.json.JsonObject;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过kubernetes api创建,替换,修改,删除资源
 * 
 */
public abstract class KubeUpdate extends KubeQuery {
	protected static final String JSON = "application/json";

	/**
	 * Used for PATCH, so the body is merged into the stored object: keys it names are replaced and
	 * the others kept.
	 */
	protected static final String MERGE_PATCH = "application/merge-patch+json";

	protected String method;

	protected String contentType;

	public KubeUpdate(String tag, Logiclet p, String method, String contentType) {
		super(tag, p);
		this.method = method;
		this.contentType = contentType;
	}

	/**
	 * The body to send; null for none.
	 */
	protected abstract Object getBody(XsObject current, LogicletContext ctx);

	@Override
	protected void onExecute(ApiClient client, XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		String path = getApiPath(ctx);
		// An empty resolved path is logged and skipped, with no call made and no code recorded.
		if (StringUtils.isEmpty(path)) {
			log("Kube path is null,ignored.");
			return;
		}
		// The try block closes the response. The query list is empty because updates send no
		// selectors, and Delete passes a null body.
		try (Response response = KubeUtil.call(client, path, method, new ArrayList<>(), getBody(current, ctx), contentType).execute()) {
			// Recorded before the success check, so a failing status such as 404 is still visible
			// in the context.
			handleResult(ctx, response);
			if (response.isSuccessful()) {
				// The children run with the returned object, as in KubeGet.
				CommonObject obj = client.handleResponse(response, CommonObject.class);
				// When no object comes back, no children run.
				if (obj != null) {
					// The returned object becomes both root and current for the children, so they
					// see the server's version rather than the document that was sent.
					XsObject newDoc = new JsonObject("root", obj);
					onSuperExecute(client, newDoc, newDoc, ctx, watcher);
				}
			}
		} catch (IOException ex) {
			// A transport failure happens before handleResult, so no code is recorded.
			log(String.format("Kube api call failed:%s", ex.getMessage()));
		} catch (ApiException e) {
			// An API error thrown while building the call leaves no code; one thrown while reading
			// the body comes after handleResult and leaves the code set.
			log(String.format("Kube api call failed:%d-%s", e.getCode(), e.getMessage()));
		}
	}

	/**
	 * Sends the current document.
	 */
	public abstract static class ByJson extends KubeUpdate {
		public ByJson(String tag, Logiclet p, String method, String contentType) {
			super(tag, p, method, contentType);
		}

		@Override
		protected Object getBody(XsObject current, LogicletContext ctx) {
			return current.getContent();
		}
	}

	/**
	 * Sends the body template resolved against the context.
	 */
	public abstract static class ByText extends KubeUpdate {
		/**
		 * The default body is an empty JSON object, which is also used when the template resolves
		 * to nothing.
		 */
		protected String $body = "{}";

		public ByText(String tag, Logiclet p, String method, String contentType) {
			super(tag, p, method, contentType);
		}

		@Override
		public void configure(Properties p) {
			super.configure(p);
			$body = PropertiesConstants.getRaw(p, "body", $body);
		}

		@Override
		protected Object getBody(XsObject current, LogicletContext ctx) {
			// Wrapped as V1Patch for every method, POST and PUT included.
			return new V1Patch(PropertiesConstants.transform(ctx, $body, "{}"));
		}
	}

	public static class Delete extends KubeUpdate {
		public Delete(String tag, Logiclet p) {
			// DELETE sends no body, though the JSON content type header is still set.
			super(tag, p, "DELETE", JSON);
		}

		@Override
		protected Object getBody(XsObject current, LogicletContext ctx) {
			return null;
		}
	}

	public static class PostByJson extends ByJson {
		public PostByJson(String tag, Logiclet p) {
			super(tag, p, "POST", JSON);
		}
	}

	public static class PostByText extends ByText {
		public PostByText(String tag, Logiclet p) {
			super(tag, p, "POST", JSON);
		}
	}

	public static class PutByJson extends ByJson {
		public PutByJson(String tag, Logiclet p) {
			super(tag, p, "PUT", JSON);
		}
	}

	public static class PutByText extends ByText {
		public PutByText(String tag, Logiclet p) {
			super(tag, p, "PUT", JSON);
		}
	}

	public static class PatchByJson extends ByJson {
		public PatchByJson(String tag, Logiclet p) {
			// For example, patching stored data {k:v} with {data:{n:1}} leaves {k:v, n:1}.
			super(tag, p, "PATCH", MERGE_PATCH);
		}
	}

	public static class PatchByText extends ByText {
		public PatchByText(String tag, Logiclet p) {
			super(tag, p, "PATCH", MERGE_PATCH);
		}
	}
}
