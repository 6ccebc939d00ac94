package com.ixtavan.yunying.hag.dal.dao;

import com.ixtavan.yunying.hag.common.web.ResponseResourceHistory;
import com.ixtavan.yunying.hag.dal.bo.Resource;

import java.util.List;

public interface ResourceDao extends BasicDao<Resource>, ResourceReadonlyDao {

    /**
     * Returns history records for the entity with the given name.
     */
    List<ResponseResourceHistory> queryEntityHistory(String entity);


}
