/*
 * Runs scripts through StandIn against the KubeApiServer and checks the documents capture records
 * and the status code left under $kube.code. Together these show how each kube element gets a
 * client, selects, lists, creates, replaces, patches and deletes objects, and what happens when a
 * call or a child fails. Each test uses its own namespace, so objects posted by one do not show up
 * in another.
 */
package com.lanletro.kube.xscript;

import static com.lanletro.kube.StandIn.configMap;
import static com.lanletro.kube.StandIn.direct;
import static com.lanletro.kube.StandIn.run;
import static com.lanletro.kube.StandIn.seen;
import static com.lanletro.kube.StandIn.seenNames;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletro.kube.KubeApiClients;
import com.lanletro.kube.StandIn;
import com.lanletro.xscript.LogicletContext;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KubeScriptTest {
	/**
	 * Collection path of configmaps in the namespace passed to format.
	 */
	static final String CMS = "/api/v1/namespaces/%s/configmaps";

	@BeforeEach
	void clear() {
		// seen is static and shared, so it is emptied before each test.
		seen.clear();
	}

	static void post(String ns, String name, String app) throws Exception {
		direct("<kube-post path='" + String.format(CMS, ns) + "'/>", configMap(name, app));
	}

	@Test
	void kubeInitRegistersAClientForRemoteKubeCall() throws Exception {
		post("init", "a", "x");
		// kube-init registers a client under fromInit from the kubeconfig, and remote-kube-call
		// then runs its children with that client.
		LogicletContext ctx = run("<kube-init config='KUBECONFIG' kubeId='fromInit'/><remote-kube-call kubeId='fromInit'>"
				+ "<kube-get path='/api/v1/namespaces/init/configmaps/a'><capture/></kube-get></remote-kube-call>");
		// The code is that of the last call, the get.
		assertEquals("200", ctx.getValue("$kube.code"));
		assertEquals(List.of("a"), seenNames());
	}

	@Test
	void kubeClientFromAKubeconfigGetsAnObject() throws Exception {
		// The post sends the current document b and has no children; the get then reads b back for
		// capture.
		LogicletContext ctx = run("<kube-client config='KUBECONFIG'><kube-post path='/api/v1/namespaces/get/configmaps'/>"
				+ "<kube-get path='/api/v1/namespaces/get/configmaps/b'><capture/></kube-get></kube-client>", configMap("b", "x"));
		assertEquals("200", ctx.getValue("$kube.code"));
		assertEquals(Map.of("k", "v"), seen.get(0).get("data"));
		assertEquals(List.of("b"), seenNames());
		// Counts the process's open file descriptors, which /proc/self/fd lists on Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			run("<kube-client config='KUBECONFIG'/>");
		}
		// Twenty client builds may grow that count by at most nine, so each kubeconfig read must
		// release its file.
		assertTrue(new File("/proc/self/fd").list().length < open + 10, "the kubeconfig reader is closed");
	}

	@Test
	void aChildFailureReachesTheCaller() {
		// capture throws on a document with a fail key.
		Map<String, Object> doc = Map.of("fail", true);
		assertThrows(IllegalStateException.class, () -> run("<kube-client config='KUBECONFIG'><capture/></kube-client>", doc));
		assertThrows(IllegalStateException.class, () -> direct("<capture/>", doc));
		// One entry per script, since capture records the document before throwing.
		assertEquals(2, seen.size());
	}

	@Test
	void kubeClientInitRegistersAClientForKubeClientDirect() throws Exception {
		post("direct", "c", "x");
		// kube-client-init builds a client from basePath and token and registers it under kubeId.
		run("<kube-client-init kubeId='byToken' basePath='URL' token='t'/>");
		assertEquals(StandIn.url, KubeApiClients.getClient("byToken", false).getBasePath());
		// kube-client-direct given only kubeId reuses that registered client.
		run("<kube-client-direct kubeId='byToken'><kube-list path='/api/v1/namespaces/direct/configmaps'><capture/></kube-list></kube-client-direct>");
		assertEquals(List.of("c"), seenNames());
	}

	@Test
	void kubeListSelectsAndBreaks() throws Exception {
		post("list", "d1", "yes");
		post("list", "d2", "no");
		post("list", "d3", "yes");
		// The selector is sent as a query parameter, so only the two objects labelled yes come
		// back.
		direct("<kube-list path='/api/v1/namespaces/list/configmaps' labelSelector='app=yes'><capture/></kube-list>", new HashMap<>());
		assertEquals(List.of("d1", "d3"), seenNames());
		seen.clear();
		// The first list has no children, so its fieldSelector match records nothing; the second,
		// with break set, stops after its first item, leaving d1.
		direct("<kube-list path='/api/v1/namespaces/list/configmaps' fieldSelector='metadata.name=d2'/>"
				+ "<kube-list path='/api/v1/namespaces/list/configmaps' break='true'><capture/></kube-list>", new HashMap<>());
		assertEquals(List.of("d1"), seenNames());
	}

	@Test
	void kubePostPutAndPatchSendTheDocumentOrTheBody() throws Exception {
		String cms = String.format(CMS, "update");
		Map<String, Object> doc = configMap("e1", "x");
		// Trace: post sends doc e1; post-text creates e2 with k:t; put-json replaces e1 with doc;
		// put-text replaces e2's data with k:put; patch-json merges doc into e2, turning its data
		// into k:v; patch-text adds n:1 to e1.
		direct("<kube-post path='" + cms + "'><capture/></kube-post>"
				+ "<kube-post-text path='" + cms + "' body='{\"metadata\":{\"name\":\"e2\"},\"data\":{\"k\":\"t\"}}'><capture/></kube-post-text>"
				+ "<kube-put-json path='" + cms + "/e1'><capture/></kube-put-json>"
				+ "<kube-put-text path='" + cms + "/e2' body='{\"data\":{\"k\":\"put\"}}'><capture/></kube-put-text>"
				+ "<kube-patch-json path='" + cms + "/e2'><capture/></kube-patch-json>"
				+ "<kube-patch-text path='" + cms + "/e1' body='{\"data\":{\"n\":\"1\"}}'><capture/></kube-patch-text>", doc);
		assertEquals(List.of("e1", "e2", "e1", "e2", "e2", "e1"), seenNames());
		assertEquals(Map.of("k", "put"), seen.get(3).get("data"));
		assertEquals(Map.of("k", "v"), seen.get(4).get("data"));
		// The merge patch keeps k and adds n, giving {k:v, n:1}.
		assertEquals(Map.of("k", "v", "n", "1"), seen.get(5).get("data"));
	}

	@Test
	void kubeDeleteRemovesTheObject() throws Exception {
		post("delete", "f", "x");
		// The delete returns the removed object to its capture; the get that follows fails with
		// 404, so its capture never runs.
		LogicletContext ctx = direct("<kube-delete path='/api/v1/namespaces/delete/configmaps/f'><capture/></kube-delete>"
				+ "<kube-get path='/api/v1/namespaces/delete/configmaps/f'><capture/></kube-get>", new HashMap<>());
		assertEquals(List.of("f"), seenNames());
		// The code left in the context is the get's.
		assertEquals("404", ctx.getValue("$kube.code"));
	}

	@Test
	void failedCallsAreLoggedAndTheirChildrenSkipped() throws Exception {
		// No client element encloses the get, so nothing is called and no code is set.
		assertNull(run("<kube-get path='/api/v1/namespaces/default/configmaps'><capture/></kube-get>").getValue("$kube.code"));
		// ${nothing} resolves to an empty path, and the call is skipped.
		assertNull(direct("<kube-get path='${nothing}'><capture/></kube-get>", new HashMap<>()).getValue("$kube.code"));
		// A missing object records 404 but runs no children.
		assertEquals("404", direct("<kube-get path='/api/v1/namespaces/none/configmaps/g'><capture/></kube-get>", new HashMap<>()).getValue("$kube.code"));
		// A kubeconfig that does not exist yields no client.
		assertNull(run("<kube-client config='/no/such/kubeconfig'><kube-list path='/api/v1/configmaps'><capture/></kube-list></kube-client>").getValue("$kube.code"));
		// A base path that is not a URL makes the call fail before any status is recorded.
		assertNull(run("<kube-client-direct basePath='not a url' token='t'><kube-list path='/api/v1/configmaps'><capture/></kube-list></kube-client-direct>").getValue("$kube.code"));
		// capture ran in none of the five cases.
		assertEquals(List.of(), seen);
	}
}
