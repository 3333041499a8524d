/*
 * Gives static access to Spring configuration and to per-request state. At startup Spring calls
 * setEnvironment on this bean and the Environment is kept in a static field, so the property
 * getters work only after the context has created the component. The firm id and user info are
 * held in ThreadLocals. A caller sets them when a request starts and must call remove when it
 * ends, because servlet threads are reused.
 */
package com.lx.utils;

import com.lx.entity.UserInfo;
import com.lx.util.LX;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 运行环境: 配置读取与当前请求的信息
 */
@Component
public class OS implements EnvironmentAware {
	private static Environment environment;
	private static final ThreadLocal<String> FIRM_ID = new ThreadLocal<>();
	private static final ThreadLocal<UserInfo> USER_INFO = new ThreadLocal<>();

	@Override
	public void setEnvironment(Environment env) {
		environment = env;
	}

	public static String getProperty(String key) {
		return environment.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}

	/**
	 * 当前环境 spring.profiles.active
	 */
	public static String getEnv() {
		return getProperty("spring.profiles.active");
	}

	public static boolean isDev() {
		return "dev".equals(getEnv());
	}

	/**
	 * 客户端IP: X-Forwarded-For 的第一个, 没有时取 remoteAddr
	 */
	public static String getIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		return LX.isEmpty(ip) ? request.getRemoteAddr() : ip.split(",")[0].trim();
	}

	/**
	 * 设置日志追踪id (MDC: requestId)
	 */
	public static void setLogTraceId() {
		MDC.put("requestId", UUID.randomUUID().toString().replace("-", ""));
	}

	public static void setFirmId(String firmId) {
		FIRM_ID.set(firmId);
	}

	public static String getFirmId() {
		return FIRM_ID.get();
	}

	public static void setUserInfo(UserInfo userInfo) {
		USER_INFO.set(userInfo);
	}

	public static UserInfo getUserInfo() {
		return USER_INFO.get();
	}

	/**
	 * 清除当前请求的信息
	 */
	public static void remove() {
		FIRM_ID.remove();
		USER_INFO.remove();
	}
}
