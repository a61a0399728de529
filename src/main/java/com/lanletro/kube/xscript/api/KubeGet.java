/*
 * Script step that fetches one Kubernetes resource at an API path, using the client placed in the
 * context by an enclosing segment. It runs its children with the response body as their document.
 * handleResult sees the response before the success check. I/O and API errors are logged, not
 * thrown, and any response obtained is closed in the finally block.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.model.CommonObject;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.doc.json.JsonObject;
import com.anysoft.util.Properties;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过kubernetes api获取资源
 * 
 */
public class KubeGet extends KubeQuery {

	public KubeGet(String tag, Logiclet p) {
		super(tag, p);
	}
	
	@Override
	public void configure(Properties p){
		super.configure(p);
	}

	@Override
	protected void onExecute(ApiClient client,XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		
		String path = getApiPath(ctx);
		if (StringUtils.isNotEmpty(path)){
			Response response = null;
			
			try {
				response = KubeUtil.queryCall(client, path, getListParams(), ctx).execute();
				handleResult(ctx,response);
				if (response.isSuccessful()){
					// The body is parsed into a CommonObject, a map that accepts any resource
					// shape. It is then wrapped under root and passed as both the root and the
					// current document.
					CommonObject obj = client.handleResponse(response, CommonObject.class);
					if (obj != null){
						XsObject newDoc = new JsonObject("root",obj);
						onSuperExecute(client, newDoc, newDoc, ctx, watcher);
					}
				}
			}catch (IOException ex){
				log(String.format("Kube api call failed:%s",ex.getMessage()));
			} catch (ApiException e) {
				log(String.format("Kube api call failed:%d-%s",e.getCode(),e.getMessage()));
			}finally{
				if (response != null){
					response.close();
				}
			}
		}else{
			// An empty path skips the call entirely rather than querying the API root.
			log("Kube path is null,ignored.");
		}
	}

}
