/*
 * Runs each admin call of HagService once against the admin server named by the wiring and prints
 * every answer in call order. main builds the context from hag-example.xml, waits on
 * HagExample.awaitLoaded, then hands the HagService bean to callAll, which AdminCallsTest also
 * calls and checks directly. callAll builds one role, one resource, two entities and a temporary
 * upload file, adds the resource before putting entities on it, and clears and deletes it last.
 */
package com.ixtavan.yunying.hag.example;

import com.ixtavan.yunying.hag.common.web.WebResponse;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.ResExp;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.service.HagService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Makes the seven admin calls of HagService against the hag admin server and prints the answers.
 * Usage: HagAdminExample [tokenId] [token]
 */
public class HagAdminExample {

	public static void main(String[] args) throws Exception {
		// Both arguments are optional; with none, token id 1 and the default token are used, and a
		// first argument that is not a number makes Long.valueOf throw NumberFormatException.
		Long tokenId = Long.valueOf(args.length > 0 ? args[0] : "1");
		String token = args.length > 1 ? args[1] : "example-secret";
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("hag-example.xml")) {
			// Called before any lookup, so the calls do not start while the client's init thread
			// is still filling its cache.
			HagExample.awaitLoaded();
			for (Map.Entry<String, WebResponse<String>> answer : callAll(ctx.getBean(HagService.class), tokenId, token).entrySet()) {
				System.out.println(answer.getKey() + ": " + answer.getValue());
			}
		}
		// Ends the JVM even if threads started by the wiring are still running once the context
		// has closed.
		System.exit(0);
	}

	/**
	 * The answer of each admin call, in the order they are made.
	 */
	static Map<String, WebResponse<String>> callAll(HagService hag, Long tokenId, String token) throws IOException {
		Role role = new Role();
		role.setName("viewer");
		role.setApp("crm");
		role.setDescription("views reports");
		role.setResExp(new ResExp("report|export"));
		Resource resource = new Resource("dashboard");
		resource.setApp("crm");
		resource.setDescription("the dashboard");
		List<Entity> entities = Arrays.asList(new Entity(0, "dave"), new Entity(1, "erin"));
		File list = File.createTempFile("entities", ".txt");
		// Each line is name#type, the same shape as the entity keys the client reports, and these
		// two lines match the two entities above.
		Files.write(list.toPath(), "dave#0\nerin#1\n".getBytes());

		// LinkedHashMap keeps insertion order, so main prints the answers in the order the calls
		// ran.
		Map<String, WebResponse<String>> answers = new LinkedHashMap<>();
		answers.put("addRole", hag.addRole(tokenId, token, role));
		answers.put("addResource", hag.addResource(tokenId, token, resource));
		answers.put("addEntitiesToResource", hag.addEntitiesToResource(tokenId, token, entities, "dashboard"));
		answers.put("delEntitiesOfResource", hag.delEntitiesOfResource(tokenId, token, entities, "dashboard"));
		// to export, id 2 in example-data.sql
		answers.put("uploadEntitiesToResource", hag.uploadEntitiesToResource(tokenId, token, 2L, list, false));
		// Clearing and deleting run after the entity calls, since those calls name dashboard;
		// AdminCallsTest then waits for dashboard to leave the client's resource map.
		answers.put("clearResource", hag.clearResource(tokenId, token, "dashboard"));
		answers.put("delResource", hag.delResource(tokenId, token, "dashboard"));
		list.delete();
		return answers;
	}
}
