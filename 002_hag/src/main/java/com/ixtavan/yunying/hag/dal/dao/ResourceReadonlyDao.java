/*
 * Basic read-only lookups typed to Resource, with no extra queries.
 */
package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.dal.bo.Resource;

public interface ResourceReadonlyDao extends BasicReadonlyDao<Resource> {
}
