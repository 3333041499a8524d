/*
 * Issues login tokens and turns them back into users through Redis. createToken stores the user as
 * JSON under a prefixed key that expires after two hours. getUserInfo reads the Authorization
 * header, looks up the same prefixed key and parses the JSON back into a UserInfo.
 */
package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.util.LX;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 用户登录信息(存于 Redis)
 */
@Component
public class AuthUtil {
	private static final String TOKEN = "system-server:token:";
	private static final long EXPIRE_HOURS = 2;

	@Autowired
	private StringRedisTemplate redis;

	/**
	 * 创建登录token
	 * @param userInfo
	 * @return token
	 */
	public String createToken(UserInfo userInfo) {
		// A random UUID without dashes gives 32 lowercase hex characters, the format
		// SignedRequestTest checks for the /login answer.
		String token = UUID.randomUUID().toString().replace("-", "");
		redis.opsForValue().set(TOKEN + token, LX.toJSONString(userInfo), EXPIRE_HOURS, TimeUnit.HOURS);
		return token;
	}

	/**
	 * 根据请求头 Authorization 获取用户信息
	 * @param request
	 * @return 没有登录时返回 null
	 */
	public UserInfo getUserInfo(HttpServletRequest request) {
		String token = request.getHeader("Authorization");
		// A blank header skips Redis entirely; an unknown or expired token finds no value and
		// yields null.
		String json = LX.isEmpty(token) ? null : redis.opsForValue().get(TOKEN + token);
		return json == null ? null : LX.toObj(json, UserInfo.class);
	}
}
