package com.lanletro.kube.xscript.api;

import com.lanletro.kube.api.ListParams;
import com.anysoft.util.Properties;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Pair;
import io.kubernetes.client.util.CallGeneratorParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 构建kubernetes api调用
 * 
 */
public class KubeUtil {
	/**
	 * GET on path, with the list params resolved against p.
	 */
	public static Call queryCall(ApiClient client, String path, ListParams listParams, Properties p) throws ApiException {
		return call(client, path, "GET", listParams.toQueryParams(p), null, null);
	}

	/**
	 * GET on a collection for an informer: a list, or a watch when params asks for one.
	 */
	public static Call listCall(ApiClient client, String path, ListParams listParams, Properties p, CallGeneratorParams params) throws ApiException {
		List<Pair> query = listParams.toQueryParams(p);
		if (Boolean.TRUE.equals(params.watch)) {
			query.add(new Pair("watch", "true"));
		}
		if (params.resourceVersion != null) {
			query.add(new Pair("resourceVersion", params.resourceVersion));
		}
		if (params.timeoutSeconds != null) {
			query.add(new Pair("timeoutSeconds", params.timeoutSeconds.toString()));
		}
		return call(client, path, "GET", query, null, null);
	}

	/**
	 * A call of method on path, sending body (if any) as contentType.
	 */
	public static Call call(ApiClient client, String path, String method, List<Pair> query, Object body, String contentType) throws ApiException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		if (contentType != null) {
			headers.put("Content-Type", contentType);
		}
		return client.buildCall(client.getBasePath(), path, method, query, new ArrayList<Pair>(), body, headers,
				new HashMap<String, String>(), new HashMap<String, Object>(), new String[] { "BearerToken" }, null);
	}
}
