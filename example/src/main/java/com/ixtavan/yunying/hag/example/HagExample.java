package com.ixtavan.yunying.hag.example;

import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.service.HagService;

import java.util.concurrent.Callable;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the host's context, prints what the entity given on the command line holds, and calls
 * the guarded methods of ReportService with it. Usage: HagExample [entity] [type] [watch]; with
 * watch the calls repeat every 5 seconds, so that edits of hag-rule.properties show.
 */
public class HagExample {

	public static void main(String[] args) throws Exception {
		String entity = args.length > 0 ? args[0] : "alice";
		int type = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		boolean watch = args.length > 2 && "watch".equals(args[2]);
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("hag-example.xml")) {
			awaitLoaded();
			HagService hagService = ctx.getBean(HagService.class);
			System.out.println("roles of " + entity + "#" + type + ": " + hagService.getRolesOfEntity(type, entity));
			System.out.println("resources of " + entity + "#" + type + ": " + hagService.getResourcesOfEntity(type, entity));
			System.out.println("apps of " + entity + "#" + type + ": " + hagService.getAppsOfEntity(entity, type));
			ReportService reports = ctx.getBean(ReportService.class);
			do {
				call("read", () -> reports.read(entity));
				call("readAsType1", () -> reports.readAsType1(entity));
				call("export", () -> reports.export(entity));
				call("auditOf", () -> reports.auditOf(new Entity(type, entity)));
				call("vipReport", () -> reports.vipReport("vip report", entity));
				if (watch) {
					Thread.sleep(5000);
				}
			} while (watch);
		}
	}

	private static void call(String method, Callable<Object> call) {
		try {
			System.out.println(method + ": " + call.call());
		} catch (Exception e) {
			System.out.println(method + ": " + e.getClass().getSimpleName());
		}
	}

	/**
	 * Waits for the hag client's init thread, which loads the local cache.
	 */
	public static void awaitLoaded() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Hag client init thread.".equals(thread.getName())) {
				thread.join();
			}
		}
	}
}
