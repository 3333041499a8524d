/*
 * Sample Spring Boot application that the tests start. It scans com.lx, declares SecurityFilter
 * and DefaultSecurityInterceptor as beans, and adds the interceptor to Spring MVC. Its endpoints
 * carry @Auth settings that exercise each check. A client posts to /login, which needs no login,
 * and receives a token to send in the Authorization header. The handlers contain no checks
 * themselves and only return data.
 */
package com.lx.example;

import com.lx.entity.UserInfo;
import com.lx.utils.OS;
import com.lx.utils.web.AuthUtil;
import com.lx.utils.web.DefaultSecurityInterceptor;
import com.lx.utils.web.SecurityFilter;
import com.lx.utils.web.annotation.Auth;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例应用: 注册 SecurityFilter 与 DefaultSecurityInterceptor
 */
@SpringBootApplication(scanBasePackages = "com.lx")
@RestController
public class ExampleApplication implements WebMvcConfigurer {
	@Autowired
	private AuthUtil authUtil;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public SecurityFilter securityFilter() {
		return new SecurityFilter();
	}

	@Bean
	public DefaultSecurityInterceptor securityInterceptor() {
		return new DefaultSecurityInterceptor();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// @SpringBootApplication configuration classes are proxied, so calling the @Bean method
		// returns the container's single interceptor rather than a second instance.
		registry.addInterceptor(securityInterceptor());
	}

	@Auth(false)
	@PostMapping("/login")
	public String login(@RequestBody UserInfo user) {
		return authUtil.createToken(user);
	}

	@GetMapping("/user")
	public UserInfo user() {
		// The tests expect the logged-in user here, so it must already be on this thread's state
		// when the handler runs.
		return OS.getUserInfo();
	}

	@PostMapping("/echo")
	public Map<String, Object> echo(@RequestBody Map<String, Object> body) {
		return body;
	}

	/**
	 * Selected instead of the JSON echo only when a text parameter is present, whether it comes
	 * from the query string or from a form-encoded body.
	 */
	@RequestMapping(value = "/echo", params = "text")
	public String echo(@RequestParam String text) {
		return text;
	}

	@Auth(allowUserTypeRegex = "admin")
	@GetMapping("/admin")
	public String admin() {
		return "admin";
	}

	/**
	 * The regex is not written here; it is read from the configuration entry with this key.
	 */
	@Auth(ipWhiteListRegexApplicationKey = "example.ip.whitelist")
	@GetMapping("/inner")
	public String inner() {
		return "inner";
	}

	/**
	 * The tests see three calls pass within the window and the fourth refused, with a separate
	 * count for each user.
	 */
	@Auth(callNumber = "3/1m")
	@GetMapping("/limited")
	public String limited() {
		return "limited";
	}
}
