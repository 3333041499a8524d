/*
 * Static helpers used across the code. The emptiness test treats blank text, empty collections and
 * empty maps as empty. The exMsg and exObj guards build on it and raise RuntimeException with the
 * given message. JSON goes in and out through one shared Jackson mapper, with Jackson errors
 * rethrown unchecked so callers need no try blocks. The class also has a hex MD5 digest and a
 * Base64 to UTF-8 decoder.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.springframework.util.DigestUtils;

/**
 * 常用工具
 */
public class LX {
	/**
	 * One mapper serves every call; ObjectMapper is thread-safe once configured, and it is never
	 * reconfigured here.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 是否为空: null, 空白字符串, 空集合或空 Map
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) return true;
		// Whitespace-only text such as "  " counts as empty, so a header of spaces is treated as
		// absent.
		if (obj instanceof CharSequence) return obj.toString().trim().isEmpty();
		if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
		// Arrays and any other objects are never empty here, even a zero-length array.
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/**
	 * 抛出异常信息
	 */
	public static void exMsg(String msg) {
		throw new RuntimeException(msg);
	}

	/**
	 * 条件成立时抛出异常信息
	 */
	public static void exMsg(boolean condition, String msg) {
		if (condition) exMsg(msg);
	}

	/**
	 * 对象为空时抛出异常信息
	 */
	public static void exObj(Object obj, String msg) {
		exMsg(isEmpty(obj), msg);
	}

	/**
	 * 当前时间按格式输出
	 */
	public static String getDate(String pattern) {
		// A new formatter each call, because SimpleDateFormat keeps mutable state and is not
		// thread-safe.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 对象转 json
	 */
	public static String toJSONString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * json 转对象
	 */
	public static <T> T toObj(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * json 对象转 Var
	 */
	public static Var toMap(String json) {
		// A JSON array or scalar cannot become a map, so Jackson fails and this throws
		// RuntimeException.
		return toObj(json, Var.class);
	}

	/**
	 * md5 摘要(32位小写)
	 */
	public static String md5(String str) {
		// Text is UTF-8 encoded first, so a given string always gives the same 32 lowercase hex
		// digits; null input throws NullPointerException.
		return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Base64 解码为 UTF-8 字符串
	 */
	public static String decode(String str) {
		// Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
		return new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
	}
}
