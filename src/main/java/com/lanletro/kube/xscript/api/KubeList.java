/*
 * Script step that queries a list of Kubernetes resources and runs its children once per item,
 * each time with that item wrapped as the document. handleResult sees every response, but items
 * are read only when the response is successful. I/O and API errors are logged rather than thrown,
 * and any response obtained is closed in the finally block.
 */
package com.lanletro.kube.xscript.api;

import com.lanletro.kube.model.CommonObject;
import com.lanletro.kube.model.CommonObjectList;
import com.lanletro.xscript.ExecuteWatcher;
import com.lanletro.xscript.Logiclet;
import com.lanletro.xscript.LogicletContext;
import com.lanletro.xscript.doc.XsObject;
import com.lanletro.xscript.doc.json.JsonObject;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过kubernetes api查询列表
 * 
 */
public class KubeList extends KubeQuery{

	/**
	 * Raw expression resolved after each item; a literal true processes only the first item.
	 */
	protected String $break = "false";
	
	public KubeList(String tag, Logiclet p) {
		super(tag, p);
	}
	
	@Override
	public void configure(Properties p){
		super.configure(p);
		$break = PropertiesConstants.getRaw(p, "break", $break);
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
					CommonObjectList data = client.handleResponse(response, CommonObjectList.class);
					if (data != null){
						List<CommonObject> list = data.getItems();
						// Each item gets its own JsonObject, so the children of one item never see
						// another item's document.
						for (CommonObject obj:list){
							XsObject newDoc = new JsonObject("root",obj);
							onSuperExecute(client, newDoc, newDoc, ctx, watcher);
							
							// Evaluated after the children run, so the item that triggers the
							// break has already been fully processed and any later items are
							// skipped.
							boolean toBreak = PropertiesConstants.transform(ctx, $break, false);
							if (toBreak){
								break;
							}
						}					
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
			log("Kube path is null,ignored.");
		}
	}

}
