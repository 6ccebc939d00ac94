package com.ixtavan.yunying.hag.common.util;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

public class AopBeanUtils {

	/**
	 * The object behind a Spring AOP proxy (through nested proxies), or the object itself.
	 */
	public static Object getTarget(Object bean) throws Exception {
		while (AopUtils.isAopProxy(bean) && bean instanceof Advised) {
			bean = ((Advised) bean).getTargetSource().getTarget();
		}
		return bean;
	}
}
