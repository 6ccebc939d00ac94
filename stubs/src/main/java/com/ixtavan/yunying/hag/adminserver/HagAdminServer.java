/*
 * Stand-in for the hag admin REST server, which is the maker's own server and cannot be had here.
 * It serves the seven POST endpoints that the client's hag.rest.* settings name, checks the posted
 * fields and their sign, and answers WebResponse JSON. It stores nothing.
 */
package com.ixtavan.yunying.hag.adminserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;

public class HagAdminServer {
	/** WebConf's statuses. */
	static final int OK = 200, PARAM_ERROR = 600, AUTH_ERROR = 700;

	/** The fields each endpoint needs, besides sign. */
	static final Map<String, String[]> FIELDS = new HashMap<>();
	static {
		FIELDS.put("/hag/role/add", new String[] { "tokenId", "name", "app", "desc", "resourceExp" });
		FIELDS.put("/hag/resource/add", new String[] { "tokenId", "name", "app", "desc" });
		FIELDS.put("/hag/resource/del", new String[] { "tokenId", "resource" });
		FIELDS.put("/hag/resource/clear", new String[] { "tokenId", "resource" });
		FIELDS.put("/hag/entity/add", new String[] { "tokenId", "resource", "entitys" });
		FIELDS.put("/hag/entity/del", new String[] { "tokenId", "resource", "entitys" });
		FIELDS.put("/hag/entity/upload", new String[] { "tokenId", "resourceId", "listFile", "replace" });
	}

	private final Map<String, String> tokens;
	private final HttpServer server;

	/**
	 * @param tokens the token of each token id
	 */
	public HagAdminServer(int port, Map<String, String> tokens) throws IOException {
		this.tokens = tokens;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String path : FIELDS.keySet()) {
			server.createContext(path, this::handle);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String json;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> fields = readFields(exchange);
			json = answer(path, fields);
		} catch (Exception e) {
			json = error(PARAM_ERROR, "unreadable request: " + e.getMessage());
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(String path, Map<String, String> fields) {
		for (String field : FIELDS.get(path)) {
			if (!fields.containsKey(field)) {
				return error(PARAM_ERROR, "missing field " + field);
			}
		}
		String token = tokens.get(fields.get("tokenId"));
		TreeMap<String, String> signed = new TreeMap<>(fields);
		String sign = signed.remove("sign");
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> field : signed.entrySet()) {
			s.append(field.getKey()).append(field.getValue());
		}
		if (token == null || sign == null || !DigestUtils.md5Hex(s.append(token).toString()).equals(sign)) {
			return error(AUTH_ERROR, "wrong sign");
		}
		System.out.println("accepted " + path + " " + signed);
		return "{\"status\":" + OK + "}";
	}

	private static String error(int status, String message) {
		return "{\"status\":" + status + ",\"errorCode\":{\"code\":" + status + ",\"message\":\""
				+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}

	/**
	 * The form fields of a urlencoded or multipart body; a file part stands as its file name.
	 */
	private static Map<String, String> readFields(final HttpExchange exchange) throws Exception {
		final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> fields = new HashMap<>();
		if (contentType != null && contentType.startsWith("multipart/")) {
			final byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			RequestContext request = new RequestContext() {
				public String getCharacterEncoding() {
					return "UTF-8";
				}

				public String getContentType() {
					return contentType;
				}

				public int getContentLength() {
					return body.length;
				}

				public InputStream getInputStream() {
					return new java.io.ByteArrayInputStream(body);
				}
			};
			for (List<FileItem> items : new FileUpload(new DiskFileItemFactory()).parseParameterMap(request).values()) {
				FileItem item = items.get(0);
				fields.put(item.getFieldName(), item.isFormField() ? item.getString("UTF-8") : item.getName());
			}
		} else {
			String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
		}
		return fields;
	}

	/**
	 * Serves on the port and with the tokens of hag-admin-server.properties (port, token.ID=TOKEN).
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = HagAdminServer.class.getResourceAsStream("/hag-admin-server.properties")) {
			settings.load(in);
		}
		Map<String, String> tokens = new HashMap<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("token.")) {
				tokens.put(key.substring("token.".length()), settings.getProperty(key));
			}
		}
		HagAdminServer server = new HagAdminServer(Integer.parseInt(settings.getProperty("port")), tokens);
		server.start();
		System.out.println("hag admin server stand-in on 127.0.0.1:" + server.getPort());
	}
}
