/*
 * Checked exception that carries an integer error code, with constants in ErrorCode, beside the
 * usual message or cause.
 */
package com.zenronix.open;

/**
 * 
 * 调用异常，含有错误码（见ErrorCode）。
 * 
 *
 */
public class DopApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public DopApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DopApiException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
