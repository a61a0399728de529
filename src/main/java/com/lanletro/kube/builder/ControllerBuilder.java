/*
 * Assembles a DefaultController from a name, a reconciler, ready checks and a worker count, all
 * fed by one rate-limiting work queue. Watches are only recorded by handler id until build. build
 * turns each one into an event handler on the informer that the factory keeps under that id. Those
 * informers must therefore be registered through the factory's id-based sharedIndexInformerFor
 * before build is called. The static helpers hand out a manager builder over the same factory and
 * the library's watch builder.
 */
package com.lanletro.kube.builder;

import com.lanletro.kube.informer.SharedInformerFactory;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.ControllerWatch;
import io.kubernetes.client.extended.controller.Controllers;
import io.kubernetes.client.extended.controller.DefaultController;
import io.kubernetes.client.extended.controller.builder.ControllerWatchBuilder;
import io.kubernetes.client.extended.controller.reconciler.Reconciler;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.workqueue.DefaultRateLimitingQueue;
import io.kubernetes.client.extended.workqueue.RateLimitingQueue;
import io.kubernetes.client.extended.workqueue.WorkQueue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds a controller whose watches are bound to the informers of handler ids.
 */
public class ControllerBuilder {
	protected SharedInformerFactory informerFactory;

	/**
	 * Insertion order is kept, so event handlers are added in the order watch was called; a
	 * repeated id replaces the earlier function.
	 */
	protected Map<String, Function<WorkQueue<Request>, ControllerWatch>> watches = new LinkedHashMap<>();

	/**
	 * One queue is shared by the controller and every watch, so events from all informers land in
	 * the queue the workers drain.
	 */
	protected RateLimitingQueue<Request> workQueue = new DefaultRateLimitingQueue<Request>(Executors.newSingleThreadExecutor());

	protected List<Supplier<Boolean>> readyFuncs = new ArrayList<Supplier<Boolean>>();

	protected Reconciler reconciler;

	protected String name;

	/**
	 * Defaults to one worker; build sizes the worker pool to this value.
	 */
	protected int workerCount = 1;

	protected ControllerBuilder(SharedInformerFactory informerFactory) {
		this.informerFactory = informerFactory;
	}

	public static ControllerBuilder defaultBuilder(SharedInformerFactory informerFactory) {
		return new ControllerBuilder(informerFactory);
	}

	public static ControllerManagerBuilder controllerManagerBuilder(SharedInformerFactory informerFactory) {
		return new ControllerManagerBuilder(informerFactory);
	}

	public static <T extends KubernetesObject> ControllerWatchBuilder<T> controllerWatchBuilder(Class<T> objClass, WorkQueue<Request> workQueue) {
		return io.kubernetes.client.extended.controller.builder.ControllerBuilder.controllerWatchBuilder(objClass, workQueue);
	}

	/**
	 * The watch that fn makes is bound to the informer kept under id.
	 */
	public ControllerBuilder watch(String id, Function<WorkQueue<Request>, ControllerWatch> fn) {
		// Nothing is bound yet; build later applies fn to the shared queue.
		watches.put(id, fn);
		return this;
	}

	public ControllerBuilder withReconciler(Reconciler reconciler) {
		this.reconciler = reconciler;
		return this;
	}

	public ControllerBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public ControllerBuilder withWorkerCount(int workerCount) {
		this.workerCount = workerCount;
		return this;
	}

	public ControllerBuilder withReadyFunc(Supplier<Boolean> readyFunc) {
		readyFuncs.add(readyFunc);
		return this;
	}

	@SuppressWarnings("unchecked")
	public Controller build() {
		// Every collected ready function is passed to the controller as one of its ready checks.
		DefaultController controller = new DefaultController(name, reconciler, workQueue, readyFuncs.toArray(new Supplier[0]));
		controller.setWorkerCount(workerCount);
		// The pool holds workerCount threads named after the controller, matching setWorkerCount
		// just above.
		controller.setWorkerThreadPool(Executors.newScheduledThreadPool(workerCount, Controllers.namedControllerThreadFactory(name)));
		// Each watch function is applied to the shared queue, and the resource event handler of
		// the resulting watch is added to the informer kept under its id.
		watches.forEach((id, fn) -> informerFactory.getExistingSharedIndexInformer(id)
				.addEventHandler(fn.apply(workQueue).getResourceEventHandler()));
		return controller;
	}
}
