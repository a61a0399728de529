/*
 * Script segment that obtains a Kubernetes API client, exposes it to its child steps under a
 * context key, and removes it once they finish. If kubeId resolves to a registered client, that
 * client is reused. Otherwise a client is built from a readable kubeconfig file, or from
 * in-cluster settings when there is no such file, and it is registered under the id when one is
 * given. The child tags cover the list, get, delete, post, put and patch operations.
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
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;

import java.io.File;
import java.io.FileReader;

import org.apache.commons.lang3.StringUtils;

public class KubeClient extends Segment {

	/**
	 * client id
	 */
	protected String cid = "$kube.client";

	protected String $config = "/apps/lanletro/.kube/config";
	
	/**
	 * Null by default, so without kubeId every run builds a fresh client and registers nothing.
	 */
	protected String $kubeClientId = null;
	
	public KubeClient(String tag, Logiclet p) {
		super(tag, p);
		registerModule("kube-list", KubeList.class);
		registerModule("kube-get",KubeGet.class);
		registerModule("kube-delete",KubeUpdate.Delete.class);
		registerModule("kube-post",KubeUpdate.PostByJson.class);
		// Plain post, put and patch are aliases for their JSON variants.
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
		$kubeClientId = PropertiesConstants.getRaw(p, "kubeId",$kubeClientId);
		$config = PropertiesConstants.getRaw(p, "config",$config);
	}	
	
	@Override
	protected void onExecute(XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		ApiClient apiClient = null;
		try{
			String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId, null);
			
			if (StringUtils.isNotEmpty(kubeClientId)){
				// If this lookup yields null, the block below builds a new client instead.
				apiClient = KubeApiClients.getClient(kubeClientId, false);
			}
			
			if (apiClient == null){
				String config = PropertiesConstants.transform(ctx,$config, "/apps/lanletro/.kube/config");
				
				File file = new File(config);
				
				// A path that is missing, is not a file or cannot be read does not cause a
				// failure; it falls back to in-cluster configuration.
				if (file.exists() && file.isFile() && file.canRead()){
					try (FileReader reader = new FileReader(file)){
						apiClient = ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
					}
					log("Load kube config from file:" + config);
				}else{
					log("Load kube config from cluster.");
					apiClient = ClientBuilder.oldCluster().build();
				}
				
				if (StringUtils.isNotEmpty(kubeClientId)){
					KubeApiClients.registryClient(kubeClientId, apiClient);
				}
			}
		}catch (Exception ex){
			// A failure to build the client is logged and swallowed; the children do not run.
			log("Cannot init kube api client:" + ex.getMessage());
			return;
		}
		
		// The finally block removes the key even if a child throws, so the client does not stay
		// visible in the context after this segment.
		if (apiClient != null){
			try{
				ctx.setObject(cid, apiClient);
				super.onExecute(root, current, ctx, watcher);
			}finally{
				ctx.removeObject(cid);
			}
		}else{
			log("Cannot init kube api client:" + $config);
		}
	}
}
