/*
 * Stand-in for the hag admin REST server, which is the maker's own server and cannot be had here.
 * It serves the seven POST endpoints that the client's hag.rest.* settings name, checks the posted
 * fields and their sign against the hag_token row of tokenId, makes each change in yunying
 * through the 006_dao DAOs, announces it under hag.zk.path, and answers WebResponse JSON.
 */
package com.ixtavan.yunying.hag.adminserver;

import com.ixtavan.commons.lang.utils.PropertiesReader;
import com.ixtavan.yunying.hag.common.WebConf;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.EntityResourceMap;
import com.ixtavan.yunying.hag.dal.bo.ResExp;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.dal.dao.EntityDao;
import com.ixtavan.yunying.hag.dal.dao.EntityResourceMapDao;
import com.ixtavan.yunying.hag.dal.dao.ResourceDao;
import com.ixtavan.yunying.hag.dal.dao.RoleDao;
import com.ixtavan.yunying.hag.dal.dao.TokenDao;
import com.ixtavan.yunying.hag.util.BizUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZKPaths;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Each request to a registered path is parsed from a urlencoded or multipart body into a field map
 * and checked for that path's required fields. It is then verified by comparing sign with the MD5
 * hex of every other field's key and value, concatenated in key order (file parts by their file
 * name), followed by the name of the token row; an exception while parsing or handling becomes a
 * JSON error body. Accepted requests go to change, which edits roles, resources or entity mappings
 * through the DAOs of hag-dao.xml and then writes an app, kind and type properties node under the
 * configured ZooKeeper path. Construction loads the DAOs, starts the ZooKeeper client and binds
 * the HTTP server, but requests are served only after start; stop closes the server, the client
 * and the DAO context in that order.
 */
public class HagAdminServer {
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

	private final GenericXmlApplicationContext daos = new GenericXmlApplicationContext();
	private final CuratorFramework zookeeper;
	/** hag.zk.path, under which each change is announced */
	private final String path;
	private final HttpServer server;

