/*
 * Checks how HagRule.HagRuleBuilder turns entity, entityType and policy strings into Entity and
 * DenyPolicy objects, and how HagPointLocalCache parses rule text into HagPoints. One Spring
 * context, built before the class, holds an ArgIdxEntity bean named owner, a NamedPolicy bean
 * named named and the cache, so the bean_ forms can find them. rule() builds every rule with role
 * "r" against that context.
 */
package com.ixtavan.yunying.hag.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtavan.yunying.hag.api.DenyPolicy;
import com.ixtavan.yunying.hag.api.Entity;
import com.ixtavan.yunying.hag.api.impl.ArgIdxEntity;
import com.ixtavan.yunying.hag.api.impl.BooleanPolicy;
import com.ixtavan.yunying.hag.api.impl.NullPolicy;
import com.ixtavan.yunying.hag.bo.HagPoint;
import com.ixtavan.yunying.hag.bo.HagRule;
import com.ixtavan.yunying.hag.exception.PermissionDenyException;
import com.ixtavan.yunying.hag.util.ThreadlocalHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The entity forms and deny policies that HagRule builds, and the rule lines that
 * HagPointLocalCache reads.
 */
public class HagRuleTest {
	private static AnnotationConfigApplicationContext ctx;

	public static class NamedPolicy implements DenyPolicy<String> {
		@Override
		public String getValue(Object... params) {
			return "denied";
		}
	}

	@BeforeClass
	public static void start() {
		ctx = new AnnotationConfigApplicationContext();
		// registerBean hands 1 to ArgIdxEntity's constructor; the bean_owner case expects this
		// bean to return the second argument, "bob".
		ctx.registerBean("owner", ArgIdxEntity.class, 1);
		ctx.registerBean("named", NamedPolicy.class);
		ctx.registerBean(HagPointLocalCache.class);
		ctx.refresh();
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	private static HagRule rule(String entity, String entityType, String policy) {
		return new HagRule.HagRuleBuilder(ctx).role("r").entity(entity).entityType(entityType).policy(policy).build();
	}

	private static com.ixtavan.yunying.hag.dal.bo.Entity account(String name) {
		return new com.ixtavan.yunying.hag.dal.bo.Entity(0, name);
	}

	@Test
	public void entityForms() {
		Object[] args = { account("alice"), "bob" };
		// An empty entity string is expected to give String.valueOf of the first argument; Entity
		// has no toString of its own, so that is Object's form, not "alice".
		assertEquals(String.valueOf(args[0]), rule("", null, null).getEntity().getEntity(args));
		assertEquals("bob", rule("args[1]", null, null).getEntity().getEntity(args));
		assertEquals("alice", rule("args[0].name", null, null).getEntity().getEntity(args));
		assertEquals("bob", rule("bean_owner", null, null).getEntity().getEntity(args));
		// A fully qualified class name, with $ marking the nested Second, is expected to yield
		// that class, which reads argument 1.
		assertEquals("bob", rule("com.ixtavan.yunying.hag.repository.HagRuleTest$Second", null, null).getEntity().getEntity(args));
		// an entity that cannot be built falls back to the first argument
		assertEquals(String.valueOf(args[0]), rule("no.such.Entity", null, null).getEntity().getEntity(args));

		Entity typed = rule("args[1]", "2", null).getEntity();
		assertEquals(2, typed.getType(args));

		Entity bound = new ArgIdxEntity(0);
		bound.setType(3);
		// The binding form is expected to use the Entity set on this thread through
		// ThreadlocalHelper, so "carol" comes from the bound ArgIdxEntity(0) and its type 3 is
		// kept over the rule's entityType 1.
		ThreadlocalHelper.setEntity(bound);
		Entity binding = rule("binding", "1", null).getEntity();
		assertEquals("carol", binding.getEntity("carol"));
		assertEquals(3, binding.getType("carol"));
	}

	public static class Second extends ArgIdxEntity {
		public Second() {
			super(1);
		}
	}

	/**
	 * The assertions run in order and only the last may throw PermissionDenyException; an earlier
	 * failure throws AssertionError, which is not the expected type, so the test still fails.
	 */
	@Test(expected = PermissionDenyException.class)
	public void denyPolicies() {
		assertNull(rule(null, null, null).getPolicy().getValue());
		assertNull(rule(null, null, "null").getPolicy().getValue());
		assertEquals(false, rule(null, null, "bool").getPolicy().getValue());
		assertEquals("denied", rule(null, null, "bean_named").getPolicy().getValue());
		assertTrue(rule(null, null, BooleanPolicy.class.getName()).getPolicy() instanceof BooleanPolicy);
		assertTrue(rule(null, null, "no.such.Policy").getPolicy() instanceof NullPolicy);
		rule(null, null, "exception").getPolicy().getValue();
	}

	@Test
	public void ruleLines() {
		HagPointLocalCache cache = ctx.getBean(HagPointLocalCache.class);
		// A rule line is a method key, =, then -X options for role, entity, entityType and policy;
		// neither the comment line nor the blank line is expected to create a point.
		cache.padding("// a comment=-Xrole:x\n\n"
				+ "com.a.Service.read=-Xrole:reader-Xentity:args[1]-XentityType:1-Xpolicy:bool\n"
				+ "com.a.Service.read=-Xrole:auditor\n"
				+ "com.a.Service.*=-Xrole:admin-Xpolicy:exception\n");
		HagPoint read = cache.getSentryPoint("com.a.Service.read");
		// Both exact lines for Service.read add rules in text order, and the count of two shows
		// the Service.* line is not added to a method that has its own lines.
		assertEquals(2, read.getRules().size());
		HagRule first = read.getRules().get(0);
		assertEquals("reader", first.getRole());
		assertEquals("bob", first.getEntity().getEntity("alice", "bob"));
		assertEquals(1, first.getEntity().getType());
		assertEquals(false, first.getPolicy().getValue());
		// write has no exact line, so its point is expected to come from the Service.* wildcard.
		assertEquals("admin", cache.getSentryPoint("com.a.Service.write").getRules().get(0).getRole());
		assertNull(cache.getSentryPoint("// a comment"));
		assertNull(cache.getSentryPoint("com.b.Other.read"));

		// a new text replaces every rule read before
		cache.padding("com.b.Other.read=-Xrole:reader");
		assertNull(cache.getSentryPoint("com.a.Service.read"));
		assertEquals("reader", cache.getSentryPoint("com.b.Other.read").getRules().get(0).getRole());
	}
}
