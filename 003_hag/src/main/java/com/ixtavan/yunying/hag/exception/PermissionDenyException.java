/*
 * Unchecked exception thrown by ExceptionPolicy when a role check fails.
 */
package com.ixtavan.yunying.hag.exception;

/**
 * 权限拒绝异常.
 * 
 * 
 */
public class PermissionDenyException extends RuntimeException {

	private static final long serialVersionUID = -6631337149291853416L;

}
