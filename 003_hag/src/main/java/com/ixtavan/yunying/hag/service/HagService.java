package com.ixtavan.yunying.hag.service;

import com.ixtavan.yunying.hag.common.web.WebResponse;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface HagService {
	/**
	 * 判断对象是否拥有给定的角色，可进行角色的二次判断
	 * 
	 * @param entity
	 * @param role
	 * @param params
	 * @return true 拥有，false 不拥有
	 */
	public boolean hasRole(Object entity, String role, Object... params);

	/**
	 * 判断对象是否拥有给定的角色，可进行角色的二次判断，主要用于处理多种类型的对象，entityType进行区分
	 * 
	 * @param entity
	 * @param entityType
	 *            实体的判断类型，在需要对同类型对象有不同判断逻辑的时候使用
	 * @param role
	 * @param params
	 * @return true 拥有，false 不拥有
	 */
	public boolean hasRole(Object entity, int entityType, String role, Object... params);

	/**
	 * 获取拥有的角色
	 * 
	 * @param entityType
	 *            实体类型
	 * @param entity
	 *            实体
	 * @param params
	 * @return List<String> : 角色名集合
	 */
	public List<String> getRolesOfEntity(int entityType, Object entity, Object... params);

	/**
	 * 获取实体拥有的所有资源
	 * 
	 * @param entityType
	 *            实体类型
	 * @param entity
	 *            实体
	 * @param params
	 * @return List<String> : 资源名集合
	 */
	public List<String> getResourcesOfEntity(int entityType, Object entity, Object... params);

	/**
	 * 判断实体是否拥有指定的资源
	 * 
	 * @param entity
	 *            实体
	 * @param entityType
	 *            实体类型
	 * @param resource
	 *            资源名
	 * @param params
	 */
	public boolean hasPermission(Object entity, int entityType, String resource, Object... params);

	/**
	 * 获取角色对应的资源
	 * 
	 * @param role
	 */
	public List<String> getResourcesOfRole(String role);

	/**
	 * 获取以role为前缀的角色名
	 */
	public List<String> getRolesWithPrefix(String role);

	/**
	 * 获取实体拥有的app权限
	 * 
	 * @param entity
	 * @param entityType
	 */
	public Set<String> getAppsOfEntity(Object entity, int entityType);

	/**
	 * 获取资源下的所有实体
	 * 
	 * @param resource
	 *            资源名
	 * @return String : 资源下的实体经过util转化的唯一key
	 */
	public Collection<String> getEntityKeyOfResource(String resource);

	public WebResponse<String> addEntitiesToResource(Long tokenId, String token,Collection<Entity> entities, String resource);

	public WebResponse<String> delEntitiesOfResource(Long tokenId, String token, Collection<Entity> entities, String resource);

	public WebResponse<String> addRole(Long tokenId, String token, Role role);

	public WebResponse<String> addResource(Long tokenId, String token, Resource resource);

	public WebResponse<String> delResource(Long tokenId, String token, String resource);
	
	public WebResponse<String> clearResource(Long tokenId, String token, String resoource);

	public WebResponse<String> uploadEntitiesToResource(Long tokenId, String token, Long resourceId, File file, Boolean replace);
}
