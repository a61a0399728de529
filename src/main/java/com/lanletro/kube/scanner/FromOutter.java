/*
 * Tells the inherited external-XML scanner to read elements named handler from outer configuration
 * and build KubeHandler objects, with CommonHandler as the default class.
 */
package com.lanletro.kube.scanner;

import com.lanletro.kube.KubeHandler;
import com.lanletro.kube.handler.CommonHandler;
import com.lanletro.load.Scanner;

/**
 * 从外部配置文件中加载模型定义
 * 
 */
public class FromOutter extends Scanner.OutterXmlResource<KubeHandler> {

	@Override
	protected String getObjectXmlTag() {
		return "handler";
	}

	@Override
	protected String getObjectDftClass() {
		return CommonHandler.class.getName();
	}
}
