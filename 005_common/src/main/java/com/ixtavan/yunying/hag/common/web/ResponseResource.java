/*
 * Serializable data holder describing one resource for a web response: its id, name, owning app,
 * description, admin names and a set of boolean permission flags. It adds these fields to those
 * inherited from FavoriteBase and exposes them only through plain getters and setters. Nothing
 * here computes or checks a value, so each flag holds whatever the caller last set.
 */
package com.ixtavan.yunying.hag.common.web;

import java.io.Serializable;

public class ResponseResource  extends FavoriteBase implements Serializable {
	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 8752112042540129079L;
	private long resourceId;
	private String name;
	private String app;
	private String description;
	/**
	 * Exposed as the bean property "empty" through isEmpty and setEmpty.
	 */
	private boolean isEmpty;
	private String realResource;
	private boolean external;

	/**
	 * Neither constructor fills the admin names; they stay null until their setters run.
	 */
	private String resourceAdminName;
	private String appAdminName;
	private String uploadOnlyAdminName;

	/**
	 * Each permission flag is a primitive boolean, so it reads false until its setter runs.
	 */
	private boolean canEdit;
	private boolean canBrowser;
	private boolean canDownload;
	private boolean canDelete;
	private boolean canClear;
	private boolean uploadOnly;
	private boolean canUploadAll;
	

	public ResponseResource(){}
	
	/**
	 * Fills only the five basic fields; realResource and the admin names stay null and every other
	 * flag stays false. The Long argument is unboxed into a long field, so passing null throws
	 * NullPointerException.
	 */
	public ResponseResource(Long resourceId, String name, String app, String description, boolean isEmpty) {
		this.resourceId = resourceId;
		this.name = name;
		this.app = app;
		this.description = description;
		this.isEmpty = isEmpty;
	}
	
	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public String getRealResource() {
		return realResource;
	}

	public void setRealResource(String realResource) {
		this.realResource = realResource;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	public String getResourceAdminName() {
		return resourceAdminName;
	}

	public void setResourceAdminName(String resourceAdminName) {
		this.resourceAdminName = resourceAdminName;
	}

	public String getAppAdminName() {
		return appAdminName;
	}

	public void setAppAdminName(String appAdminName) {
		this.appAdminName = appAdminName;
	}

	public String getUploadOnlyAdminName() {
		return uploadOnlyAdminName;
	}

	public void setUploadOnlyAdminName(String uploadOnlyAdminName) {
		this.uploadOnlyAdminName = uploadOnlyAdminName;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanBrowser() {
		return canBrowser;
	}

	public void setCanBrowser(boolean canBrowser) {
		this.canBrowser = canBrowser;
	}

	public boolean isCanDownload() {
		return canDownload;
	}

	public void setCanDownload(boolean canDownload) {
		this.canDownload = canDownload;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanClear() {
		return canClear;
	}

	public void setCanClear(boolean canClear) {
		this.canClear = canClear;
	}

	public boolean isUploadOnly() {
		return uploadOnly;
	}

	public void setUploadOnly(boolean uploadOnly) {
		this.uploadOnly = uploadOnly;
	}

	public boolean isCanUploadAll() {
		return canUploadAll;
	}

	public void setCanUploadAll(boolean canUploadAll) {
		this.canUploadAll = canUploadAll;
	}
}
