/*
 * Marks a method for a permission check at run time. The annotation gives the action name, and it
 * says how the entity ID is read from the call's arguments and what a denial returns, either as
 * strings or as classes.
 */
package com.ixtavan.yunying.hag.annotation;

import com.ixtavan.yunying.hag.api.DenyPolicy;
import com.ixtavan.yunying.hag.api.Entity;
import com.ixtavan.yunying.hag.api.impl.ArgIdxEntity;
import com.ixtavan.yunying.hag.api.impl.NullPolicy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解:业务点.<br/>
 * 使用该注解可以需要执行方法时进行权限验证
 *
 */
@Inherited
@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredRole {
	/**
	 * 业务点名称. 可以理解为动作的名称.
	 */
	String name();

	/**
	 * 实体ID.<br/>
	 * 该ID是可选的.
	 * 
	 */
	String entityS() default "";
	String entityType() default "0";
	
	/**
	 * 中断策略. <br/>
	 * 系统通过指定拒绝策略来判断拒绝权限时进行何种处理.
	 * 
	 */
	String policyS() default "";
	
	// By default the entity ID is the call's first argument, read through FirstArgEntity.
	Class<? extends Entity> entity() default FirstArgEntity.class;

	Class<? extends DenyPolicy<?>> policy() default NullPolicy.class;
	
	// ArgIdxEntity with its index fixed at 0 behind a no-argument constructor, so it can serve as
	// the entity() default.
	class FirstArgEntity extends ArgIdxEntity {
		public FirstArgEntity() {
			super(0);
		}
	}
}
