/*
 * Holds one role check: the role name, how to read the entity from call arguments, and what to
 * return when the check fails. HagRuleBuilder turns configured strings into Entity and DenyPolicy
 * objects, matching first keywords, then argument-index syntax, then Spring bean names and finally
 * class names. An entity or policy that cannot be built is logged and replaced by a default. A
 * blank role throws.
 */
package com.ixtavan.yunying.hag.bo;

import com.ixtavan.yunying.hag.api.DenyPolicy;
import com.ixtavan.yunying.hag.api.Entity;
import com.ixtavan.yunying.hag.api.impl.ArgIdxEntity;
import com.ixtavan.yunying.hag.api.impl.ArgPropEntity;
import com.ixtavan.yunying.hag.api.impl.BindingEntity;
import com.ixtavan.yunying.hag.api.impl.BooleanPolicy;
import com.ixtavan.yunying.hag.api.impl.ExceptionPolicy;
import com.ixtavan.yunying.hag.api.impl.NullPolicy;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 权限业务点配置.
 * 
 * 
 */
public class HagRule {
	/**
	 * 用户实体.
	 *
	 * @see Entity
	 */
	private Entity entity;

	/**
	 * 权限规则中无法满足要求时的处理策略.
	 *
	 * @see DenyPolicy
	 */
	private DenyPolicy<?> policy;

	/**
	 * 权限业务点配置的角色.
	 */
	private String role;

	private static final Logger LOGGER = Logger.getLogger(HagRule.class);

	/**
	 * StringUtils.hasText rejects null, empty and whitespace-only names.
	 */
	private HagRule(String name) {
		if (!StringUtils.hasText(name)) {
			throw new IllegalArgumentException("Required param role can't be empty!");
		}
		this.role = name;
	}

	/**
	 * Builder of HagRule.
	 * 
	 */
	public static class HagRuleBuilder {
		/**
		 * These raw strings are only interpreted when build() is called.
		 */
		private String role;
		private String policy;
		private String entity;
		private String entityType;
		/**
		 * Needed to resolve bean_ names through getBean.
		 */
		private ApplicationContext context;

		public HagRuleBuilder entity(String entity) {
			this.entity = entity;
			return this;
		}

		public HagRuleBuilder entityType(String entityType) {
			this.entityType = entityType;
			return this;
		}

		public HagRuleBuilder policy(String policy) {
			this.policy = policy;
			return this;
		}

		public HagRuleBuilder role(String role) {
			this.role = role;
			return this;
		}

		public HagRuleBuilder(ApplicationContext ctx) {
			this.context = ctx;
		}

		public HagRuleBuilder(ApplicationContext ctx, String id) {
			this.context = ctx;
		}

		@SuppressWarnings("unchecked")
		private <T> T getBean(String nameWithPrefix) {
			String beanName = nameWithPrefix.substring("bean_".length());

			if (this.context.containsBean(beanName)) {
				return (T) this.context.getBean(beanName);
			}
			throw new IllegalArgumentException("No bean named " + beanName);
		}

		/**
		 * Loads the class with this class's loader and calls its no-argument constructor; the
		 * callers catch any failure.
		 */
		private <T> T reflect(String cls) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
			return (T) this.getClass().getClassLoader().loadClass(cls).newInstance();
		}

		private void buildEntity(HagRule hagRule) {
			try {
				if (StringUtils.hasText(this.entity)) {
					if ("binding".equalsIgnoreCase(this.entity)) {
						hagRule.entity = new BindingEntity();
					} else if (this.entity.indexOf("[") > -1 && this.entity.indexOf("]") > -1) {
						// A string that starts with the bracket, as in [1], fails this assert and
						// falls back to ArgIdxEntity(0) through the catch.
						Assert.isTrue(this.entity.indexOf("[") > 0);
						Assert.isTrue(this.entity.indexOf("]") > 0);
						int idx = Integer.parseInt(
								this.entity.substring(this.entity.indexOf("[") + 1, this.entity.indexOf("]")));
						// Everything after the first dot is the property, so args[0].user.id gives
						// ArgPropEntity(0, "user.id").
						if (this.entity.indexOf(".") > 0) {
							hagRule.entity = new ArgPropEntity(idx, this.entity.substring(this.entity.indexOf(".") + 1));
						} else {
							hagRule.entity = new ArgIdxEntity(idx);
						}
					} else if (this.entity.startsWith("bean_")) {
						hagRule.entity = getBean(this.entity);
					} else {
						// Any other text is taken as a fully qualified Entity class name.
						hagRule.entity = reflect(this.entity);
					}
				} else {
					// With no entity configured, the first argument is the entity.
					hagRule.entity = new ArgIdxEntity(0);
				}
			} catch (Exception e) {
				// Covers a non-numeric index, a missing bean and an unloadable class alike.
				LOGGER.error("Error while build entity:" + e.getLocalizedMessage() + ", will using ArgIdxEntity(0) instead.", e);
				hagRule.entity = new ArgIdxEntity(0);
			} finally {
				// This runs in the finally, so the type is also set on fallback entities. A
				// non-numeric type is not caught here and throws NumberFormatException out of
				// build().
				if (StringUtils.hasText(this.entityType)) {
					hagRule.entity.setType(Integer.parseInt(this.entityType));
				}
			}
		}

		/**
		 * Keywords are matched ignoring case: bool, exception, null. After them come bean_ names
		 * and then class names. A blank policy or a failed lookup gives NullPolicy.
		 */
		private void buildDenyPolicy(HagRule hagRule) {
			try {
				if (StringUtils.hasText(this.policy)) {
					if ("bool".equalsIgnoreCase(this.policy)) {
						hagRule.policy = new BooleanPolicy();
					} else if ("exception".equalsIgnoreCase(this.policy)) {
						hagRule.policy = new ExceptionPolicy();
					} else if ("null".equalsIgnoreCase(this.policy)) {
						hagRule.policy = new NullPolicy();
					} else if (this.policy.startsWith("bean_")) {
						hagRule.policy = getBean(this.policy);
					} else {
						hagRule.policy = reflect(this.policy);
					}
				} else {
					hagRule.policy = new NullPolicy();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error("Error while build denyPolicy, will using NullPolicy instead:" + e.getLocalizedMessage(), e);
				hagRule.policy = new NullPolicy();
			}
		}

		public HagRule build() {
			// The constructor checks the role first, so a blank role throws before the entity or
			// the policy is built.
			HagRule hagRule = new HagRule(this.role);
			buildEntity(hagRule);
			buildDenyPolicy(hagRule);
			return hagRule;
		}
	}

	public Entity getEntity() {
		return entity;
	}

	public DenyPolicy<?> getPolicy() {
		return policy;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public void setPolicy(DenyPolicy<?> policy) {
		this.policy = policy;
	}

	public String getRole() {
		return role;
	}

	/**
	 * This setter skips the blank-text check that the constructor makes.
	 */
	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String toString() {
		return "HagRule [entity=" + entity + ", role=" + role + ", policy=" + policy + "]";
	}

}
