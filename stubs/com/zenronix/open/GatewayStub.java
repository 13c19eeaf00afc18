package com.zenronix.open;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 
 * Stand-in for the API gateway, which can't be had here: a small HTTP server on localhost that serves /dopweb.
 * It checks a signed request with DopSign (V1, no Authorization header; AES key: the whole secret) or DopSignV2
 * (V2, appkey from the Authorization header; AES key: the secret's first 16 characters), and answers
 * {"code": 0, "msg": ..., "data": AES of the params received plus "path" and "authorization"}, or {"code": ..., "msg": ...} when a check fails.
 * 
 * Run: GatewayStub [port, default 8080] [secret, default a sample key of 32 characters]
 *
 */
public class GatewayStub {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String secret = args.length > 1 ? args[1] : "sKey0123456789abcdef0123456789ab";
		start(port, secret);
		System.out.println("API gateway stand-in on http://localhost:" + port + "/dopweb");
	}

	public static HttpServer start(int port, String secret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dopweb", exchange -> {
			byte[] body = answer(exchange, secret).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private static String answer(HttpExchange exchange, String secret) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			query = DopHttpClient.read(exchange.getRequestBody());
		}
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		JSONObject result = new JSONObject();
		try {
			String key = authorization == null ? secret : secret.substring(0, 16);
			String sign = params.get("sign");
			if (sign != null) {
				boolean valid = authorization == null ? DopSign.verifySign(params, key, sign)
						: DopSignV2.verifySign(params, key, authField(authorization, "appkey"), sign);
				if (!valid) {
					throw new DopApiException(ErrorCode.PARAMETER_INVALID, "sign invalid");
				}
			}
			JSONObject data = new JSONObject(new HashMap<String, Object>(params));
			data.put("path", exchange.getRequestURI().getPath());
			data.put("authorization", authorization);
			result.put("code", 0);
			result.put("msg", "success");
			result.put("data", encrypt(data.toJSONString(), key));
		} catch (Exception e) {
			result.put("code", e instanceof DopApiException ? ((DopApiException) e).getCode() : ErrorCode.PARAMETER_INVALID);
			result.put("msg", e.getMessage());
		}
		return result.toJSONString();
	}

	// "ZENRONIX_DCOOS_AUTH appkey=...;timestamp=...;sign=...;seqid=..."
	private static String authField(String authorization, String name) {
		for (String field : authorization.substring(authorization.indexOf(' ') + 1).split(";")) {
			if (field.startsWith(name + "=")) {
				return field.substring(name.length() + 1);
			}
		}
		return null;
	}

	public static String encrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
	}
}
