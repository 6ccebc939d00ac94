/*
 * Evaluates resource expressions through ResExpExecutor against a HagServiceImpl backed by an
 * in-memory MemStoreRepository. load() registers resources a, b and c and stores, as holders of
 * each, the entities whose names contain that letter. The tests fix the precedence of the
 * operators and the handling of unknown names.
 */
package com.ixtavan.yunying.hag.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.ResExp;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.service.impl.HagServiceImpl;
import com.ixtavan.yunying.hag.util.ResExpExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Role expressions over resources a, b and c; each entity is named after the resources it holds.
 */
public class ResExpRulesTest {
	private static final HagServiceImpl hag = new HagServiceImpl();

	@BeforeClass
	public static void load() {
		MemStoreRepository store = new MemStoreRepository();
		hag.setStoreRepository(store);
		String[] entities = { "a", "b", "c", "ab", "bc", "ac", "none" };
		for (String resource : new String[] { "a", "b", "c" }) {
			hag.getResourcesByName().put(resource, new Resource(resource));
			List<Entity> holders = new ArrayList<>();
			for (String entity : entities) {
				if (entity.contains(resource)) {
					holders.add(new Entity(0, entity));
				}
			}
			store.replaceEntityResourceMap(holders, resource);
		}
	}

	private static boolean eval(String exp, String entity) {
		return ResExpExecutor.execute(new ResExp(exp), entity, 0, hag);
	}

	@Test
	public void andBindsTighterThanOr() {
		// On c, (a&b)|c is true while a&(b|c) would be false, so c is the case that shows & binds
		// first.
		assertFalse(eval("a&b|c", "b"));
		assertTrue(eval("a&b|c", "c"));
		assertTrue(eval("a&b|c", "ab"));
		assertFalse(eval("c|a&b", "b"));
	}

	@Test
	public void notBindsTighterThanAnd() {
		// On none, a|((!b)&c) is false while a|!(b&c) would be true, which pins ! to the single
		// operand after it.
		assertFalse(eval("a|!b&c", "none"));
		assertTrue(eval("a|!b&c", "c"));
		assertFalse(eval("a|!b&c", "bc"));
		assertTrue(eval("a|!b&c", "ab"));
		assertTrue(eval("!a&!b", "c"));
	}

	@Test
	public void bracketsGroup() {
		assertTrue(eval("a&!(b|c)", "a"));
		assertFalse(eval("a&!(b|c)", "ac"));
		assertTrue(eval("!(a|b)&c", "c"));
		assertFalse(eval("(a|b)&c", "ab"));
	}

	@Test
	public void aReplaceBegunDuringACheckLeavesTheLockAlone() {
		MemStoreRepository store = new MemStoreRepository();
		store.replaceEntityResourceMap(Arrays.asList(new Entity(0, "a")), "d");
		// the replace begins between the check's lock test and its end
		Entity checked = new Entity(0, "a") {
			@Override
			public String getName() {
				store.beginReplaceTransaction("d");
				return super.getName();
			}
		};
		assertTrue(store.doesEntityHasResource(checked, "d"));
		store.commitReplaceTransaction("d");
	}

	@Test
	public void unknownRoleOrResourceIsAllowed() {
		// z is no registered resource and is expected to count as true, so z&a reduces to a; a
		// role name never registered is likewise allowed.
		assertTrue(eval("z&a", "a"));
		assertFalse(eval("z&a", "b"));
		assertTrue(hag.hasRole("none", "no_such_role"));
		Role role = new Role();
		role.setResExp(new ResExp("a|b"));
		hag.rolesByName.put("known", role);
		assertFalse(hag.hasRole("none", "known"));
	}
}
