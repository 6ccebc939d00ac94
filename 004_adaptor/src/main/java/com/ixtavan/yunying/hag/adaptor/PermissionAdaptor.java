/*
 * Contract for answering permission checks against one named resource.
 */
package com.ixtavan.yunying.hag.adaptor;

public interface PermissionAdaptor {

    String resource();
    
    boolean hasResource(Object entity, Object... params);
    
    boolean hasPermission(Object entity, Object... params);
}
