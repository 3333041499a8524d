/*
 * Fixed codes and messages for the login, permission, IP and call-limit refusals; each call builds
 * a fresh Result, either with the default text or with a custom one.
 */
package com.lx.utils.constant;

import com.lx.entity.Result;

/**
 * 默认返回结果
 */
public enum DefaultResult {
	TOKERPAST(20002, "登录已失效,请重新登录!"),
	ACCESSERROR(20003, "没有访问权限!"),
	IP_LIMIT(20004, "调用IP受限!"),
	CALL_LIMIT(20005, "调用次数超过限制!");

	private final int code;
	private final String message;

	DefaultResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public Result<Object> getResult() {
		return new Result<>(code, message);
	}

	/**
	 * 使用自定义信息返回
	 */
	public Result<Object> setMessage(String message) {
		// Keeps the constant's code and uses the given text instead; the enum constant itself is
		// left unchanged.
		return new Result<>(code, message);
	}
}
