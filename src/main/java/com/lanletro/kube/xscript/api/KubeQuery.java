/*
 * Base of the script elements that call the Kubernetes API. On execution it looks up an ApiClient
 * in the context under a configurable id, and only when one is found does it hand that client to
 * the subclass's onExecute. It also holds the path template and the list selectors, plus the
 * context ids where handleResult records the HTTP status code and message.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.api.ListParams;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.plugins.Segment;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;

import okhttp3.Response;

/**
 * kubernetes api调用的基类: 从上下文获取api client
 * 
 */
public abstract class KubeQuery extends Segment {
	/**
	 * client id
	 */
	protected String cid = "$kube.client";

	/**
	 * The ids under which the status code and message of the call are kept in the context.
	 */
	protected String codeId = "$kube.code";

	protected String reasonId = "$kube.reason";

	/**
	 * Path template kept raw by configure and resolved against the context on each execution by
	 * getApiPath.
	 */
	protected String $path = "";

	protected ListParams listParams = new ListParams();

	public KubeQuery(String tag, Logiclet p) {
		super(tag, p);
	}

	@Override
	public void configure(Properties p) {
		super.configure(p);
		cid = PropertiesConstants.getString(p, "cid", cid, true);
		codeId = PropertiesConstants.getString(p, "codeId", codeId, true);
		reasonId = PropertiesConstants.getString(p, "reasonId", reasonId, true);
		$path = PropertiesConstants.getRaw(p, "path", $path);
		listParams.configure(p);
	}

	protected String getApiPath(Properties ctx) {
		// A path that is missing or resolves to nothing becomes "", which subclasses treat as
		// nothing to call.
		return PropertiesConstants.transform(ctx, $path, "");
	}

	protected ListParams getListParams() {
		return listParams;
	}

	protected void handleResult(LogicletContext ctx, Response response) {
		// The code is stored as text, for example "404" for a missing object.
		ctx.setValue(codeId, String.valueOf(response.code()));
		ctx.setValue(reasonId, response.message());
	}

	@Override
	protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
		// An enclosing element must have put the client in the context under cid before this runs.
		Object client = ctx.getObject(cid);
		if (client instanceof ApiClient) {
			onExecute((ApiClient) client, root, current, ctx, watcher);
		} else {
			// A missing client, or an object of another type, is only logged: no call is made, no
			// code is set and the children do not run.
			log("Kube api client is not found:" + cid);
		}
	}

	protected abstract void onExecute(ApiClient client, XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher);

	/**
	 * Runs the children.
	 */
	protected void onSuperExecute(ApiClient client, XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		// Goes straight to Segment's onExecute, running the children on the given documents
		// without repeating the client lookup above.
		super.onExecute(root, current, ctx, watcher);
	}
}
