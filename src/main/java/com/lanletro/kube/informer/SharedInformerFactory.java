package com.lanletro.kube.informer;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.CallGenerator;

import java.lang.reflect.Type;

/**
 * Keeps informers by handler id rather than by class, since several handlers watch the same
 * class; they are started and stopped together.
 */
public class SharedInformerFactory extends io.kubernetes.client.informer.SharedInformerFactory {
	/**
	 * The key of the informer of one handler.
	 */
	protected record Key(String id) implements Type {
	}

	public SharedInformerFactory(ApiClient client) {
		super(client);
	}

	public synchronized <T extends KubernetesObject, L extends KubernetesListObject> SharedIndexInformer<T> sharedIndexInformerFor(
			String id, CallGenerator callGenerator, Class<T> objClass, Class<L> listClass) {
		SharedIndexInformer<T> informer = sharedIndexInformerFor(callGenerator, objClass, listClass);
		// The library keeps it under its class; it is moved under the id.
		informers.remove(objClass);
		informers.put(new Key(id), informer);
		return informer;
	}

	public synchronized SharedIndexInformer<?> getExistingSharedIndexInformer(String id) {
		return informers.get(new Key(id));
	}
}
