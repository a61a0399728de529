/*
 * Builds a Kubernetes API client from a kubeconfig file when the script step runs and registers it
 * under an id, so that later steps can look it up by that id.
 */
package com.lanletro.kube.xscript;

import com.lanletro.kube.KubeApiClients;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;

/**
 * 定义kubernetes api服务
 * 
 */
public class KubeInit extends AbstractLogiclet {

	protected static final String DFT_KUBE_CONFIG = "/apps/lanletro/.kube/config";
	
	protected String $config = DFT_KUBE_CONFIG;
	
	protected String $kubeClientId = "default";
	
	public KubeInit(String tag, Logiclet p) {
		super(tag, p);
	}

	@Override
	public void configure(Properties props){
		super.configure(props);
		// Both settings are kept raw and resolved against the context at run time, so they may
		// refer to variables. If a setting resolves to nothing, the defaults are used.
		$config = PropertiesConstants.getRaw(props, "config",$config);
		$kubeClientId = PropertiesConstants.getRaw(props, "kubeId",$kubeClientId);
	}	
	
	@Override
	protected void onExecute(XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		try{
			String config = PropertiesConstants.transform(ctx,$config, DFT_KUBE_CONFIG);
			ApiClient apiClient = KubeApiClients.getClientFromConfig(config, true);
			
			// A null client leaves the registry unchanged. Any exception is logged rather than
			// thrown, so the script continues.
			if (apiClient != null){
				KubeApiClients.registryClient(PropertiesConstants.transform(ctx, $kubeClientId, "default"), apiClient);
			}			
		}catch (Exception ex){
			log("Cannot init kube api client:" + ex.getMessage());
		}
	}
}
