/*
 * Tests that KubeApiClients keeps clients by id, falls back when asked to a registered DEFAULT or
 * else the library's default client, and builds and registers clients from a kubeconfig file or
 * from a URL and token.
 */
package com.lanletro.kube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;

import org.junit.jupiter.api.Test;

class KubeApiClientsTest {
	@Test
	void registryKeepsClientsByIdWithTheDefaultAsFallback() {
		// Cleared first so the fallback below is the Configuration default, not a DEFAULT left
		// behind by another test.
		KubeApiClients.unregistryClient(KubeApiClients.DEFAULT);
		ApiClient a = new ApiClient();
		KubeApiClients.registryClient("a", a);
		assertSame(a, KubeApiClients.getClient("a", false));
		assertNull(KubeApiClients.getClient("none", false));
		// Only with the fallback flag does an unknown id give a client.
		assertSame(Configuration.getDefaultApiClient(), KubeApiClients.getClient("none", true));
		ApiClient dft = KubeApiClients.registryClient(KubeApiClients.DEFAULT, new ApiClient());
		// A registered DEFAULT takes precedence over the Configuration default, and registryClient
		// returns the client it stored.
		assertSame(dft, KubeApiClients.getClient("none", true));
		assertSame(a, KubeApiClients.unregistryClient("a"));
		assertNull(KubeApiClients.getClient("a", false));
		// Removed again so later tests see no DEFAULT.
		KubeApiClients.unregistryClient(KubeApiClients.DEFAULT);
	}

	@Test
	void clientsAreBuiltFromAKubeconfigOrAUrlAndTokenAndRegistered() {
		assertEquals(StandIn.url, KubeApiClients.getClientFromConfig(StandIn.kubeconfig, false, "cfg").getBasePath());
		assertEquals(StandIn.url, KubeApiClients.getClient("cfg", false).getBasePath());
		// The third argument is the id the client is registered under.
		KubeApiClients.getClient(StandIn.url, "t", "token");
		assertEquals(StandIn.url, KubeApiClients.getClient("token", false).getBasePath());
		// With no such file and no cluster to try, nothing is built or registered.
		assertNull(KubeApiClients.getClientFromConfig("/no/such/kubeconfig", false, "missing"));
		assertNull(KubeApiClients.getClient("missing", false));
	}
}
