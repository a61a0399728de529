/*
 * Script step that creates a client from a base URL and a token for the resolved id, which
 * defaults to default, and runs no children. Nothing is created when the id, URL or token is
 * empty, or when the URL does not match the pattern. Errors are only logged, so the script carries
 * on.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.KubeApiClients;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 定义kubernetes api服务
 * 
 */
public class KubeClientInit extends AbstractLogiclet {

	/**
	 * client id
	 */
	protected String cid = "$kube.client";

	static protected Pattern pattern = Pattern.compile("(\\w+):\\/\\/([^/:]+)(?::(\\d*))?([^#\\?]*)");
	
	protected String $basePath = null;
	
	protected String $token = null;
	
	protected String $kubeClientId = "default";
	
	public KubeClientInit(String tag, Logiclet p) {
		super(tag, p);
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
		try{
			String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId, "default");
			
			if (StringUtils.isNotEmpty(kubeClientId)){
				String basePath = PropertiesConstants.transform(ctx,$basePath, null);
				String token = PropertiesConstants.transform(ctx, $token, null);
				
				if (StringUtils.isNotEmpty(basePath) && StringUtils.isNotEmpty(token)){
					Matcher matcher = pattern.matcher(basePath);
					
					if (matcher.find()){
						// The returned client is not kept; this step has an effect only through
						// what getClient does with kubeClientId.
						KubeApiClients.getClient(basePath, token,kubeClientId);
					}
				}
			}
		}catch (Exception ex){
			log("Cannot init kube api client:" + ex.getMessage());
		}
	}
}
