/*
 * Script segment that builds a Kubernetes API client from a base URL and a bearer token and
 * exposes it to its child steps under a context key while they run. If kubeId resolves to a
 * registered client, that client is reused. Otherwise both basePath and token must be non-empty
 * and basePath must match the URL pattern. The client is then created through KubeApiClients and
 * registered under the id when one is given.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.KubeApiClients;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.plugins.Segment;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class KubeClientDirect extends Segment {

	/**
	 * client id
	 */
	protected String cid = "$kube.client";

	static protected Pattern pattern = Pattern.compile("(\\w+):\\/\\/([^/:]+)(?::(\\d*))?([^#\\?]*)");
	
	protected String $basePath = null;
	
	protected String $token = null;
	
	protected String $kubeClientId = null;
	
	public KubeClientDirect(String tag, Logiclet p) {
		super(tag, p);
		registerModule("kube-list", KubeList.class);
		registerModule("kube-get",KubeGet.class);
		registerModule("kube-delete",KubeUpdate.Delete.class);
		registerModule("kube-post",KubeUpdate.PostByJson.class);
		registerModule("kube-post-json",KubeUpdate.PostByJson.class);
		registerModule("kube-post-text",KubeUpdate.PostByText.class);
		registerModule("kube-put",KubeUpdate.PutByJson.class);
		registerModule("kube-put-json",KubeUpdate.PutByJson.class);
		registerModule("kube-put-text",KubeUpdate.PutByText.class);
		registerModule("kube-patch",KubeUpdate.PatchByJson.class);
		registerModule("kube-patch-json",KubeUpdate.PatchByJson.class);
		registerModule("kube-patch-text",KubeUpdate.PatchByText.class);
	}

	@Override
	public void configure(Properties p) {
		super.configure(p);
		cid = PropertiesConstants.getString(p, "cid", cid,true);
		$basePath = PropertiesConstants.getRaw(p, "basePath",$basePath);
		$kubeClientId = PropertiesConstants.getRaw(p, "kubeId",$kubeClientId);
		$token = PropertiesConstants.getRaw(p, "token",$token);
	}	
	
	@Override
	protected void onExecute(XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		ApiClient apiClient = null;
		try{
			String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId, null);
			
			if (StringUtils.isNotEmpty(kubeClientId)){
				apiClient = KubeApiClients.getClient(kubeClientId, false);
			}
			
			if (apiClient == null){
				String basePath = PropertiesConstants.transform(ctx,$basePath, null);
				String token = PropertiesConstants.transform(ctx, $token, null);
				
				// If either value is empty or the path does not match, apiClient stays null. The
				// run then ends with a log line and the children are not executed.
				if (StringUtils.isNotEmpty(basePath) && StringUtils.isNotEmpty(token)){
					Matcher matcher = pattern.matcher(basePath);
					
					if (matcher.find()){
						apiClient = KubeApiClients.getClient(basePath, token);
						if (StringUtils.isNotEmpty(kubeClientId)){
							KubeApiClients.registryClient(kubeClientId, apiClient);
						}
					}
				}
			}
		}catch (Exception ex){
			log("Cannot init kube api client:" + ex.getMessage());
			return;
		}
		
		if (apiClient != null){
			try{
				ctx.setObject(cid, apiClient);
				super.onExecute(root, current, ctx, watcher);
			}finally{
				ctx.removeObject(cid);
			}
		}else{
			// Logs the raw, unresolved basePath setting, not the resolved value.
			log("Cannot init kube api client,basePath:" + $basePath);
		}
	}
}
