/*
 * Tests the signed-request mode, which a property turns on, under the dev profile. A signed POST
 * body is a JSON object with appId, timestamp, nonce, Base64 data and sign. The sign is the MD5 of
 * the fields in key order with the token appended. The tests expect the server to verify the sign,
 * refuse timestamps older than 15 minutes and reused nonces, and pass the decoded data on to the
 * handler.
 */
package com.lx.example;

import static com.lx.example.ExampleApplicationTest.call;
import static com.lx.example.ExampleApplicationTest.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.util.DigestUtils;

/**
 * 签名请求(serveanr.encryptionAuthentication=true, dev 环境)
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"serveanr.encryptionAuthentication=true", "spring.profiles.active=dev" })
class SignedRequestTest {
	@Autowired
	private TestRestTemplate rest;

	private String post(String token, long timestamp, String nonce, String body, String sign) {
		String data = Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
		// Keys appear in alphabetical order, appId, data, nonce, timestamp, token, and the token
		// is not one of the posted fields.
		String signed = "appId=a1&data=" + data + "&nonce=" + nonce + "&timestamp=" + timestamp + "&token=" + token;
		// A null sign means the correct one is computed; the tests pass an explicit wrong sign to
		// see the refusal.
		if (sign == null) sign = DigestUtils.md5DigestAsHex(signed.getBytes(StandardCharsets.UTF_8));
		return call(rest, HttpMethod.POST, "/echo", token, Map.of("appId", "a1", "timestamp", timestamp, "nonce", nonce, "data", data, "sign", sign)).getBody();
	}

	@Test
	void signedBodyIsDecoded() {
		assertEquals("{\"a\":\"中文\"}", post(login(rest, "user"), System.currentTimeMillis(), "n1", "{\"a\":\"中文\"}", null));
	}

	@Test
	void badSignedRequestsAnswer20001() {
		String token = login(rest, "user");
		long now = System.currentTimeMillis();
		assertEquals("{\"code\":20001,\"message\":\"方法签名认证失败!\",\"data\":null}", post(token, now, "n1", "{}", "0"));
		// Sixteen minutes old, one minute past the allowed window.
		assertEquals("{\"code\":20001,\"message\":\"时间大于15分钟,不能调用接口\",\"data\":null}", post(token, now - 16 * 60 * 1000, "n1", "{}", null));
		// With a valid sign, nonce n1 passes once, and the identical request on the next line is
		// refused as a repeat.
		assertEquals("{}", post(token, now, "n1", "{}", null));
		assertEquals("{\"code\":20001,\"message\":\"nonce已使用,请求不能重复!\",\"data\":null}", post(token, now, "n1", "{}", null));
		// In this mode a JSON array body is refused, because only a JSON object can carry the
		// signed fields.
		assertEquals("{\"code\":20001,\"message\":\"POST参数需要加密时 body消息需要是json对象形式!\",\"data\":null}",
				call(rest, HttpMethod.POST, "/echo", token, "[1]").getBody());
	}

	@Test
	void passThroughPathNeedsNoSignNorLogin() {
		// /login works with no sign and no token, and returns a 32-character hex token.
		assertTrue(login(rest, "user").matches("[0-9a-f]{32}"));
		// /error also passes unsigned; 999 is the status that Spring's error controller reports
		// when it is called directly.
		assertTrue(call(rest, HttpMethod.POST, "/error", null, "x").getBody().contains("\"status\":999"));
	}

	@Test
	void devHeaderSkipsSignAndLogin() {
		// In dev, the Authorization value "0" lets an unsigned body through without a login.
		assertEquals("{\"a\":1}", call(rest, HttpMethod.POST, "/echo", "0", "{\"a\":1}").getBody());
	}
}
