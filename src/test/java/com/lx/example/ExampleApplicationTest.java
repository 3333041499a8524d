/*
 * Integration tests that start the sample application on a random port and call it over HTTP, so
 * each request passes through Tomcat, SecurityFilter and DefaultSecurityInterceptor. They check
 * CORS handling, request and response logging, per-request trace id and firm id, JSON error
 * answers, and the login, user-type, IP-whitelist and call-limit checks. They also call the Redis
 * limiter directly. Most tests log in a fresh user with a random id, so call counts from one test
 * do not carry into another. The nested handlers are imported into the same application context.
 */
package com.lx.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lx.utils.OS;
import com.lx.utils.RedisUtil;
import com.lx.utils.web.DefaultSecurityInterceptor;
import com.lx.utils.web.SecurityFilter;
import com.lx.utils.web.annotation.Auth;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用的各项功能(经 Tomcat、SecurityFilter 与 DefaultSecurityInterceptor)
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(ExampleApplicationTest.TestHandlers.class)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {
	/**
	 * Exact JSON expected for DefaultResult.TOKERPAST, including the null data key, when a
	 * protected path is called without a valid token.
	 */
	static final String TOKERPAST = "{\"code\":20002,\"message\":\"登录已失效,请重新登录!\",\"data\":null}";

	@Autowired
	private TestRestTemplate rest;

	/** 仅测试用的接口: 类上 @Auth(false) */
	@RestController
	@Auth(false)
	static class TestHandlers {
		@GetMapping("/test/open")
		public String open() {
			return "open";
		}

		/**
		 * A count of zero is treated as bad configuration; the test expects code 20001 with an
		 * explanatory message instead of a server error page.
		 */
		@Auth(callNumber = "0/1m")
		@GetMapping("/test/bad-limit")
		public String badLimit() {
			return "bad";
		}

		/**
		 * This key has no configured value; the test expects the call to be refused with 20004
		 * rather than allowed.
		 */
		@Auth(ipWhiteListRegexApplicationKey = "no.such.key")
		@GetMapping("/test/no-whitelist")
		public String noWhiteList() {
			return "no";
		}
	}

	/**
	 * Sends any method with a JSON content type and an optional Authorization header. The varargs
	 * are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException. A pair naming
	 * Content-Type overrides the JSON default because it is set afterwards.
	 */
	static ResponseEntity<String> call(TestRestTemplate rest, HttpMethod method, String path, String token, Object body, String... headers) {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		if (token != null) httpHeaders.set("Authorization", token);
		for (int i = 0; i < headers.length; i += 2) httpHeaders.set(headers[i], headers[i + 1]);
		return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class);
	}

	/** 新用户登录, 返回 token */
	static String login(TestRestTemplate rest, String userType) {
		// /login answers with the bare token text, so the response body is the token.
		return call(rest, HttpMethod.POST, "/login", null, Map.of("userId", UUID.randomUUID().toString(), "userType", userType)).getBody();
	}

	private String get(String path, String token, String... headers) {
		return call(rest, HttpMethod.GET, path, token, null, headers).getBody();
	}

	@Test
	void corsHeadersAndPreflight() {
		// A preflight from an allowed origin is answered with 204 and no body, with no token
		// needed.
		ResponseEntity<String> preflight = call(rest, HttpMethod.OPTIONS, "/user", null, null, "Origin", "http://localhost:3000");
		assertEquals(204, preflight.getStatusCodeValue());
		assertNull(preflight.getBody());
		assertEquals("http://localhost:3000", preflight.getHeaders().getAccessControlAllowOrigin());
		ResponseEntity<String> response = call(rest, HttpMethod.GET, "/user", null, null, "Origin", "http://localhost");
		assertEquals("http://localhost", response.getHeaders().getAccessControlAllowOrigin());
		assertEquals("true", response.getHeaders().getFirst("Access-Control-Allow-Credentials"));
		// An origin outside the allowed set gets no Allow-Origin header.
		assertNull(call(rest, HttpMethod.GET, "/user", null, null, "Origin", "http://other.test").getHeaders().getAccessControlAllowOrigin());
	}

	@Test
	void bodiesAndParametersAreLoggedAndHandedOn(CapturedOutput output) {
		String token = login(rest, "user");
		assertEquals("{\"a\":\"1\"}", call(rest, HttpMethod.POST, "/echo", token, "{\"a\":\"1\"}").getBody());
		assertEquals("hi", get("/echo?text=hi", token));
		// The form-encoded body must be parsed into parameters so that the text handler is chosen.
		assertEquals("中", call(rest, HttpMethod.POST, "/echo", token, "text=%E4%B8%AD", "Content-Type", "application/x-www-form-urlencoded").getBody());
		assertTrue(output.getOut().contains("url==>/echo POST接口参数:{\"a\":\"1\"}"));
		assertTrue(output.getOut().contains("响应参数:{\"a\":\"1\"}"));
		// Parameters are logged as a map from name to an array of values, for GET query strings
		// and for POST forms alike.
		assertTrue(output.getOut().contains("url==>/echo GET接口参数:{\"text\":[\"hi\"]}"));
		assertTrue(output.getOut().contains("url==>/echo POST接口参数:{\"text\":[\"中\"]}"));
		assertTrue(output.getOut().contains("url==>/echo ,请求完成,耗时"));
	}

	@Test
	void traceIdAndFirmIdLiveOnlyForTheRequest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/user");
		request.addHeader("firmId", "f1");
		String[] seen = new String[2];
		// The filter is called directly with a lambda chain that records state during the request.
		// The later asserts run on the same thread, so any values left behind would be seen.
		new SecurityFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
			seen[0] = MDC.get("requestId");
			seen[1] = OS.getFirmId();
		});
		assertNotNull(seen[0]);
		assertEquals("f1", seen[1]);
		assertNull(MDC.get("requestId"));
		assertNull(OS.getFirmId());
	}

	@Test
	void exceptionInTheChainAnswersJson() {
		String token = login(rest, "user");
		String body = get("/test/bad-limit", token);
		// Only the prefix is compared, because the message continues with detail from the
		// exception.
		assertTrue(body.startsWith("{\"code\":20001,\"message\":\"接口限制次数配置有误!=> "), body);
	}

	@Test
	void loggedInUserReachesHandler() {
		String token = login(rest, "user");
		// The 36-character random id from login shows that the user stored in Redis is the one
		// that reaches the handler.
		assertTrue(get("/user", token).matches("\\{\"userId\":\"[-0-9a-f]{36}\",\"userType\":\"user\"}"));
	}

	@Test
	void withoutLoginOnlyOpenPathsPass() {
		assertEquals(TOKERPAST, get("/user", null));
		assertEquals(TOKERPAST, get("/user", "unknown"));
		assertEquals("open", get("/test/open", null));
		// Unknown paths still get Spring's 404 error JSON rather than the login refusal.
		assertTrue(get("/nope", null).contains("\"status\":404"));
	}

	@Test
	void userTypeMustMatch() {
		assertEquals("{\"code\":20003,\"message\":\"没有访问权限!\",\"data\":null}", get("/admin", login(rest, "user")));
		assertEquals("admin", get("/admin", login(rest, "admin")));
	}

	@Test
	void ipMustMatchWhiteList() {
		String token = login(rest, "user");
		assertEquals("inner", get("/inner", token));
		// The first X-Forwarded-For entry is taken as the client IP and appears in the message,
		// while the plain local call just above passes.
		assertEquals("{\"code\":20004,\"message\":\"调用IP异常:203.0.113.9\",\"data\":null}", get("/inner", token, "X-Forwarded-For", "203.0.113.9, 127.0.0.1"));
		assertTrue(get("/test/no-whitelist", token).startsWith("{\"code\":20004,"));
	}

	@Test
	void callLimitPerUser() {
		String token = login(rest, "user");
		for (int i = 0; i < 3; i++) assertEquals("limited", get("/limited", token));
		// The fourth call in the window is refused with the configured limit in the message, and a
		// newly logged-in user still gets through.
		assertEquals("{\"code\":20005,\"message\":\"调用次数超过限制:3/1m\",\"data\":null}", get("/limited", token));
		assertEquals("limited", get("/limited", login(rest, "user")));
	}

	@Test
	void redisLimit(@Autowired RedisUtil redisUtil, @Autowired DefaultSecurityInterceptor interceptor) {
		String key = "test:" + UUID.randomUUID();
		// On a fresh key with limit "2", the first two calls pass and the third fails; the
		// interceptor's limit with "1" allows one call.
		assertTrue(redisUtil.limit(key, "2", "60"));
		assertTrue(redisUtil.limit(key, "2", "60"));
		assertFalse(redisUtil.limit(key, "2", "60"));
		assertTrue(interceptor.limit(key + ":i", "1", "60"));
		assertFalse(interceptor.limit(key + ":i", "1", "60"));
	}
}
