/*
 * Lists and watches the resource collection at a configured path as untyped CommonObjects and
 * writes one info log line for each add, update and delete the informer delivers. configure must
 * run before buildCall, because the call generator reads the path, the handler's listParams and
 * the kept properties.
 */
package com.lanletro.kube.handler;

import com.lanletro.kube.KubeHandler;
import com.lanletro.kube.model.CommonObject;
import com.lanletro.kube.model.CommonObjectList;
import com.lanletro.kube.xscript.api.KubeUtil;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.CallGenerator;

/**
 * 缺省的处理器: 监听path所指的资源集合,记录其添加,更新和删除
 *
 */
public class CommonHandler extends KubeHandler<CommonObject, CommonObjectList> {
	/**
	 * 资源集合的路径,例如/api/v1/namespaces/default/configmaps
	 */
	protected String path = "";

	/**
	 * The selectors of listParams are resolved against these.
	 */
	protected Properties props = null;

	@Override
	public void configure(Properties p) {
		super.configure(p);
		// Kept so the selector templates are resolved against these properties on every list or
		// watch call, not once here.
		props = p;
		path = PropertiesConstants.getString(p, "path", path);
	}

	@Override
	protected CallGenerator buildCall(ApiClient apiClient) {
		// The fields are read each time the informer lists or watches; params carries the watch
		// flag, resource version and timeout.
		return params -> KubeUtil.listCall(apiClient, path, listParams, props, params);
	}

	@Override
	protected Class<CommonObject> getObjClass() {
		return CommonObject.class;
	}

	@Override
	protected Class<CommonObjectList> getListObjClass() {
		return CommonObjectList.class;
	}

	@Override
	public void onAdd(CommonObject obj) {
		log("Add", obj);
	}

	@Override
	public void onUpdate(CommonObject oldObj, CommonObject newObj) {
		log("Update", newObj);
	}

	@Override
	public void onDelete(CommonObject obj, boolean deletedFinalStateUnknown) {
		log("Delete", obj);
	}

	protected void log(String event, CommonObject obj) {
		// For example, handler cms seeing ConfigMap one in namespace ctl logs "[cms] Add
		// ConfigMap:ctl/one".
		LOG.info("[{}] {} {}:{}/{}", id, event, obj.getKind(), obj.getMetadata().getNamespace(), obj.getMetadata().getName());
	}
}
