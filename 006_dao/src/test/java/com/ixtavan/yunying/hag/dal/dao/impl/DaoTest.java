/*
 * Exercises the hag DAOs against the database wired in dao-test.xml. One Spring context is opened
 * before the class and closed after it, and before each test clean() empties the six tables, so
 * every test starts from no rows. The helpers build entities, resources and mappings whose
 * description is the name plus " desc". The tests cover reads, soft deletes, revival by re-adding,
 * mapping queries, role expressions, tokens, favorites, and calls given empty input.
 */
package com.ixtavan.yunying.hag.dal.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtavan.yunying.hag.dal.bo.AuthToken;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;
import com.ixtavan.yunying.hag.dal.bo.ResExp;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.dal.bo.admin.UserFavorite;
import com.ixtavan.yunying.hag.dal.dao.EntityDao;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapDao;
import com.ixtavan.yunying.hag.dal.dao.ResourceDao;
import com.ixtavan.yunying.hag.dal.dao.RoleDao;
import com.ixtavan.yunying.hag.dal.dao.TokenDao;
import com.ixtavan.yunying.hag.dal.dao.UserFavoriteDao;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class DaoTest {
    /**
     * Static so the one context opened in start() and the DAOs taken from it serve every test.
     */
    private static ClassPathXmlApplicationContext ctx;
    private static EntityDao entityDao;
    private static ResourceDao resourceDao;
    private static RoleDao roleDao;
    private static EntityResourceMapDao mapDao;

    @BeforeClass
    public static void start() {
        ctx = new ClassPathXmlApplicationContext("dao-test.xml");
        entityDao = ctx.getBean(EntityDao.class);
        resourceDao = ctx.getBean(ResourceDao.class);
        roleDao = ctx.getBean(RoleDao.class);
        mapDao = ctx.getBean(EntityResourceMapDao.class);
    }

    @AfterClass
    public static void stop() {
        ctx.close();
    }

    @Before
    public void clean() {
        for (String table : new String[] { "hag_entity", "hag_resource", "hag_role", "hag_entity_resource_mapping",
                "hag_token", "hag_user_favorite" }) {
            // The tests count rows exactly, so every table must be empty first; a plain SQL delete
            // also removes rows that the DAOs only flagged as deleted and that listDelete would
            // otherwise still return.
            ctx.getBean(JdbcTemplate.class).execute("delete from yunying." + table);
        }
    }

    static Entity entity(String name, int type, String app) {
        // Entity(type, name) keeps the name through toString; the " desc" suffix is what the tests
        // later assert on.
        Entity e = new Entity(type, name);
        e.setApp(app);
        e.setDesc(name + " desc");
        return e;
    }

    static Resource resource(String name, String app) {
        Resource r = new Resource(name);
        r.setApp(app);
        r.setDescription(name + " desc");
        return r;
    }

    static EntityResourceMap map(long entityId, long resourceId) {
        EntityResourceMap m = new EntityResourceMap();
        m.setEntityId(entityId);
        m.setResourceId(resourceId);
        return m;
    }

    @Test
    public void entityDaoReadsWritesAndSoftDeletes() throws Exception {
        Entity alice = entity("alice", 1, "crm");
        // add is expected both to return the generated id and to set it on the entity passed in.
        long id = entityDao.add(alice);
        assertEquals(Long.valueOf(id), alice.getId());
        entityDao.batchAdd(Arrays.asList(entity("bob", 1, "crm"), entity("carol", 0, "erp")));
        // Three live rows in all, of which alice and bob belong to crm.
        assertEquals(3, entityDao.list().size());
        assertEquals(2, entityDao.getByApp("crm").size());
        assertEquals("alice desc", entityDao.getByName("alice").getDesc());
        assertEquals(1, entityDao.getById(id).getType());
        assertEquals(1, entityDao.getByIds(Arrays.asList(id)).size());
        assertTrue(entityDao.existsByName("bob"));
        assertNull(entityDao.getByName("nobody"));

        // soft delete hides the row from the readers and shows it to the *Delete readers
        assertEquals(1, entityDao.delByIds(Collections.singleton(id)));
        assertNull(entityDao.getByName("alice"));
        assertFalse(entityDao.existsByName("alice"));
        assertEquals("alice", entityDao.getByIdDelete(id).getName());
        assertEquals(id, (long) entityDao.getByNameDelete("alice").getId());
        assertEquals(1, entityDao.listDelete().size());

        // the upsert revives the deleted row under its id
        assertEquals(id, entityDao.add(entity("alice", 1, "crm")));
        // An empty listDelete shows the re-add left no flagged alice row behind.
        assertTrue(entityDao.listDelete().isEmpty());

        entityDao.delByIds(Collections.singleton(id));
        // realDel is expected to drop flagged rows for good, leaving bob and carol live.
        entityDao.realDel();
        assertTrue(entityDao.listDelete().isEmpty());
        assertEquals(2, entityDao.list().size());
    }

    @Test
    public void entityResourceQueriesFollowLiveMappings() throws Exception {
        long alice = entityDao.add(entity("alice", 1, "crm"));
        long bob = entityDao.add(entity("bob", 1, "crm"));
        long report = resourceDao.add(resource("report", "crm"));
        resourceDao.batchAdd(Arrays.asList(resource("export", "crm"), resource("audit", "erp")));
        long export = resourceDao.getByName("export").getId();
        mapDao.add(map(alice, report));
        // Mappings now are alice to report, bob to report and alice to export; audit has none.
        mapDao.batchAdd(Arrays.asList(map(bob, report), map(alice, export)));

        assertEquals(2, entityDao.getEntitiesHavingResource("report").size());
        assertEquals("alice desc", entityDao.getEntitiesHavingResource("export").get(0).getDesc());
        // The type is part of the lookup: alice stored with type 1 has report and export, while
        // type 0 finds nothing.
        assertEquals(new HashSet<>(Arrays.asList("report", "export")), entityDao.getEntityResources("alice", 1));
        assertTrue(entityDao.getEntityResources("alice", 0).isEmpty());
        // The unknown name x is expected to be skipped, not to fail the lookup.
        assertEquals(new HashSet<>(Arrays.asList(alice, bob)),
                new HashSet<>(entityDao.getEntityIdsByNamesAndType(new HashSet<>(Arrays.asList("alice", "bob", "x")), 1)));
        // All three mappings count under crm, since both entities and both mapped resources belong
        // to it.
        assertEquals(3, mapDao.getByApp("crm").size());
        // The result map is keyed by resource id; report has two mappings.
        assertEquals(2, mapDao.getEntityResourceMapByResourceIds(Arrays.asList(report, export)).get(report).size());
        assertTrue(mapDao.existsEntityResourceMap("bob", 1, "report"));
        assertFalse(mapDao.existsEntityResourceMap("bob", 1, "export"));
        assertEquals(Long.valueOf(2), mapDao.getEntityCountByResource(Arrays.asList(report, export)).get(report));
        // Timestamp(0) is the epoch, so every report mapping counts as changed since then.
        assertEquals(2, mapDao.queryByVersion(report, new Timestamp(0)).size());
        // alice's history holds her two resources, report and export.
        assertEquals(2, resourceDao.queryEntityHistory("alice").size());

        mapDao.batchDelete(Arrays.asList(map(bob, report)));
        assertFalse(mapDao.existsEntityResourceMap("bob", 1, "report"));
        assertEquals(1, entityDao.getEntitiesHavingResource("report").size());
        // a deleted mapping still shows in the version query, flagged
        assertEquals(1, mapDao.queryByVersion(report, new Timestamp(0)).stream().filter(m -> m.getIsdel() == 1).count());
        // 3 is every mapping row of report and export, bob's flagged one included, not only the
        // two live ones.
        assertEquals(3, mapDao.delEntityResourceMapsByResourceIds(new HashSet<>(Arrays.asList(report, export))));
        assertTrue(entityDao.getEntityResources("alice", 1).isEmpty());
        // adding a deleted mapping again revives it
        mapDao.add(map(alice, export));
        assertEquals(Collections.singleton("export"), entityDao.getEntityResources("alice", 1));
    }

    @Test
    public void roleDaoKeepsTheExpression() throws Exception {
        Role role = new Role();
        role.setName("manager");
        role.setApp("crm");
        role.setDescription("managers");
        role.setResExp(new ResExp("a&!(b|c)"));
        long id = roleDao.add(role);
        Role read = roleDao.getById(id);
        assertEquals("a&!(b|c)", read.getResExp().getResExpString());
        // "a&!(b|c)" splits into eight tokens, one per character: a, &, !, (, b, |, c and ).
        assertEquals(8, read.getResExp().getTokens().size());

        assertTrue(roleDao.updateRoleExpression(id, "a|b"));
        // A null id or a blank expression is expected to make updateRoleExpression return false.
        assertFalse(roleDao.updateRoleExpression(null, "a|b"));
        assertFalse(roleDao.updateRoleExpression(id, " "));
        // getResExp returns the stored expression text, here the updated "a|b".
        assertEquals("a|b", roleDao.getByName("manager").getResExp().getResExp());

        Role other = new Role();
        other.setName("viewer");
        other.setApp("crm");
        other.setResExp(new ResExp("d"));
        roleDao.batchAdd(Arrays.asList(other));
        assertEquals(2, roleDao.getByApp("crm").size());
    }

    @Test
    public void tokenAndFavoriteDaos() throws Exception {
        TokenDao tokenDao = ctx.getBean(TokenDao.class);
        AuthToken token = new AuthToken();
        token.setName("t1");
        token.setApp("crm");
        token.setRoles("manager");
        long id = tokenDao.add(token);
        // The returned id is put on the token before updateToken changes its resources.
        token.setId(id);
        token.setResources("report");
        tokenDao.updateToken(token);
        assertEquals("report", tokenDao.getById(id).getResources());
        AuthToken t2 = new AuthToken();
        t2.setName("t2");
        tokenDao.batchAdd(Arrays.asList(t2));
        assertEquals(2, tokenDao.list().size());

        UserFavoriteDao favoriteDao = ctx.getBean(UserFavoriteDao.class);
        UserFavorite favorite = new UserFavorite();
        favorite.setUserName("alice");
        favorite.setFtype(1);
        favorite.setFkey("report");
        // add is expected to return 1, the number of rows written.
        assertEquals(1, favoriteDao.add(favorite));
        favorite.setIsdel(1);
        // Re-adding the same user, ftype and fkey with isdel 1 is expected to hide the favorite;
        // isdel 0 shows it again.
        favoriteDao.add(favorite);
        assertTrue(favoriteDao.queryUserFavorites(1, "alice").isEmpty());
        favorite.setIsdel(0);
        favoriteDao.add(favorite);
        List<UserFavorite> favorites = favoriteDao.queryUserFavorites(1, "alice");
        assertEquals("report", favorites.get(0).getFkey());
    }

    @Test
    public void emptyInputSendsNoQuery() throws Exception {
        // Each call gets an empty collection and is expected to return an empty result or zero
        // without error, as an SQL IN list cannot be empty.
        assertTrue(entityDao.getByIds(Collections.<Long>emptyList()).isEmpty());
        assertEquals(0, entityDao.delByIds(Collections.<Long>emptySet()));
        entityDao.batchAdd(Collections.<Entity>emptyList());
        resourceDao.batchAdd(Collections.<Resource>emptyList());
        mapDao.batchDelete(Collections.<EntityResourceMap>emptyList());
        assertEquals(0, mapDao.delEntityResourceMapsByResourceIds(Collections.<Long>emptySet()));
        assertTrue(mapDao.getEntityCountByResource(Collections.<Long>emptyList()).isEmpty());
        assertTrue(entityDao.getEntityIdsByNamesAndType(Collections.<String>emptySet(), 0).isEmpty());
    }
}
