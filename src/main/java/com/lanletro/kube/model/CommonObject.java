package com.lanletro.kube.model;

import com.anysoft.util.JsonTools;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.Map;
import java.util.TreeMap;

/**
 * 可以接受任意模型
 *
 */
public class CommonObject extends TreeMap<String, Object> implements KubernetesObject {
	
    /**
     * Serialized name of {@code apiVersion}
     */
    public static final String SERIALIZED_NAME_API_VERSION = "apiVersion";

    /**
     * Serialized name of {@code kind}
     */
    public static final String SERIALIZED_NAME_KIND = "kind";

    /**
     * Serialized name of {@code metadata}
     */
    public static final String SERIALIZED_NAME_METADATA = "metadata";
	
	/**
	 * Built lazily from the "metadata" entry of this map and cached; it stays null while that
	 * entry is absent.
	 */
	private volatile V1ObjectMeta metadata = null;
	
	@Override
	public V1ObjectMeta getMetadata(){
		// Checked again inside the lock so concurrent callers build the metadata only once. Later
		// edits to the map are not reflected once it is built.
		if (metadata == null){
			synchronized(this){
				if (metadata == null){
					@SuppressWarnings("unchecked")
					Map<String,Object> meta = (Map<String,Object>)get(SERIALIZED_NAME_METADATA);
					if (meta != null){
						V1ObjectMeta built = new V1ObjectMeta();
						
						// Only namespace, name and resourceVersion are copied; all other metadata
						// fields stay unset. It is published only once complete.
						built.setNamespace(JsonTools.getString(meta, "namespace", null));
						built.setName(JsonTools.getString(meta, "name", null));
						built.setResourceVersion(JsonTools.getString(meta, "resourceVersion", null));
						metadata = built;
					}					
				}
			}			
		}
		
		return metadata;
	}
	
	/**
	 * Gets  ApiVersion
	 * @return String
	 */
	public String getApiVersion(){
		return JsonTools.getString(this, SERIALIZED_NAME_API_VERSION, null);
	}
	
	/**
	 * Gets Kind
	 * @return String
	 */
	public String getKind(){
		return JsonTools.getString(this, SERIALIZED_NAME_KIND, null);		
	}
}
