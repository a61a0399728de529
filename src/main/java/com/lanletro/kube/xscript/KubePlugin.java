/*
 * Script plugin whose only job is to make the remote-kube-call and kube-init tags available inside
 * it.
 */
package com.lanletro.kube.xscript;

import com.lanletro.kube.xscript.api.KubeClient;
import com.lanletro.xscript.AbstractLogiclet;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;

/**
 * kubernetes插件
 * 
 */
public class KubePlugin extends AbstractLogiclet {

	public KubePlugin(String tag, Logiclet p) {
		super(tag, p);
		registerStaticModule("remote-kube-call", KubeClient.class);
		registerStaticModule("kube-init", KubeInit.class);
	}
	
	/**
	 * Nothing happens at run time; the plugin matters only for the registrations in its
	 * constructor.
	 */
	@Override
	protected void onExecute(XsObject root, XsObject current,
			LogicletContext ctx, ExecuteWatcher watcher) {
		
	}
}
