/*
 * Holds a Kubernetes list response whose items are CommonObject, giving the informer a list type
 * for any resource kind; the fields are only exposed through getters.
 */
package com.lanletro.kube.model;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以接受任意模型的列表
 *
 */
public class CommonObjectList implements KubernetesListObject {
	private String apiVersion;

	private String kind;

	private V1ListMeta metadata;

	/**
	 * On a new instance, getItems returns an empty list rather than null.
	 */
	private List<CommonObject> items = new ArrayList<CommonObject>();

	@Override
	public String getApiVersion() {
		return apiVersion;
	}

	@Override
	public String getKind() {
		return kind;
	}

	@Override
	public V1ListMeta getMetadata() {
		return metadata;
	}

	@Override
	public List<CommonObject> getItems() {
		return items;
	}
}
