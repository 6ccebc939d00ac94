/*
 * Once Spring hands over the context, collects every PermissionAdaptor bean whose resource BizUtil
 * accepts as external, keyed by that resource. getAdaptor returns DEFAULT_ADAPTOR for any resource
 * that was not registered, and that adaptor grants every permission.
 */
package com.ixtavan.yunying.hag.factory;

import com.ixtavan.yunying.hag.adaptor.AbstractPermissionAdaptor;
import com.ixtavan.yunying.hag.adaptor.PermissionAdaptor;
import com.ixtavan.yunying.hag.util.BizUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public final class ExternalPermissionFactory implements ApplicationContextAware {

	/**
	 * Fallback adaptor with no resource; it answers true for any entity and arguments.
	 */
	public static final PermissionAdaptor DEFAULT_ADAPTOR = new AbstractPermissionAdaptor() {
		@Override
		public String resource() {
			return null;
		}
		
		public boolean hasPermission(Object entity, Object... params) {
			return true;
		}
	};

	/**
	 * Static, so all instances share one map; a later adaptor with the same resource replaces an
	 * earlier one.
	 */
	private static final Map<String, PermissionAdaptor> adaptorByResource = new HashMap<String, PermissionAdaptor>();

	public PermissionAdaptor getAdaptor(String resource) {
		return adaptorByResource.containsKey(resource) ? adaptorByResource.get(resource) : DEFAULT_ADAPTOR;
	}

	public Set<String> getExternalResources() {
		// keySet returns a view backed by the map, not a copy.
		return adaptorByResource.keySet();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

		// Includes every bean assignable to PermissionAdaptor, and with it the subclasses of
		// AbstractPermissionAdaptor defined as beans.
		String[] beans = applicationContext.getBeanNamesForType(PermissionAdaptor.class);
		for (String bean : beans) {
			PermissionAdaptor adaptor = (PermissionAdaptor) applicationContext.getBean(bean);
			if (BizUtil.isExternalResource(adaptor.resource())) {
				adaptorByResource.put(adaptor.resource(), adaptor);
			}
		}
	}

}
