/*
 * Plain bean for one row of resource history: an entity, a resource, the latest time and a delete
 * marker for each of the two, read and written only through getters and setters.
 */
package com.ixtavan.yunying.hag.common.web;

import java.sql.Timestamp;

public class ResponseResourceHistory {
    private String entity;
    private String resource;
    private Timestamp latestTime;
    /**
     * Unset markers read 0, which equals DBConf.IS_NOT_DEL; unlike ResponseResource, this class is
     * not Serializable.
     */
    private int entityDel;
    private int resourceDel;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public Timestamp getLatestTime() {
        return latestTime;
    }

    public void setLatestTime(Timestamp latestTime) {
        this.latestTime = latestTime;
    }

    public int getEntityDel() {
        return entityDel;
    }

    public void setEntityDel(int entityDel) {
        this.entityDel = entityDel;
    }

    public int getResourceDel() {
        return resourceDel;
    }

    public void setResourceDel(int resourceDel) {
        this.resourceDel = resourceDel;
    }
}
