/*
 * Login identity of a user: AuthUtil keeps it as JSON in Redis under a token, and OS can hold it
 * for the current thread.
 */
package com.lx.entity;

/**
 * 用户登录信息
 */
public class UserInfo {
	private String userId;
	private String userType;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	@Override
	public String toString() {
		return "UserInfo[userId=" + userId + ", userType=" + userType + "]";
	}
}
