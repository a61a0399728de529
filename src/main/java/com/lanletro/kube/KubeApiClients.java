/*
 * Keeps a process-wide registry of Kubernetes ApiClient instances keyed by string id and builds
 * clients from a kubeconfig file, the in-cluster environment or a URL with a bearer token. Each
 * builder has an overload taking a client id, which registers the built client only when the id is
 * non-empty and the build returned a client. Lookups fall back to the library's global default
 * client when nothing is registered under DEFAULT.
 */
package com.lanletro.kube;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;
import io.kubernetes.client.util.credentials.AccessTokenAuthentication;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class KubeApiClients {
	/**
	 * 默认的Kubernetes Api Client
	 */
	public static final String DEFAULT = "default";
	
	protected static final Logger LOG = LoggerFactory.getLogger(KubeApiClients.class);
	
	/**
	 * Shared by all callers; ConcurrentHashMap rejects null keys and values, so registering a null
	 * id or client throws NullPointerException.
	 */
	protected static Map<String,ApiClient> clients = new ConcurrentHashMap<String, ApiClient>();
	
	static public ApiClient getDefaultApiClient(){
		ApiClient client = clients.get(DEFAULT);
		// Until some caller registers a client under DEFAULT, the library-wide Configuration
		// default is returned.
		return client==null? Configuration.getDefaultApiClient():client;
	}
	
	static public ApiClient registryClient(String id,ApiClient client){
		clients.put(id, client);
		return client;
	}
	
	static public ApiClient unregistryClient(String id){
		// Returns the removed client, or null if the id was not registered.
		return clients.remove(id);
	}	
	
	static public ApiClient getClient(String id,boolean defaultIsOk){
		ApiClient client = clients.get(id);
		if (client == null){
			// With defaultIsOk false an unknown id yields null instead of the default client.
			return defaultIsOk?getDefaultApiClient():null;
		}else{
			return client;
		}
	}
	
	static public ApiClient getClientFromCluster(){
		ApiClient apiClient = null;
		
    	try {
			// An IOException is logged and null is returned, so callers must check for null.
			apiClient = ClientBuilder.oldCluster().build();
			LOG.info("Load kube config from cluster..");
		}catch (IOException ex){
			LOG.error("Can not create api client from cluster..");
		}
    	
		return apiClient;
	}
	
	static public ApiClient getClientFromCluster(String clientId) {
		ApiClient client = getClientFromCluster();
		// A null client or empty id leaves the registry untouched, and the client is still
		// returned.
		if (StringUtils.isNotEmpty(clientId) && client != null) {
			registryClient(clientId, client);
		}
		return client;
	}
	
	static public ApiClient getClientFromConfig(String config,boolean tryCluster){
    	ApiClient apiClient = null;
    	try {
			File file = new File(config);
			if (!file.exists()
					|| !file.isFile()
					|| !file.canRead()){
				LOG.warn("Kube config file " + config + " does not exist or can not be read.");
				
				// Without tryCluster an unreadable path returns null.
				if (tryCluster){
					apiClient = getClientFromCluster();
				}
			}else{
				// try-with-resources closes the reader once the config is parsed, before the
				// success log.
				try (FileReader reader = new FileReader(file)){
					apiClient = ClientBuilder
							.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
				}

				LOG.info("Load kube config from file:" + config);
			}
			
		}catch (IOException ex){
			LOG.error("Can not create api client from config file: " + config);
		}
    	
    	return apiClient;
	}	
	
	static public ApiClient getClientFromConfig(String config,boolean tryCluster,String clientId){
		ApiClient client = getClientFromConfig(config,tryCluster);
		if (StringUtils.isNotEmpty(clientId) && client != null){
			registryClient(clientId,client);
		}
		return client;
	}
	
	static public ApiClient getClient(String url, String token) {
		ClientBuilder builder = new ClientBuilder();
		builder.setBasePath(url);
		// Certificate verification is always on for token-based clients.
		builder.setVerifyingSsl(true);
		builder.setAuthentication(new AccessTokenAuthentication(token));
		return builder.build();
	}
	
	static public ApiClient getClient(String url, String token,String clientId) {
		ApiClient client = getClient(url,token);
		if (StringUtils.isNotEmpty(clientId) && client != null){
			registryClient(clientId,client);
		}
		return client;
	}
}
