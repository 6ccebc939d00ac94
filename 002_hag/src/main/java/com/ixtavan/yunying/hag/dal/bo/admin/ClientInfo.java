/*
 * Serializable bean describing one client: its ip and app, the time and triggerType of its last
 * trigger, the include, roles and resource name sets, a loadAll flag and a storeRepository name.
 * Every field has a plain getter and setter, and a new instance holds null for each object field
 * and false for loadAll.
 */
package com.ixtavan.yunying.hag.dal.bo.admin;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class ClientInfo implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private String	ip;
	private Date	lastTrigger;
	private String	app;
	private Set<String>	include;
	private boolean	loadAll;
	private String	storeRepository;
	private Set<String>	roles;
	private Set<String>	resource;
	private String	triggerType;

	public ClientInfo() {
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Date getLastTrigger() {
		return lastTrigger;
	}

	public void setLastTrigger(Date lastTrigger) {
		this.lastTrigger = lastTrigger;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public Set<String> getInclude() {
		return include;
	}

	/**
	 * The caller's set is stored itself, not copied, so later changes to it show through
	 * getInclude; setRoles and setResource keep their sets the same way.
	 */
	public void setInclude(Set<String> include) {
		this.include = include;
	}

	public boolean isLoadAll() {
		return loadAll;
	}

	public void setLoadAll(boolean loadAll) {
		this.loadAll = loadAll;
	}

	public String getStoreRepository() {
		return storeRepository;
	}

	public void setStoreRepository(String storeRepository) {
		this.storeRepository = storeRepository;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public Set<String> getResource() {
		return resource;
	}

	public void setResource(Set<String> resource) {
		this.resource = resource;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}
}
