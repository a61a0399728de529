/*
 * Tests KubeController in three ways: which handlers each scanner finds, how a handler reports
 * itself, and a running controller against the KubeApiServer that StandIn starts. The running
 * controller must take its lock and pass add, update and delete events to a handler, and it must
 * deliver none once stopped.
 */
package com.lanletro.kube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.anysoft.util.Settings;
import com.lanletro.kube.handler.CommonHandler;
import com.lanletro.kube.model.CommonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class KubeControllerTest {
	/**
	 * Shared by every Recorder; synchronized because informer threads append while the test thread
	 * reads.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/**
	 * A handler that keeps the events it gets.
	 */
	public static class Recorder extends CommonHandler {
		@Override
		public void onAdd(CommonObject obj) {
			events.add("add " + obj.getMetadata().getName());
		}

		@Override
		public void onUpdate(CommonObject oldObj, CommonObject newObj) {
			events.add("update " + newObj.getMetadata().getName());
		}

		@Override
		public void onDelete(CommonObject obj, boolean deletedFinalStateUnknown) {
			events.add("delete " + obj.getMetadata().getName());
		}
	}

	/**
	 * Configures a controller from the service element and returns, in order, the ids of the
	 * handlers it holds, read from its private handlers field by reflection.
	 */
	@SuppressWarnings("unchecked")
	static List<String> handlers(String service) throws Exception {
		KubeController controller = new KubeController();
		controller.configure(StandIn.xml(service), Settings.get());
		Field field = KubeController.class.getDeclaredField("handlers");
		field.setAccessible(true);
		List<String> ids = new ArrayList<>();
		for (KubeHandler<?, ?> handler : (List<KubeHandler<?, ?>>) field.get(controller)) {
			ids.add(handler.getId());
		}
		return ids;
	}

	@Test
	void scannersFindHandlersInlineInAFileAndInAFolder(@TempDir Path dir) throws Exception {
		// The default scanner takes only handler elements, so other is skipped and document order
		// is kept.
		assertEquals(List.of("a", "b"), handlers("<service><handler id='a'/><other id='x'/><handler id='b'/></service>"));
		// An unknown scanner class still yields the inline handler.
		assertEquals(List.of("a"), handlers("<service scanner='no.such.Scanner'><handler id='a'/></service>"));
		Files.writeString(dir.resolve("outer.xml"), "<handlers><handler id='c'/></handlers>");
		// FromOutter reads handlers from the file named by src.
		assertEquals(List.of("c"), handlers("<service scanner='com.lanletro.kube.scanner.FromOutter' src='" + dir.resolve("outer.xml") + "'/>"));
		Path folder = Files.createDirectory(dir.resolve("handlers"));
		Files.writeString(folder.resolve("d.xml"), "<handler id='d'/>");
		// This malformed file and the non-xml file below are skipped, leaving only d.
		Files.writeString(folder.resolve("bad.xml"), "<handler");
		Files.writeString(folder.resolve("e.txt"), "<handler id='e'/>");
		assertEquals(List.of("d"), handlers("<service scanner='com.lanletro.kube.scanner.FromLocalPath' path='" + folder + "'/>"));
	}

	@Test
	void handlerReportsItsIdAndModule() throws Exception {
		CommonHandler handler = new CommonHandler();
		handler.configure(StandIn.xml("<handler id='h1'/>"), Settings.get());
		Element xml = StandIn.xml("<report/>");
		handler.report(xml);
		assertEquals("h1", xml.getAttribute("id"));
		assertEquals(CommonHandler.class.getName(), xml.getAttribute("module"));
		Map<String, Object> json = new HashMap<>();
		handler.report(json);
		// Reporting into a map gives exactly the same id and module pair.
		assertEquals(Map.of("id", "h1", "module", CommonHandler.class.getName()), json);
	}

	@Test
	void controllerTakesItsLockAndSeesAddUpdateAndDelete() throws Exception {
		String path = "/api/v1/namespaces/ctl/configmaps";
		// Posted before the controller starts, so it reaches the handler through the informer's
		// first list as an add.
		StandIn.direct("<kube-post path='" + path + "'/>", StandIn.configMap("one", "x"));
		KubeController controller = new KubeController();
		// lock.namespace and lock.name name the lock object that is read back at the end.
		controller.configure(StandIn.xml("<service config='" + StandIn.kubeconfig + "' lock.namespace='ctl' lock.name='lock'>"
				+ "<handler id='cms' module='" + Recorder.class.getName() + "' path='" + path + "'/></service>"), Settings.get());
		controller.start();
		// await only polls, so a missed event shows up in the final equality check rather than
		// here.
		StandIn.await(() -> events.contains("add one"));
		// A merge patch changes the data and arrives as an update.
		StandIn.direct("<kube-patch-text path='" + path + "/one' body='{\"data\":{\"k\":\"w\"}}'/>", new HashMap<>());
		StandIn.await(() -> events.contains("update one"));
		StandIn.direct("<kube-delete path='" + path + "/one'/>", new HashMap<>());
		StandIn.await(() -> events.contains("delete one"));
		controller.stop();
		// join must return within ten seconds of stop.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> controller.join(0));
		// Posted after stop. The two second wait gives any informer still running time to deliver
		// it, and the equality below shows none did.
		StandIn.direct("<kube-post path='" + path + "'/>", StandIn.configMap("two", "x"));
		Thread.sleep(2000);
		assertEquals(List.of("add one", "update one", "delete one"), events);

		StandIn.seen.clear();
		StandIn.direct("<kube-get path='/api/v1/namespaces/ctl/endpoints/lock'><capture/></kube-get>", new HashMap<>());
		@SuppressWarnings("unchecked")
		Map<String, Object> meta = (Map<String, Object>) StandIn.seen.get(0).get("metadata");
		// The lock object carries the leader-election record annotation, showing the controller
		// took the lock.
		assertNotNull(((Map<?, ?>) meta.get("annotations")).get("control-plane.alpha.kubernetes.io/leader"));
	}
}
