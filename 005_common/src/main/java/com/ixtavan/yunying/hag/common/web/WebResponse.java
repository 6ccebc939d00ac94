package com.ixtavan.yunying.hag.common.web;

import java.io.Serializable;

/**
 * Answer of the hag admin server: a WebConf status and, when it failed, the error code.
 */
public class WebResponse<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private int status;
	private ErrorCode errorCode;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "WebResponse [status=" + status + ", errorCode=" + errorCode + "]";
	}
}
