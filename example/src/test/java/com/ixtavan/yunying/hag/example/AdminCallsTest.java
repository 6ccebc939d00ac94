package com.ixtavan.yunying.hag.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixtavan.yunying.hag.adminserver.HagAdminServer;
import com.ixtavan.yunying.hag.common.web.WebResponse;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.service.HagService;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The admin calls of the example's HagServiceImpl against the admin server stand-in.
 */
public class AdminCallsTest {
	static HagAdminServer server;
	static ClassPathXmlApplicationContext ctx;
	static HagService hag;

	@BeforeClass
	public static void start() throws Exception {
		server = new HagAdminServer(0, Collections.singletonMap("7", "secret"));
		server.start();
		System.setProperty("hag.admin.url", "http://127.0.0.1:" + server.getPort());
		HagClientTest.startZooKeeper();
		ctx = HagClientTest.start("memRepository");
		hag = ctx.getBean(HagService.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
		server.stop();
		HagClientTest.stopZooKeeper();
		System.clearProperty("hag.admin.url");
	}

	@Test
	public void signedCallsAreAcceptedAndAWrongTokenRefused() throws Exception {
		Map<String, WebResponse<String>> answers = HagAdminExample.callAll(hag, 7L, "secret");
		assertEquals(7, answers.size());
		for (WebResponse<String> answer : answers.values()) {
			assertEquals(answer.toString(), 200, answer.getStatus());
		}
		WebResponse<String> refused = hag.delResource(7L, "guess", "dashboard");
		assertEquals(700, refused.getStatus());
		assertEquals("wrong sign", refused.getErrorCode().getMessage());
		try {
			hag.addRole(7L, "secret", new Role());
			fail("no check");
		} catch (NullPointerException e) {
			assertEquals("Role Name can't be null", e.getMessage());
		}
	}

	@Test
	public void noServerGivesUpAfterTheRetries() throws Exception {
		int port = server.getPort();
		server.stop();
		try {
			WebResponse<String> answer = hag.clearResource(7L, "secret", "dashboard");
			assertEquals(400, answer.getStatus());
			assertEquals(500, answer.getErrorCode().getCode());
			assertEquals("Operation fail after 3 retries", answer.getErrorCode().getMessage());
		} finally {
			server = new HagAdminServer(port, Collections.singletonMap("7", "secret"));
			server.start();
		}
	}
}
