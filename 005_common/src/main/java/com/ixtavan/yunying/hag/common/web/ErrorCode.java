/*
 * Serializable pair of an int code and a message, set through the two-argument constructor or the
 * setters; toString prints both, as in ErrorCode [code=1, message=x].
 */
package com.ixtavan.yunying.hag.common.web;

import java.io.Serializable;

public class ErrorCode implements Serializable {
	private static final long serialVersionUID = 1L;
	private int code;
	private String message;

	public ErrorCode() {
	}

	public ErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ErrorCode [code=" + code + ", message=" + message + "]";
	}
}
