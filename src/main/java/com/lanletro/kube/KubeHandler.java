package com.lanletro.kube;

import com.lanletro.kube.api.ListParams;
import com.lanletro.kube.builder.ControllerBuilder;
import com.lanletro.kube.informer.SharedInformerFactory;
import com.lanletro.kube.reconciler.CommonObjectReconciler;
import com.lanletro.load.Loadable;
import com.anysoft.util.Configurable;
import com.anysoft.util.JsonTools;
import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;
import com.anysoft.util.XMLConfigurable;
import com.anysoft.util.XmlElementProperties;
import com.anysoft.util.XmlTools;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.ControllerWatch;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.workqueue.WorkQueue;
import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.CallGenerator;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Base for a handler of one resource type T, listed as L. It receives informer events directly and
 * also supplies the watch, worker count and readiness check for its own controller.
 */
public abstract class KubeHandler<T extends KubernetesObject,L extends KubernetesListObject> extends Loadable.Abstract
		implements ResourceEventHandler<T>,XMLConfigurable,Configurable,Loadable{

	protected static final Logger LOG = LoggerFactory.getLogger(KubeHandler.class);	
	
	/**
	 * 标识ID
	 */
	protected String id;
	
	/**
	 * 同时处理请求的最大数目
	 */
	protected int worker = 1;
	
	/**
	 * 请求参数
	 */
	protected ListParams listParams = new ListParams();
	
	/**
	 * 判定对象是否可用
	 * 
	 * @return true or false
	 */
	public boolean isOk(){
		// KubeController skips handlers that fail this check.
		return StringUtils.isNotEmpty(id);
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * 汇报对象的状态数据
	 * 
	 * @param xml xml
	 */
	public void report(Element xml){
		if (xml != null){
			XmlTools.setString(xml,"id",getId());
			XmlTools.setString(xml, "module", getClass().getName());
		}
	}
	
	/**
	 * 汇报对象的状态数据
	 * 
	 * @param json json
	 */
	public void report(Map<String,Object> json) {
		if (json != null){
			JsonTools.setString(json, "id", getId());
			JsonTools.setString(json, "module", getClass().getName());
		}
	}
	
	public void configure(Properties p) {
		// The id defaults to the concrete class name. Two handlers of the same class therefore
		// need explicit, distinct ids, since the id serves as both the informer key and the watch
		// key.
		id = PropertiesConstants.getString(p, "id", getClass().getName());
		// Number of threads reconciling queued requests concurrently.
		worker = PropertiesConstants.getInt(p, "worker", worker);
		listParams.configure(p);
	}

	public void configure(Element e, Properties p) {
		configure(new XmlElementProperties(e, p));
	}	
	
	/**
	 * 应用新对象的添加/更新/删除,过滤
	 * 
	 * @param workQueue 工作队列
	 * @return watch controller
	 */
	protected ControllerWatch apply(WorkQueue<Request> workQueue){
		// The request key is the object name only, so same-named objects in different namespaces
		// collapse into one request. Only adds and deletes are queued; updates never reach the
		// reconciler, but they still reach this handler's onUpdate.
		return ControllerBuilder
				.controllerWatchBuilder(getObjClass(), workQueue)
				// 将监听对象的name作为controller request的name
				.withWorkQueueKeyFunc(
						obj -> new Request(
								Objects.requireNonNull(obj.getMetadata()).getName())
				)
				// 对于监听的对象进行过滤,不需要监听 add事件, 则返回false
				.withOnAddFilter(newObj -> true)
				// 对于监听的对象进行过滤,不需要监听 update事件, 则返回false
				.withOnUpdateFilter((oldObj,newObj) -> false)
				// 对于监听的对象的进行过滤,不需要监听 delete事件, 则返回false
				.withOnDeleteFilter((obj,stateUnknown) -> true)
				.build();
		
	}
	
	/**
	 * 构建查询工具
	 * @return call generator
	 */
	protected abstract CallGenerator buildCall(ApiClient apiClient);
	
	/**
	 * 获取对象类
	 * @return kubernetes object
	 */
	protected abstract Class<T> getObjClass();
	
	/**
	 * 获取对象list类
	 * @return kubernetes object list
	 */
	protected abstract Class<L> getListObjClass();
	
	/**
	 * 构建control
	 * 
	 * @param informerFactory shared informer factory
	 * @return controller
	 */
	public Controller build(SharedInformerFactory informerFactory,ApiClient apiClient){
		// The informer is created first so the readiness check below can refer to it.
		SharedIndexInformer<T> informer =
	            informerFactory.sharedIndexInformerFor(
	            		getId(),
	            		buildCall(apiClient),
	            		getObjClass(),
	            		getListObjClass()
	            );
		
		// Event callbacks on this handler fire regardless of the queue filters in apply().
		informer.addEventHandler(this);
		
		// Workers wait until the informer's local cache has synced before handling requests.
		return ControllerBuilder.defaultBuilder(informerFactory)
	            .watch(
	            		getId(),
	                this::apply
	            )
	            .withReconciler(new CommonObjectReconciler())
	            .withName(id)
	            // 控制器并发处理队列请求的最大线程数由worker指定
	            .withWorkerCount(worker)
	            // Optional: provide a readiness function which checks if the informer managed by the
	            // controller is synced. Controller should wait for local cache synced before running.
	            // 一个 k8s informer 是否准备好的判断依据: 看对应的local cache是否synced
	            .withReadyFunc(informer::hasSynced)
	            .build();			
	}	
}
