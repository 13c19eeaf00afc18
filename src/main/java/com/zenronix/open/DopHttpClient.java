/*
 * Sends one HTTP request and returns the response body as UTF-8 text. toQuery form-encodes the
 * parameters once. They are appended to the URL for any method other than POST, or written as the
 * request body for POST. Every IOException, whether from connecting, writing or reading, is
 * wrapped in a DopApiException with NETWORK_ERROR.
 */
package com.zenronix.open;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 
 * HTTP调用，GET参数放在querystring中，POST参数以表单方式提交。
 * 
 *
 */
public class DopHttpClient {

	public static String net(String url, Map<String, String> params, String method, Map<String, String> headers) throws DopApiException {
		return net(url, params, method, headers, null);
	}

	/**
	 * 发送请求
	 *
	 * @param url
	 *            地址
	 * @param params
	 *            参数
	 * @param method
	 *            请求方式 GET/POST
	 * @param headers
	 *            请求头，可为null
	 * @param timeout
	 *            连接和读取超时（毫秒），为null时不设置
	 * @return 返回的字符串
	 * @throws DopApiException
	 */
	public static String net(String url, Map<String, String> params, String method, Map<String, String> headers, Integer timeout) throws DopApiException {
		try {
			String query = toQuery(params);
			// The method match ignores case, so "post" also sends a form body, and the method is
			// upper-cased for setRequestMethod.
			boolean post = "POST".equalsIgnoreCase(method);
			// An empty or null parameter map adds no "?" to the URL.
			if (!post && query.length() > 0) {
				url = url + "?" + query;
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.toUpperCase());
			if (timeout != null) {
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
			}
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}

			if (post) {
				conn.setDoOutput(true);
				// This is set after the caller's headers, so it replaces any Content-Type they
				// passed.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}

			// HttpURLConnection throws IOException here for an error status such as 404 or 500, so
			// those also come out as NETWORK_ERROR.
			return read(conn.getInputStream());
		} catch (IOException e) {
			throw new DopApiException(ErrorCode.NETWORK_ERROR, e);
		}
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and closes it; GatewayStub also uses it to read
	 * request bodies.
	 */
	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	private static String toQuery(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append("&");
				}
				// URLEncoder uses form encoding, so {"q":"a b"} becomes "q=a+b", and the pairs
				// follow the map's iteration order.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
