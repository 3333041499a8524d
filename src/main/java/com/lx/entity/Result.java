/*
 * Response envelope of a code, a message and data; Jackson turns its getters into the JSON keys
 * code, message and data.
 */
package com.lx.entity;

/**
 * 接口返回结果
 */
public class Result<T> {
	private int code;
	private String message;
	private T data;

	public Result(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
}
