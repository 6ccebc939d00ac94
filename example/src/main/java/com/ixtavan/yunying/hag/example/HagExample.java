package com.ixtavan.yunying.hag.example;

import com.ixtavan.yunying.hag.service.HagService;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the host's context and prints what the entity given on the command line holds.
 * Usage: HagExample [entity] [type]
 */
public class HagExample {

	public static void main(String[] args) throws Exception {
		String entity = args.length > 0 ? args[0] : "alice";
		int type = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("hag-example.xml")) {
			awaitLoaded();
			HagService hagService = ctx.getBean(HagService.class);
			System.out.println("roles of " + entity + "#" + type + ": " + hagService.getRolesOfEntity(type, entity));
			System.out.println("resources of " + entity + "#" + type + ": " + hagService.getResourcesOfEntity(type, entity));
			System.out.println("apps of " + entity + "#" + type + ": " + hagService.getAppsOfEntity(entity, type));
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
