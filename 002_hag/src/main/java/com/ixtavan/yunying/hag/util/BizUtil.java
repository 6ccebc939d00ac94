/*
 * Static helpers that build and parse '#'-joined keys, check the external prefix, and cut lists
 * into batches. getEntityKey and getEntityByKey form a pair: name#type splits back into name and
 * type. Entity names must not contain '#', or parsing cuts them at the first one.
 */
package com.ixtavan.yunying.hag.util;

import com.ixtavan.yunying.hag.dal.bo.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BizUtil {
	private static final String				EXTERNAL_ROLE_PREFIX			= "external_";
	private static final String				RESOURCE_KEY_PREFIX				= "fengchao_hag_";
	public static final String				ENTITY_FIELD_SEPERATOR			= "#";
	private static final int MAX_BATCH_SIZE = 10000;

	/**
	 * 判断是否是外部资源
	 * @param resource
	 * @return boolean
	 */
	public static boolean isExternalResource(String resource) {
		return (resource != null) && resource.startsWith(EXTERNAL_ROLE_PREFIX);
	}

	/**
	 * 获取实体key 
	 * @param entity
	 * @return String eg. name#type
	 */
	public static String getEntityKey(Entity entity) {
		return StringUtils.join(new Object[] { entity.getName(), entity.getType() }, ENTITY_FIELD_SEPERATOR);
	}

	/**
	 * 还原实体
	 * @param key eg. name或name#type
	 * @return Entity实体
	 */
	public static Entity getEntityByKey(String key) {
		String entity = key;
		int type = 0;
		// A key without '#' becomes type 0. Only the first two fields are read, so a getGuavaKey
		// value name#type#resource also parses, losing the resource; a non-numeric type throws
		// NumberFormatException.
		if(key.contains(ENTITY_FIELD_SEPERATOR)) {
			entity = key.split(ENTITY_FIELD_SEPERATOR)[0];
			type = Integer.parseInt(key.split(ENTITY_FIELD_SEPERATOR)[1]);
		}
		return new Entity(type, entity);
	}

	/**
	 * 获取缓存key 
	 * @param entity 
	 * @param resource
	 * @return String eg. entity#type#resource
	 */
	public static String getGuavaKey(Entity entity, String resource) {
		return StringUtils.join(new Object[] { entity.getName(), entity.getType(), resource }, ENTITY_FIELD_SEPERATOR);
	}

	/**
	 * 获取实体显示。eg. entity#type#desc
	 * @param entity
	 * @return String
	 */
	public static String getEntityDisplay(Entity entity) {
		return StringUtils.join(new Object[] { entity.getName(), entity.getType(), entity.getDesc() }, ENTITY_FIELD_SEPERATOR);
	}

	/**
	 * 获取缓存key 
	 * @param resourceName
	 * @return String 前缀 + resourceName
	 */
	public static String getResourceKey(String resourceName) {
		return RESOURCE_KEY_PREFIX + resourceName;
	}

	/**
	 * Cuts the list into consecutive chunks of size elements, the last possibly shorter; chunks
	 * are subList views of the input, so changes to the input show through them.
	 */
	public static <T> List<List<T>> splitIds(List<T> list, int size) {
		// Null or empty input gives an empty immutable list.
		if(list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		// A size below 1 means no split: the whole list comes back as one chunk.
		if(size < 1) {
			return Arrays.asList(list);
		}
		// Ceiling of list size over size: 25 items with size 10 gives 24/10+1 = 3 chunks, covering
		// 0-9, 10-19 and 20-24.
		int l = (list.size() - 1) / size + 1;
		List<List<T>> result = new ArrayList<>();
		for(int i = 0; i < l; i++) {
			result.add(list.subList(i * size, Math.min((i + 1) * size, list.size())));
		}
		return result;
	}

	/**
	 * Same splitting with the fixed batch size of 10000.
	 */
	public static <T> List<List<T>> splitIds(List<T> list) {
		return splitIds(list, MAX_BATCH_SIZE);
	}

}
