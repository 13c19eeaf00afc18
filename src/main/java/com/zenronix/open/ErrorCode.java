/*
 * Holds the integer error codes that the API and signing classes pass to DopApiException, for
 * empty or invalid parameters, an expired timestamp, signature construction, network failures,
 * non-JSON replies and failed data decryption.
 */
package com.zenronix.open;

/**
 * 
 * 错误码
 * 
 *
 */
public class ErrorCode {

	private static final long serialVersionUID = -1679458253208555786L;

	/** 时间校验有效时间有误 */
	public static final int PARAMETER_TIME_INVALID = 10103;
	/** 参数不能为空 */
	public static final int PARAMETER_EMPTY = 10104;
	/** 参数不合法 */
	public static final int PARAMETER_INVALID = 10105;
	/** 签名构造错误 */
	public static final int MAKE_SIGNATURE_ERROR = 10106;
	/** 返回值错误 非json数据 */
	public static final int RESPONSE_DATA_INVALID = 10108;
	/** 网络错误 */
	public static final int NETWORK_ERROR = 10109;
	/** 返回值中的data解密失败 */
	public static final int RESPONSE_DATA_DECYPT_ERROR = 10110;
}
