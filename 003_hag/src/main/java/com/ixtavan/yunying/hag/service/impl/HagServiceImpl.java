/*
 * Answers role and permission questions from the role and resource maps inherited from
 * `HagRepositoryLocalCache`. Entity membership comes from the store repository, and external
 * resources are answered by adaptors from `ExternalPermissionFactory`. A role holds when its
 * resource expression evaluates to true; a resource holds when it is external and its adaptor
 * grants it, when it is not registered locally, or when the store lists the entity. The write
 * operations leave local state unchanged. Each builds a sorted parameter map, signs it with the
 * caller's token and posts it as a form to a configured REST URL, retrying on exceptions.
 */
package com.ixtavan.yunying.hag.service.impl;

import com.ixtavan.yunying.hag.common.BizConf;
import com.ixtavan.yunying.hag.common.WebConf;
import com.ixtavan.yunying.hag.common.web.ErrorCode;
import com.ixtavan.yunying.hag.common.web.WebResponse;
import com.ixtavan.yunying.hag.dal.bo.Entity;
import com.ixtavan.yunying.hag.dal.bo.Resource;
import com.ixtavan.yunying.hag.dal.bo.Role;
import com.ixtavan.yunying.hag.factory.ExternalPermissionFactory;
import com.ixtavan.yunying.hag.repository.HagRepositoryLocalCache;
import com.ixtavan.yunying.hag.service.HagService;
import com.ixtavan.yunying.hag.util.BizUtil;
import com.ixtavan.yunying.hag.util.ResExpExecutor;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HagServiceImpl extends HagRepositoryLocalCache implements HagService {
	@Autowired
	private ExternalPermissionFactory externalPermissionFactory;

	@Value("${hag.rest.add_role}")
	private String addRoleUrl;
	
    @Value("${hag.rest.add_resource}")
    private String addResourceUrl;
    
    @Value("${hag.rest.del_resource}")
    private String delResourceUrl;
    
    @Value("${hag.rest.clear_resource}")
    private String clearResourceUrl;
    
    @Value("${hag.rest.add_entity_resource}")
    private String addEntityResourceUrl;
    
    @Value("${hag.rest.del_entity_resource}")
    private String delEntityResourceUrl;
    
    @Value("${hag.rest.upload}")
    private String uploadUrl;
    
    /**
     * The initializer keeps the limit at 3 when the object is built outside Spring.
     */
    @Value("${hag.max_retry:3}")
    private int maxRetry = 3;
	
	public ExternalPermissionFactory getExternalPermissionFactory() {
		return externalPermissionFactory;
	}

	public void setExternalPermissionFactory(ExternalPermissionFactory externalPermissionFactory) {
		this.externalPermissionFactory = externalPermissionFactory;
	}

	@Override
	public boolean hasRole(Object entity, String role, Object... params) {
		return hasRole(entity, BizConf.DEFAULT_ENTITY_TYPE, role, params);
	}

	@Override
	public boolean hasRole(Object entity, int type, String role, Object... params) {
		// A role name missing from the local map counts as held, so unknown roles never deny.
		if (!rolesByName.containsKey(role))
			return true;
		// The expression is evaluated against this service, together with the entity type and
		// extra params.
		return ResExpExecutor.execute(rolesByName.get(role).getResExp(), entity, type, this, params);
	}

	@Override
	public List<String> getRolesOfEntity(int entityType, Object entity, Object... params) {
		List<String> roles = new ArrayList<String>();
		// Checks every known role one by one, so the cost grows with the number of roles.
		for (String role : rolesByName.keySet()) {
			if (hasRole(entity, entityType, role, params)) {
				roles.add(role);
			}
		}
		return roles;
	}

	@Override
	public List<String> getResourcesOfEntity(int entityType, Object entity, Object... params) {
		List<String> resources = new ArrayList<String>();
		for (String resource : resourcesByName.keySet()) {
			// External names are skipped here and only taken from the factory below, so no
			// resource is listed twice through this path.
			if (!BizUtil.isExternalResource(resource) && hasPermission(entity, entityType, resource, params)) {
				resources.add(resource);
			}
		}
		// Without a factory, only locally registered resources are reported.
		if (getExternalPermissionFactory() != null) {
			for (String resource : this.getExternalPermissionFactory().getExternalResources()) {
				if (hasPermission(entity, entityType, resource, params)) {
					resources.add(resource);
				}
			}
		}
		return resources;
	}

	@Override
	public boolean hasPermission(Object entity, int entityType, String resource, Object... params) {
		if (BizUtil.isExternalResource(resource)) {
			// External resources bypass the local map and the store entirely; their adaptor
			// decides alone.
			return this.getExternalPermissionFactory().getAdaptor(resource).hasResource(entity, params);
		}
		// An unregistered resource is granted without a store lookup; a registered one needs the
		// entity key built from the type and object.
		return !getResourcesByName().containsKey(resource)
		        || getStoreRepository().doesEntityHasResource(new Entity(entityType, entity), resource);
	}

	public void setLoadAll(boolean loadAll) {
		this.loadAll = loadAll;
	}

	public void setIncludes(String[] includes) {
		this.includes = includes;
	}

	@Override
	public List<String> getResourcesOfRole(String role) {
		// Returns null, not an empty list, for an unknown role or a blank expression.
		if (rolesByName.get(role) == null || rolesByName.get(role).getResExp() == null ||StringUtils.isBlank(rolesByName.get(role).getResExp().getResExpString())) {
			return null;
		}
		// Operators become separators and grouping marks are dropped. Example: "(a|b)&!c|a"
		// becomes "a,b,c,a", and after trimming and de-duplication the result is [a, b, c].
		String[] resources = StringUtils.split(rolesByName.get(role).getResExp().getResExpString().replaceAll("\\|", ",").replaceAll("\\&", ",")
				.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("\\!", ""), ",");
		List<String> res = new ArrayList<String>();
		for (String resource : resources){
			// Keeps the first-seen order while skipping repeats.
			if (!res.contains(resource.trim()))
				res.add(resource.trim());
		}
		return res;
	}

	@Override
	public List<String> getRolesWithPrefix(String prefix) {
		// A blank prefix returns every role.
		if (StringUtils.isBlank(prefix))
			return new ArrayList<String>(rolesByName.keySet());
		List<String> roles = new ArrayList<String>();
		for (String role : rolesByName.keySet()) {
			if (role.startsWith(prefix))
				roles.add(role);
		}
		return roles;
	}

	@Override
	public Set<String> getAppsOfEntity(Object entity, int entityType) {
		Set<String> apps = new HashSet<String>();
		for (Resource resource : resourcesByName.values()) {
			// Called with no extra params; each role's app is added once because the result is a
			// set.
			if (hasPermission(entity, entityType, resource.getName())) {
				apps.add(resource.getApp());
			}
		}
		return apps;
	}

	@Override
    public Collection<String> getEntityKeyOfResource(String resource) {
		return getStoreRepository().getResourceEntities(resource);
    }
	
	/**
	 * Builds the MD5 hex of all key+value pairs in ascending key order, followed by the token.
	 * Example: {resource=r, tokenId=7} with token "t" hashes "resourcertokenId7t". A null value is
	 * appended as "null".
	 */
	private String generateSign(Long tokenId,String token, TreeMap<String,Object> params) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		StringBuilder s = new StringBuilder();
		for (String key : params.keySet()) {
			// a file is sent as a part named by its file name, which the server signs
			s.append(key).append(params.get(key) instanceof File ? ((File) params.get(key)).getName() : params.get(key));
		}
		s.append(token);
		return DigestUtils.md5Hex(s.toString());
	}

	@Override
	public WebResponse<String> addEntitiesToResource(Long tokenId, String token, Collection<Entity> entities,
	        String resource) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(entities,"Entities can't be null");
		Objects.requireNonNull(resource,"Resource can't be null");
		return postRequest(addEntityResourceUrl,tokenId, token, prepareEditResourceParams(tokenId, token, entities, resource));
	}
	
	private WebResponse<String> postRequest(String url, Long tokenId, String token, TreeMap<String, Object> params) {
		// The sign is computed from the original map before it is added, so "sign" itself is never
		// part of the signed text.
		Map<String, Object> paramMap = new HashMap<String, Object>(params);
		paramMap.put("sign", this.generateSign(tokenId, token, params));
		// Tries up to `maxRetry` times with no pause between tries; with `maxRetry` 0 the failure
		// response is returned at once.
		for (int i = 0; i < maxRetry; i++) {
			try {
				HttpResponse<WebResponse> response = Unirest.post(url)
						.header("accept", "application/json")
						.fields(paramMap)
						.asObject(WebResponse.class);
				// The first response that parses is returned as it is, whatever its status.
				return response.getBody();
			} catch (Exception e) {
				logger.warn("Error while try to add entity resource, will retry", e);
			}
		}
		// After every attempt has thrown, a failure response is built locally with the
		// system-error code.
		WebResponse<String> response = new WebResponse<String>();
		response.setStatus(WebConf.WEB_STATUS_FAILED);
		response.setErrorCode(new ErrorCode(WebConf.WEB_STATUS_SYSTEM_ERROR, "Operation fail after " + maxRetry + " retries"));
		return response;
	}
	
	private TreeMap<String, Object> prepareEditResourceParams(Long tokenId, String token, Collection<Entity> entities, String resource) {
		StringBuilder entitys = new StringBuilder();
		for (Entity entity : entities) {
			// Joins the display forms with commas and then drops the trailing comma; an empty
			// collection gives "".
			entitys.append(BizUtil.getEntityDisplay(entity)).append(",");
		}
		if (entitys.length() > 0) {
			entitys.deleteCharAt(entitys.length() - 1);
		}
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tokenId", tokenId);
		params.put("resource", resource);
		params.put("entitys", entitys.toString());
		return params;
	}

	@Override
	public WebResponse<String> delEntitiesOfResource(Long tokenId, String token, Collection<Entity> entities,
	        String resource) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(entities,"Entities can't be null");
		Objects.requireNonNull(resource,"Resource can't be null");
		return postRequest(delEntityResourceUrl, tokenId,token, prepareEditResourceParams(tokenId, token, entities, resource));
	}

	@Override
	public WebResponse<String> addRole(Long tokenId, String token, Role role) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(role,"Role can't be null");
		// All fields are checked before any request, so a missing one throws
		// `NullPointerException` without contacting the server.
		Objects.requireNonNull(role.getName(),"Role Name can't be null");
		Objects.requireNonNull(role.getApp(),"Role app can't be null");
		Objects.requireNonNull(role.getDescription(),"Role description can't be null");
		Objects.requireNonNull(role.getResExp(),"Role resource expression can't be null");
		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tokenId", tokenId);
		params.put("name", role.getName());
		params.put("app", role.getApp());
		params.put("desc", role.getDescription());
		// The expression is sent in its string form, the same form `getResourcesOfRole` parses.
		params.put("resourceExp", role.getResExp().getResExpString());
		return postRequest(addRoleUrl, tokenId, token, params);
	}

	@Override
	public WebResponse<String> addResource(Long tokenId, String token, Resource resource) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(resource,"Resource can't be null");
		Objects.requireNonNull(resource.getName(),"Resource Name can't be null");
		Objects.requireNonNull(resource.getApp(), "Resource app can't be null");
		Objects.requireNonNull(resource.getDescription(), "Resource description can't be null");
		
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("tokenId", tokenId);
        params.put("name", resource.getName());
        params.put("app", resource.getApp());
        params.put("desc", resource.getDescription());
        return  postRequest(addResourceUrl, tokenId, token, params);
	}

	@Override
	public WebResponse<String> delResource(Long tokenId, String token, String resource) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(resource,"Resource can't be null");
		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tokenId", tokenId);
		// Delete and clear send the same two parameters; only the target URL differs.
		params.put("resource", resource);
        return  postRequest(delResourceUrl, tokenId, token, params);
	}
	
	@Override
    public WebResponse<String> clearResource(Long tokenId, String token, String resource) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(resource,"Resource can't be null");
		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tokenId", tokenId);
		params.put("resource", resource);
        return postRequest(clearResourceUrl,tokenId, token, params); 
    }
	
	@Override
	public WebResponse<String> uploadEntitiesToResource(Long tokenId, String token, Long resourceId, File file, Boolean replace) {
		Objects.requireNonNull(tokenId,"Token ID can't be null"); 
		Objects.requireNonNull(token,"Token can't be null");
		Objects.requireNonNull(resourceId,"ResourceId can't be null");
		Objects.requireNonNull(file,"File can't be null");
		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("tokenId", tokenId);
		params.put("resourceId", resourceId);
		// The file goes into the signed map, so `generateSign` signs its name rather than its
		// contents.
		params.put("listFile", file);
		// `replace` is not null-checked; a null value is signed as "null".
		params.put("replace", replace);
        return postRequest(uploadUrl,tokenId, token, params);
	}
}
