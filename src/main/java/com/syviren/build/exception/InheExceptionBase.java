/*
 * Unchecked exception whose message is the error code, a colon and then the text, so callers can
 * match the code by message prefix.
 */
package com.syviren.build.exception;

import com.syviren.exception.ErrCode;

/**
 * 业务异常，消息以错误码开头
 */
public class InheExceptionBase extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InheExceptionBase(ErrCode errCode, String message) {
		super(errCode + ":" + message);
	}
}
