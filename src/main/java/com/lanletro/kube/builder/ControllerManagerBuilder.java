/*
 * Gathers controllers in the order they are added and builds a ControllerManager over the same
 * informer factory. Starting the manager therefore starts the factory's informers along with the
 * controllers.
 */
package com.lanletro.kube.builder;

import com.lanletro.kube.controller.ControllerManager;
import com.lanletro.kube.informer.SharedInformerFactory;

import io.kubernetes.client.extended.controller.Controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the controllers of one controller manager.
 */
public class ControllerManagerBuilder {
	protected SharedInformerFactory informerFactory;

	protected List<Controller> controllers = new ArrayList<Controller>();

	public ControllerManagerBuilder(SharedInformerFactory informerFactory) {
		this.informerFactory = informerFactory;
	}

	public ControllerManagerBuilder addController(Controller controller) {
		controllers.add(controller);
		return this;
	}

	public ControllerManager build() {
		// The manager receives the collected controllers as an array, in insertion order.
		return new ControllerManager(informerFactory, controllers.toArray(new Controller[0]));
	}
}
