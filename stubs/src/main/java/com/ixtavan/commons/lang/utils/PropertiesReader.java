/*
 * Stand-in for the maker's commons library (com.ixtavan.commons), which is not served anywhere:
 * only the members that this project calls.
 */
package com.ixtavan.commons.lang.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {

	/**
	 * Reads the named properties file from the classpath.
	 */
	public static Properties getProperties(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new FileNotFoundException(name + " is not on the classpath");
			}
			properties.load(in);
		}
		return properties;
	}
}
