/*
 * Counts calls per key in Redis so that callers can cap how often an action runs within a time
 * window. limit prefixes the key, runs a Lua script (which Redis executes atomically), and reports
 * whether this call is still within the cap. The two private evalsha overloads run any script text
 * with a given result type and key list.
 */
package com.lx.utils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

@Component
public class RedisUtil {
	@Autowired
	private StringRedisTemplate redis;

	String	NUMBER_OF_LIMIT	= "system-server:numberOfLimit:";

	/**
	 * 请求次数限制
	 * 
	 * @param key
	 * @param limit
	 * @param time
	 * @return
	 */
	public boolean limit(String key, String limit, String time) {
		// The TTL is read before INCR. A new key, or one without an expiry, gets its window set to
		// time seconds and returns 0. Inside a live window, a count above limit returns the
		// remaining TTL. With limit 3, calls 1 to 3 pass and the 4th returns the seconds left.
		String lua = "local limit = tonumber(ARGV[1]);" +
				"local time = tonumber(ARGV[2]);" +
				"local ttl = redis.call(\"ttl\",KEYS[1]);" +
				"local incr = redis.call(\"incr\",KEYS[1]);" +
				"if (ttl > 0) then " +
				"if incr > limit then " +
				"return ttl;" +
				"end;" +
				"else redis.call(\"expire\",KEYS[1],ARGV[2]);" +
				"end;" +
				"return 0;";
		key = NUMBER_OF_LIMIT + key;
		DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
		redisScript.setScriptText(lua);
		redisScript.setResultType(Long.class);
		// The script only returns a positive TTL when the call is rejected, so 0 means the call is
		// allowed.
		return redis.execute(redisScript, Arrays.asList(key), limit, time) == 0;
	}

	/**
	 * 执行脚本
	 * 
	 * @param lua
	 * @param args  脚本里 KEY 的入参
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T> T evalsha(String lua, String... args) {
		return (T) evalsha(lua, Object.class, args);
	}

	/**
	 * 执行脚本
	 * 
	 * @param lua
	 * @param args  脚本里 KEY 的入参
	 * @param <T>
	 * @return
	 */
	private <T> T evalsha(String lua, Class<T> type, String... args) {
		DefaultRedisScript<T> redisScript = new DefaultRedisScript<>();
		redisScript.setScriptText(lua);
		redisScript.setResultType(type);
		return redis.execute(redisScript, Arrays.asList(args));

	}

}
