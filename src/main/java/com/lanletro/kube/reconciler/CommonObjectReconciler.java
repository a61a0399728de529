/*
 * Accepts every reconcile request and returns a result that asks for no requeue, so no event ever
 * triggers any change.
 */
package com.lanletro.kube.reconciler;

import io.kubernetes.client.extended.controller.reconciler.Reconciler;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.controller.reconciler.Result;

public class CommonObjectReconciler implements Reconciler {
	@Override
	public Result reconcile(Request request) {
		return new Result(false);
	}
}
