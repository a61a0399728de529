package com.lanletro.kube.controller;

import com.lanletro.kube.informer.SharedInformerFactory;

import io.kubernetes.client.extended.controller.Controller;

/**
 * Starts the informers of its factory and runs its controllers; shuts both down.
 */
public class ControllerManager extends io.kubernetes.client.extended.controller.ControllerManager {
	public ControllerManager(SharedInformerFactory informerFactory, Controller... controllers) {
		super(informerFactory, controllers);
	}
}
