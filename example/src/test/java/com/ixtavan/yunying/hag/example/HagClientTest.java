/*
 * Exercises the example's hag client against live services: a local MariaDB reseeded from
 * example-data.sql before each test, Redis and an in-process Curator TestingServer for ZooKeeper.
 * Each test builds its own context through start, which picks the store repository by the
 * hag.repository system property and waits for the client's init thread. The tests then check
 * HagService's answers, the guard on ReportService, reloading of hag-rule.properties, ZooKeeper
 * triggers and the VIP list adaptor. AdminCallsTest reuses the ZooKeeper setup and the helpers
 * start, await and fails.
 */
package com.ixtavan.yunying.hag.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapDao;
import com.ixtavan.yunying.hag.dal.dao.RoleDao;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;
import com.ixtavan.yunying.hag.exception.PermissionDenyException;
import com.ixtavan.yunying.hag.service.HagService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The hag client as the example wires it, over example-data.sql, MariaDB, Redis and an in-process
 * ZooKeeper.
 */
public class HagClientTest {
	/**
	 * Shared by every test and by AdminCallsTest, whose startServer calls startZooKeeper directly.
	 */
	static TestingServer zookeeper;
	static CuratorFramework zk;
	/**
	 * Temp VIP list, written by externalAdaptorFallsBackToTheCache; its path is passed on through
	 * hag.example.vip_file.
	 */
	static File vipFile;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		zookeeper = new TestingServer();
		// Published as a system property before any context is built.
		System.setProperty("hag.zookeeper.servers", zookeeper.getConnectString());
		// The test's own Curator client, used to write trigger nodes and to read the hag client's
		// registration node.
		zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
		zk.start();
		vipFile = File.createTempFile("vip", ".txt");
		System.setProperty("hag.example.vip_file", vipFile.getPath());
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		zk.close();
		zookeeper.close();
	}

	@Before
	public void loadData() {
		new ResourceDatabasePopulator(new ClassPathResource("example-data.sql"))
				.execute(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/yunying", "hag", "hag"));
		// Reset every time because redisDownAnswersFromTheDatabase sets redis.port to 1.
		System.setProperty("redis.port", "6379");
	}

	/**
	 * Passes only when the call throws PermissionDenyException; a normal return fails with "not
	 * denied", and any other exception propagates.
	 */
	static void fails(Callable<Object> call) throws Exception {
		try {
			call.call();
		} catch (PermissionDenyException e) {
			return;
		}
		throw new AssertionError("not denied");
	}

	static ClassPathXmlApplicationContext start(String repository) throws Exception {
		// A system property, so it has to be set before the context is built.
		System.setProperty("hag.repository", repository);
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("hag-example.xml");
		HagExample.awaitLoaded();
		return ctx;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Tries the condition up to 100 times, 100 ms apart (about ten seconds), then asserts it
		// once more, so a condition that is still false fails the test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void answersWithEachStoreRepository() throws Exception {
		// Each repository gets its own context, and the try closes it before the next one opens.
		for (String repository : new String[] { "memRepository", "guavaRepository", "redisRepository" }) {
			try (ClassPathXmlApplicationContext ctx = start(repository)) {
				HagService hag = ctx.getBean(HagService.class);
				assertTrue(hag.hasRole("alice", "exporter"));
				assertFalse(hag.hasRole("bob", "exporter"));
				assertFalse(hag.hasRole("alice", 1, "exporter"));
				assertTrue(hag.hasRole("alice", 1, "reader"));
				assertTrue(hag.hasPermission("carol", 0, "audit"));
				assertFalse(hag.hasPermission("bob", 0, "audit"));
				assertEquals(new HashSet<>(Arrays.asList("auditor", "outsider", "guest")),
						new HashSet<>(hag.getRolesOfEntity(0, "carol")));
				assertEquals(new HashSet<>(Arrays.asList("report")),
						new HashSet<>(hag.getResourcesOfEntity(0, "bob")));
				// List order is asserted here, unlike the set comparisons above.
				assertEquals(Arrays.asList("report", "export"), hag.getResourcesOfRole("exporter"));
				assertEquals(Arrays.asList("auditor"), hag.getRolesWithPrefix("aud"));
				assertEquals(new HashSet<>(Arrays.asList("erp")), hag.getAppsOfEntity("carol", 0));
				assertTrue(hag.getEntityKeyOfResource("report").containsAll(Arrays.asList("alice#0", "bob#0", "alice#1")));
			}
		}
	}

	@Test
	public void followsChangesWrittenToZooKeeper() throws Exception {
		try (ClassPathXmlApplicationContext ctx = start("memRepository")) {
			HagService hag = ctx.getBean(HagService.class);
			// Exactly one client registers under /hag/client with its app crm in the data; the
			// same node is later polled for the text of triggers.
			List<String> clients = zk.getChildren().forPath("/hag/client");
			assertEquals(1, clients.size());
			String clientPath = "/hag/client/" + clients.get(0);
			assertTrue(new String(zk.getData().forPath(clientPath)).contains("\"app\":\"crm\""));

			EntityResourceMap map = new EntityResourceMap();
			map.setEntityId(2L);
			map.setResourceId(2L);
			// The mapping is written straight to the database, so the client does not answer true
			// until the trigger below.
			ctx.getBean(EntityResourceMapDao.class).add(map);
			assertFalse(hag.hasPermission("bob", 0, "export"));
			// A trigger is a node under /hag/trigger whose data gives app, a role or resource, and
			// type lines; this edit of export is what makes the new mapping count.
			zk.create().creatingParentsIfNeeded().forPath("/hag/trigger/export", "app=crm\nresource=export\ntype=edit".getBytes());
			await(() -> hag.hasPermission("bob", 0, "export"));

			RoleDao roleDao = ctx.getBean(RoleDao.class);
			// The reader role's expression becomes audit, so carol, who holds audit, gains reader,
			// and bob loses it.
			roleDao.updateRoleExpression(roleDao.getByName("reader").getId(), "audit");
			zk.create().forPath("/hag/trigger/reader", "app=crm\nrole=reader\ntype=edit".getBytes());
			await(() -> hag.hasRole("carol", "reader") && !hag.hasRole("bob", "reader"));

			zk.create().forPath("/hag/trigger/guest", "app=crm\nrole=guest\ntype=del".getBytes());
			await(() -> hag.getRolesWithPrefix("guest").isEmpty());
			await(() -> new String(zk.getData().forPath(clientPath)).contains("role=guest"));

			// Deleting audit makes bob pass, where answersWithEachStoreRepository finds him
			// refused.
			zk.create().forPath("/hag/trigger/audit", "app=erp\nresource=audit\ntype=del".getBytes());
			// a dropped resource is no longer checked
			await(() -> hag.hasPermission("bob", 0, "audit"));

			// a change that fails each time is given up, and the later ones are followed
			zk.create().forPath("/hag/trigger/typeless", "app=crm\nresource=report".getBytes());
			// an edit of a resource that is no longer in the database is passed over
			zk.create().forPath("/hag/trigger/gone", "app=crm\nresource=gone\ntype=edit".getBytes());
			// The gone trigger's text on the client node shows that the typeless trigger before it
			// did not stop processing.
			await(() -> new String(zk.getData().forPath(clientPath)).contains("resource=gone"));
		}
	}

	@Test
	public void redisDownAnswersFromTheDatabase() throws Exception {
		// Port 1 leaves the client without Redis, and the answers below must still match the
		// seeded data.
		System.setProperty("redis.port", "1");
		try (ClassPathXmlApplicationContext ctx = start("redisRepository")) {
			HagService hag = ctx.getBean(HagService.class);
			assertTrue(hag.hasPermission("alice", 0, "export"));
			assertFalse(hag.hasPermission("bob", 0, "export"));
		}
	}

	@Test
	public void annotatedMethodsAreGuarded() throws Exception {
		try (ClassPathXmlApplicationContext ctx = start("memRepository")) {
			ReportService reports = ctx.getBean(ReportService.class);
			assertEquals("report read by bob", reports.read("bob"));
			// A denied call returns null here instead of throwing, unlike readAsType1, whose
			// policy is exception.
			assertEquals(null, reports.read("carol"));
			// decided by what the entity of type 1 holds
			assertEquals("report read by alice as type 1", reports.readAsType1("alice"));
			fails(() -> reports.readAsType1("bob"));
		}
	}

	@Test
	public void ruleFileWinsAndIsReloaded() throws Exception {
		// Edits the file on the test classpath; the finally restores it even if an assert fails.
		File rules = new File(getClass().getResource("/hag-rule.properties").toURI());
		String original = new String(Files.readAllBytes(rules.toPath()));
		try (ClassPathXmlApplicationContext ctx = start("memRepository")) {
			ReportService reports = ctx.getBean(ReportService.class);
			// the file asks for exporter where the annotation asks for reader
			assertTrue(reports.export("alice"));
			// With the bool policy, a denied call returns false instead of throwing.
			assertFalse(reports.export("bob"));
			assertEquals("audit log of carol", reports.auditOf(new Entity(0, "carol")));
			fails(() -> reports.auditOf(new Entity(0, "bob")));

			Files.write(rules.toPath(), original.replace("-Xrole:exporter", "-Xrole:reader").getBytes());
			// Swapping the file's role for reader lets bob pass once the reload lands.
			await(() -> reports.export("bob"));
		} finally {
			Files.write(rules.toPath(), original.getBytes());
		}
	}

	@Test
	public void externalAdaptorFallsBackToTheCache() throws Exception {
		// Written before start so the adaptor finds alice on its first check.
		Files.write(vipFile.toPath(), "alice\n".getBytes());
		try (ClassPathXmlApplicationContext ctx = start("memRepository")) {
			HagService hag = ctx.getBean(HagService.class);
			ReportService reports = ctx.getBean(ReportService.class);
			assertEquals("vip report for alice", reports.vipReport("vip report", "alice"));
			assertEquals(null, reports.vipReport("vip report", "bob"));
			// external_vip is among alice's resources right after start, and the await waits for
			// her key to appear among the resource's entity keys.
			assertTrue(hag.getResourcesOfEntity(0, "alice").contains("external_vip"));
			await(() -> hag.getEntityKeyOfResource("external_vip").contains("alice#0"));

			// with the list unreadable, the cached answers stand
			vipFile.delete();
			// With the file deleted, the adaptor throws, and these answers come from what the
			// client cached before.
			assertTrue(hag.hasPermission("alice", 0, "external_vip"));
			assertFalse(hag.hasPermission("bob", 0, "external_vip"));
		}
	}
}