	/**
	 * @param settings port, jdbc.* (for classpath:hag-dao.xml), hag.zookeeper.servers and hag.zk.path
	 */
	public HagAdminServer(Properties settings) throws IOException {
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(settings);
		daos.addBeanFactoryPostProcessor(placeholders);
		daos.load("classpath:hag-dao.xml");
		daos.refresh();
		zookeeper = CuratorFrameworkFactory.newClient(settings.getProperty("hag.zookeeper.servers"),
				new ExponentialBackoffRetry(1000, 3));
		zookeeper.start();
		path = settings.getProperty("hag.zk.path");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
		for (String path : FIELDS.keySet()) {
			server.createContext(path, this::handle);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		zookeeper.close();
		daos.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String json;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, Object> fields = readFields(exchange);
			json = answer(path, fields);
		} catch (Exception e) {
			json = error(WebConf.WEB_STATUS_PARAM_ERROR, "unreadable request: " + e.getMessage());
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(String path, Map<String, Object> fields) throws Exception {
		for (String field : FIELDS.get(path)) {
			if (!fields.containsKey(field)) {
				return error(WebConf.WEB_STATUS_PARAM_ERROR, "missing field " + field);
			}
		}
		String token = tokenOf((String) fields.get("tokenId"));
		TreeMap<String, Object> signed = new TreeMap<>(fields);
		Object sign = signed.remove("sign");
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> field : signed.entrySet()) {
			if (field.getValue() instanceof FileItem) {
				field.setValue(((FileItem) field.getValue()).getName());
			}
			s.append(field.getKey()).append(field.getValue());
		}
		if (token == null || sign == null || !DigestUtils.md5Hex(s.append(token).toString()).equals(sign)) {
			return error(WebConf.WEB_STATUS_AUTH_ERROR, "wrong sign");
		}
		System.out.println("accepted " + path + " " + signed);
		return change(path, fields);
	}

	/**
	 * The name of the live hag_token row of the token id, or null.
	 */
	private String tokenOf(String tokenId) throws Exception {
		try {
			return daos.getBean(TokenDao.class).getById(Long.valueOf(tokenId)).getName();
		} catch (NumberFormatException | EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Makes the change that the endpoint stands for and announces it.
	 */
	private String change(String path, Map<String, Object> fields) throws Exception {
		if ("/hag/role/add".equals(path)) {
			Role role = new Role();
			role.setName((String) fields.get("name"));
			role.setApp((String) fields.get("app"));
			role.setDescription((String) fields.get("desc"));
			role.setResExp(new ResExp((String) fields.get("resourceExp")));
			daos.getBean(RoleDao.class).add(role);
			return announce("role", role.getName(), role.getApp(), "add");
		}
		ResourceDao resourceDao = daos.getBean(ResourceDao.class);
		if ("/hag/resource/add".equals(path)) {
			Resource resource = new Resource((String) fields.get("name"));
			resource.setApp((String) fields.get("app"));
			resource.setDescription((String) fields.get("desc"));
			resourceDao.add(resource);
			return announce("resource", resource.getName(), resource.getApp(), "add");
		}
		Resource resource;
		try {
			resource = fields.containsKey("resource") ? resourceDao.getByName((String) fields.get("resource"))
					: resourceDao.getById(Long.valueOf((String) fields.get("resourceId")));
		} catch (EmptyResultDataAccessException e) {
			resource = null;
		}
		if (resource == null) {
			return error(WebConf.WEB_STATUS_PARAM_ERROR, "no resource " + fields.getOrDefault("resource", fields.get("resourceId")));
		}
		EntityResourceMapDao mapDao = daos.getBean(EntityResourceMapDao.class);
		Set<Long> ids = Collections.singleton(resource.getId());
		switch (path) {
		case "/hag/resource/del":
			resourceDao.delByIds(ids);
			mapDao.delEntityResourceMapsByResourceIds(ids);
			return announce("resource", resource.getName(), resource.getApp(), "del");
		case "/hag/resource/clear":
			mapDao.delEntityResourceMapsByResourceIds(ids);
			break;
		case "/hag/entity/del":
			mapDao.batchDelete(maps(resource, ((String) fields.get("entitys")).split(","), false));
			break;
		case "/hag/entity/upload":
			if (Boolean.parseBoolean((String) fields.get("replace"))) {
				mapDao.delEntityResourceMapsByResourceIds(ids);
			}
			mapDao.batchAdd(maps(resource, ((FileItem) fields.get("listFile")).getString("UTF-8").split("\\R"), true));
			break;
		default:
			mapDao.batchAdd(maps(resource, ((String) fields.get("entitys")).split(","), true));
		}
		return announce("resource", resource.getName(), resource.getApp(), "edit");
	}

	/**
	 * The mappings of the resource to the entities of the keys (name#type); entities of the
	 * resource's app that are not there yet are added when add is set, else left out.
	 */
	private List<EntityResourceMap> maps(Resource resource, String[] keys, boolean add) throws Exception {
		EntityDao entityDao = daos.getBean(EntityDao.class);
		Map<String, Entity> stored = new HashMap<>();
		for (Entity entity : entityDao.getByApp(resource.getApp())) {
			stored.put(BizUtil.getEntityKey(entity), entity);
		}
		List<EntityResourceMap> maps = new ArrayList<>();
		for (String key : keys) {
			Entity entity = BizUtil.getEntityByKey(key);
			String entityKey = BizUtil.getEntityKey(entity);
			if (stored.containsKey(entityKey)) {
				entity = stored.get(entityKey);
			} else if (add) {
				entity.setApp(resource.getApp());
				entityDao.add(entity);
			} else {
				continue;
			}
			EntityResourceMap map = new EntityResourceMap();
			map.setEntityId(entity.getId());
			map.setResourceId(resource.getId());
			maps.add(map);
		}
		return maps;
	}

	/**
	 * Writes the change as properties text (app, role or resource, type) to the child node of
	 * hag.zk.path named after the role or resource, so that clients see it added or updated.
	 */
	private String announce(String kind, String name, String app, String type) throws Exception {
		String node = ZKPaths.makePath(path, name);
		byte[] data = ("app=" + app + "\n" + kind + "=" + name + "\ntype=" + type).getBytes(StandardCharsets.UTF_8);
		if (zookeeper.checkExists().forPath(node) == null) {
			zookeeper.create().creatingParentsIfNeeded().forPath(node, data);
		} else {
			zookeeper.setData().forPath(node, data);
		}
		return "{\"status\":" + WebConf.WEB_STATUS_OK + "}";
	}

	private static String error(int status, String message) {
		return "{\"status\":" + status + ",\"errorCode\":{\"code\":" + status + ",\"message\":\""
				+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
	}

	/**
	 * The form fields of a urlencoded or multipart body; a file part stands as its FileItem.
	 */
	private static Map<String, Object> readFields(final HttpExchange exchange) throws Exception {
		final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, Object> fields = new HashMap<>();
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
				fields.put(item.getFieldName(), item.isFormField() ? item.getString("UTF-8") : item);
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
	 * The settings of hag-admin-server.properties.
	 */
	public static Properties settings() throws IOException {
		return PropertiesReader.getProperties("hag-admin-server.properties");
	}

	/**
	 * Serves with the settings of hag-admin-server.properties.
	 */
	public static void main(String[] args) throws Exception {
		HagAdminServer server = new HagAdminServer(settings());
		server.start();
		System.out.println("hag admin server stand-in on 127.0.0.1:" + server.getPort());
	}
}
