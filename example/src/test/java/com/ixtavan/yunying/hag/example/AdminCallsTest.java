/*
 * Runs HagService's admin calls through a client wired by hag-example.xml against an in-process
 * HagAdminServer, and checks both the reply statuses and that the client's view catches up. The
 * server and the ZooKeeper it shares with the client start once for the class. Each test reseeds
 * example-data.sql and builds a fresh client context with the memory repository, so one test's
 * writes do not carry into the next. Effects on the client are checked by polling through
 * HagClientTest.await rather than by direct asserts.
 */
package com.ixtavan.yunying.hag.example;

import static com.ixtavan.yunying.hag.example.HagClientTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixtavan.yunying.hag.adminserver.HagAdminServer;
import com.ixtavan.yunying.hag.common.web.WebResponse;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.dao.ResourceDao;
import com.ixtavan.yunying.hag.dal.dao.RoleDao;
import com.ixtavan.yunying.hag.service.HagService;
import com.ixtavan.yunying.hag.service.impl.HagServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The admin calls of the example's HagServiceImpl against the admin server stand-in, followed by
 * the running hag client.
 */
public class AdminCallsTest {
	/**
	 * Kept so the server can be rebuilt with the same settings after
	 * noServerGivesUpAfterTheRetries stops it.
	 */
	static Properties settings;
	static HagAdminServer server;
	ClassPathXmlApplicationContext ctx;
	HagService hag;

	@BeforeClass
	public static void startServer() throws Exception {
		// ZooKeeper comes up first because its connect string goes into the server's settings.
		HagClientTest.startZooKeeper();
		settings = HagAdminServer.settings();
		// Port 0 lets the server pick a free port; getPort then gives the real one, which is
		// published as hag.admin.url before any client context is built.
		settings.setProperty("port", "0");
		settings.setProperty("hag.zookeeper.servers", HagClientTest.zookeeper.getConnectString());
		server = new HagAdminServer(settings);
		server.start();
		System.setProperty("hag.admin.url", "http://127.0.0.1:" + server.getPort());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
		HagClientTest.stopZooKeeper();
		System.clearProperty("hag.admin.url");
	}

	@Before
	public void startClient() throws Exception {
		// Reseeds before every test, since the tests add, remove and clear entity rows.
		new HagClientTest().loadData();
		ctx = HagClientTest.start("memRepository");
		hag = ctx.getBean(HagService.class);
	}

	@After
	public void stopClient() {
		ctx.close();
	}

	@Test
	public void theExampleCallsReachARunningClient() throws Exception {
		for (WebResponse<String> answer : HagAdminExample.callAll(hag, 1L, "example-secret").values()) {
			// The failing answer's toString is the assert message, so a non-200 status shows which
			// reply it was.
			assertEquals(answer.toString(), 200, answer.getStatus());
		}
		// The role's expression is read back from the database through RoleDao, not from the
		// client cache.
		assertEquals("report|export", ctx.getBean(RoleDao.class).getByName("viewer").getResExp().getResExpString());
		// viewer is known by its expression; dave got export by the upload
		await(() -> !hag.hasRole("carol", "viewer") && hag.hasRole("dave", "viewer"));
		// Polls up to about ten seconds (100 tries, 100 ms apart) for the delete to take dashboard
		// out of the client's resource map.
		await(() -> !ctx.getBean(HagServiceImpl.class).getResourcesByName().containsKey("dashboard"));
	}

	@Test
	public void entityCallsChangeWhatTheEntitiesHold() throws Exception {
		hag.addEntitiesToResource(1L, "example-secret", Arrays.asList(new Entity(0, "dave"), new Entity(0, "bob")), "audit");
		// both are added to audit's app erp: bob of crm would not hold a resource of erp
		await(() -> hag.hasPermission("dave", 0, "audit") && hag.hasPermission("bob", 0, "audit"));

		hag.delEntitiesOfResource(1L, "example-secret", Arrays.asList(new Entity(0, "alice"), new Entity(0, "zed")), "report");
		// One listed entity holds nothing on report; the call still removes alice, and bob, who is
		// not listed, keeps report.
		await(() -> !hag.hasPermission("alice", 0, "report") && hag.hasPermission("bob", 0, "report"));

		File list = File.createTempFile("entities", ".txt");
		// Mixes CRLF and LF line ends; the await below expects the entries on both lines to land.
		Files.write(list.toPath(), "dave#0\r\nerin#1\n".getBytes());
		// With true here, the await below expects alice, who is absent from the file, to lose
		// export while the listed entities gain it.
		hag.uploadEntitiesToResource(1L, "example-secret", 2L, list, true);
		list.delete();
		await(() -> hag.hasPermission("erin", 1, "export") && hag.hasPermission("dave", 0, "export")
				&& !hag.hasPermission("alice", 0, "export"));

		hag.clearResource(1L, "example-secret", "report");
		await(() -> !hag.hasPermission("bob", 0, "report"));
	}

	@Test
	public void unknownResourcesAndWrongTokensAreRefused() throws Exception {
		WebResponse<String> answer = hag.clearResource(1L, "example-secret", "nothing");
		assertEquals(600, answer.getStatus());
		assertEquals("no resource nothing", answer.getErrorCode().getMessage());
		// Resource id 99 gets the same 600 as the unknown name above.
		assertEquals(600, hag.uploadEntitiesToResource(1L, "example-secret", 99L, new File("pom.xml"), false).getStatus());
		// 700 comes back for a wrong token and also for the right token under another token id;
		// the assert after shows report was not deleted.
		assertEquals(700, hag.delResource(1L, "guess", "report").getStatus());
		assertEquals(700, hag.delResource(2L, "example-secret", "report").getStatus());
		assertNotNull(ctx.getBean(ResourceDao.class).getByName("report"));
	}

	@Test
	public void noServerGivesUpAfterTheRetries() throws Exception {
		int port = server.getPort();
		// With the server stopped, the call does not throw: it answers 400, carrying error code
		// 500 and the retry message.
		server.stop();
		try {
			WebResponse<String> answer = hag.clearResource(1L, "example-secret", "report");
			assertEquals(400, answer.getStatus());
			assertEquals(500, answer.getErrorCode().getCode());
			assertEquals("Operation fail after 3 retries", answer.getErrorCode().getMessage());
		} finally {
			// Restarts on the old port, since hag.admin.url, set once in startServer, still points
			// there and later tests need it.
			settings.setProperty("port", String.valueOf(port));
			server = new HagAdminServer(settings);
			server.start();
		}
	}
}
