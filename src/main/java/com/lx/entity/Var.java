/*
 * Map of named parameters, filled from a JSON object by LX.toMap, whose getStr gives "" for a
 * missing key.
 */
package com.lx.entity;

import java.util.HashMap;

/**
 * 参数集合
 */
public class Var extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * 取字符串值, 没有值时返回 ""
	 * @param key
	 * @return
	 */
	public String getStr(String key) {
		Object value = get(key);
		return value == null ? "" : value.toString();
	}
}
