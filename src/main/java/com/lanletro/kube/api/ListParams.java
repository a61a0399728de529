/*
 * Holds label and field selector templates read from configuration and turns them into query
 * parameters for a list or watch call. The templates are resolved against the properties passed to
 * each call, and a selector that resolves to empty is not sent.
 */
package com.lanletro.kube.api;

import com.anysoft.util.Properties;
import com.anysoft.util.PropertiesConstants;

import io.kubernetes.client.openapi.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 列表查询参数: labelSelector, fieldSelector
 *
 */
public class ListParams {
	/**
	 * Raw template, left unresolved until toQueryParams; null when never configured.
	 */
	protected String $labelSelector = null;

	protected String $fieldSelector = null;

	public void configure(Properties p) {
		$labelSelector = PropertiesConstants.getRaw(p, "labelSelector", $labelSelector);
		$fieldSelector = PropertiesConstants.getRaw(p, "fieldSelector", $fieldSelector);
	}

	/**
	 * The selectors resolved against p, as query parameters; empty ones are left out.
	 */
	public List<Pair> toQueryParams(Properties p) {
		List<Pair> params = new ArrayList<Pair>();
		// For example a template app=${app} with app set to yes gives the pair
		// labelSelector=app=yes; a null or empty result adds no pair.
		String labelSelector = PropertiesConstants.transform(p, $labelSelector, null);
		if (StringUtils.isNotEmpty(labelSelector)) {
			params.add(new Pair("labelSelector", labelSelector));
		}
		String fieldSelector = PropertiesConstants.transform(p, $fieldSelector, null);
		if (StringUtils.isNotEmpty(fieldSelector)) {
			params.add(new Pair("fieldSelector", fieldSelector));
		}
		return params;
	}
}
