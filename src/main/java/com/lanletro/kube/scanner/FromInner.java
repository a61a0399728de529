/*
 * Tells the inherited service-resource scanner to read elements named handler and build them as
 * KubeHandler objects, with CommonHandler as the default class.
 */
package com.lanletro.kube.scanner;

import com.lanletro.kube.KubeHandler;
import com.lanletro.kube.handler.CommonHandler;
import com.lanletro.load.Scanner;

/**
 * 从服务配置文件中獲取模型
 * 
 */
public class FromInner extends Scanner.XmlResource<KubeHandler> {

	@Override
	protected String getObjectXmlTag() {
		return "handler";
	}

	@Override
	protected String getObjectDftClass() {
		return CommonHandler.class.getName();
	}
}
