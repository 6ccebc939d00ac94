package com.ixtavan.yunying.hag.dal.dao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Write side of a DAO. Rows are soft-deleted through the isdel flag, and the *Delete readers
 * return only flagged rows.
 */
public interface BasicDao <T> extends BasicReadonlyDao<T>{

    /**
     * 获取所有删除状态的实体信息
     * @return
     */
    public List<T> listDelete();

    /**
     * 根据实体名获取实体信息
     * @param name
     * @return
     */
    public T getByNameDelete(String name) throws Exception;

    /**
     * 根据实体id获取实体信息
     * @param id
     * @return
     */
    public T getByIdDelete(Long id) throws Exception;

    /**
     * 物理删除已被删除的数据
     */
    public void realDel();

    /**
     * 添加实体，重复则替换
     * @param entity
     * @throws Exception 
     */
    public long add(T entity) throws Exception;

    public void batchAdd(Collection<T> entitys) throws Exception;

    /**
     * 根据id列表批量删除
     * @param ids
     */
    public int delByIds(Set<Long> ids) throws Exception;

}
