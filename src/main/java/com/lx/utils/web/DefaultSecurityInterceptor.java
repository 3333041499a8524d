/*
 * Spring MVC interceptor that gates each controller method call. Anonymous callers pass only on a
 * configured URL pattern, a dev-mode header, or an Auth annotation whose value is false; every
 * other anonymous call gets a JSON error and is stopped. For logged-in callers, an Auth annotation
 * (from the method, else its class) may add three checks: a user-type regex, an IP whitelist read
 * from a property, and a per-user, per-URL call quota counted in Redis through limit. Only
 * requests that pass every check have their user info stored via OS.setUserInfo.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultResult;
import com.lx.utils.web.annotation.Auth;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class DefaultSecurityInterceptor implements HandlerInterceptor {
	private static final Logger log = LoggerFactory.getLogger(DefaultSecurityInterceptor.class);

	@Autowired
	private AuthUtil authUtil;
	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// Handlers that are not controller methods skip every check below.
		if (!(handler instanceof HandlerMethod)) return true; // 过滤静态资源
		
		String url = request.getServletPath();
		
		UserInfo userInfo = authUtil.getUserInfo(request);
		log.info("url==>"+url+" [用户信息]:"+userInfo); 
		HandlerMethod handlerMethod = (HandlerMethod) handler;
		// A method-level Auth wins; the class-level one is used only when the method has none.
		Auth auth = Optional.ofNullable(handlerMethod.getMethod().getAnnotation(Auth.class)).orElse(handlerMethod.getMethod().getDeclaringClass().getAnnotation(Auth.class));
		
		if (LX.isEmpty(userInfo)) {// 没有获取到用户登录信息
			String notAuthPattern = OS.getProperty("server.notAuth.url.pattern");
			// isDev needs both the dev environment and an Authorization header equal to "0".
			if ((LX.isNotEmpty(notAuthPattern) && url.matches(notAuthPattern)) || isDev(request)) return true;
			if (auth != null && !auth.value()) return true;
			
			String notAuthAndEncryption = OS.getProperty("server.notAuthAndEncryption.url.pattern");
			if (LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) return true;
			
			log.warn("请重新登录! 请检查是否使用 AuthUtil.createToken 创建用户登录信息!");
			// The JSON error body is written and false stops the chain, so the controller never
			// runs; the HTTP status is left unchanged.
			setReturnInfo(response, DefaultResult.TOKERPAST.getResult());
			return false;
		}

		if (auth != null) { //方法上有 自定义注解 Auth
			// An empty regex means no type restriction. When a regex is set, a user with no type
			// is rejected.
			if (LX.isNotEmpty(auth.allowUserTypeRegex()) && (LX.isEmpty(userInfo.getUserType()) || !userInfo.getUserType().matches(auth.allowUserTypeRegex()))) {
				log.info("用户信息:{}, 接口注解配置:{}", userInfo, auth.allowUserTypeRegex());
				setReturnInfo(response, DefaultResult.ACCESSERROR.getResult());
				return false;
			}

			if (LX.isNotEmpty(auth.ipWhiteListRegexApplicationKey())) {
				String ip = OS.getIp(request);
				String ipWhiteList = OS.getProperty(auth.ipWhiteListRegexApplicationKey());
				// A missing client IP, or a property with no value, denies the call rather than
				// allowing it.
				if (LX.isEmpty(ip) || LX.isEmpty(ipWhiteList) || !ip.matches(ipWhiteList)) {
					log.info("ip:{}, 接口注解配置:{}, 实际配置:{}", ip, auth.ipWhiteListRegexApplicationKey(), ipWhiteList);
					setReturnInfo(response, DefaultResult.IP_LIMIT.setMessage("调用IP异常:" + ip));
					return false;
				}
			}

			// The quota is counted separately for each user and URL pair.
			if (LX.isNotEmpty(auth.callNumber()) && !limitMethodCallNumber(userInfo.getUserId(), url, auth.callNumber())) {
				setReturnInfo(response, DefaultResult.CALL_LIMIT.setMessage("调用次数超过限制:" + auth.callNumber()));
				return false;
			}

		}

		OS.setUserInfo(userInfo);
		return true;
	}

	/**
	 * 限制方法调用次数
	 * @param userId
	 * @param url
	 * @param callFrequency 调用频次 数字/时间("2000/M", "10/3H", "5/d") 稍微有延迟,所以默认设定最大时间为 千级 M:月, d:天, H:小时 m:分钟 s:秒 
	 * @return
	 */
	private boolean limitMethodCallNumber(String userId, String url, String callFrequency) {
		// Accepts a count of 1 to 999999, then "/" and either M or d, or 1 to 9999 units of H, m
		// or s, for example "10/3H".
		if (!callFrequency.matches("[1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))")) {
			LX.exMsg("接口限制次数配置有误!=> " + "[1-9]\\d{0,5}/([M,d]|([1-9]\\d{0,3}[H,m,s]))");
		}
		String[] arr = callFrequency.split("/");
		// The last character picks the window. For d and M, the key carries the current day or
		// month string, so each calendar period starts a fresh counter, and the 1-day or 31-day
		// TTL lets old keys expire.
		switch (callFrequency.charAt(callFrequency.length() - 1)) {
		case 'd':// 日
			return limit(LX.getDate("yyyy-MM-dd") + ":" + url + userId, arr[0], TimeUnit.DAYS.toSeconds(1) + "");
		case 'M':// 月
			return limit(LX.getDate("yyyy-MM") + ":" + url + userId, arr[0], TimeUnit.DAYS.toSeconds(31) + "");
		case 'H':// 小时
			// For "10/3H", arr[1] is "3H"; stripping the unit gives 3, so the window is 10800
			// seconds. Here the window starts at the first call rather than at a calendar
			// boundary.
			return limit(url + userId, arr[0], TimeUnit.HOURS.toSeconds(Integer.parseInt(arr[1].substring(0, arr[1].length() - 1))) + "");
		case 'm':// 分钟
			return limit(url + userId, arr[0], TimeUnit.MINUTES.toSeconds(Integer.parseInt(arr[1].substring(0, arr[1].length() - 1))) + "");
		case 's':// 秒
			// Seconds need no conversion, so the numeric part is passed on as text.
			return limit(url + userId, arr[0], arr[1].substring(0, arr[1].length() - 1));
		default:
			return true;
		}
	}

	/**
	 * 请求次数限制
	 * @param key 响应的WEB资源的 访问路径
	 * @param limit 次数
	 * @param time 时间
	 * @return
	 */
	public boolean limit(String key, String limit, String time) {
		// Rejected calls still increment the counter, but they never extend the window, because
		// EXPIRE is only set when no positive TTL was found.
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
		key = "system-server:numberOfLimit:" + key;
		DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
		redisScript.setScriptText(lua);
		redisScript.setResultType(Long.class);
		// A zero result means the call is allowed; any other value is the TTL of a window that is
		// already over the limit.
		return stringRedisTemplate.execute(redisScript, Arrays.asList(key), limit, time) == 0;
	}

	@Override
	public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object o, Exception e) throws Exception {
 
	}
	
	private boolean isDev(HttpServletRequest request) {
		return "dev".equals(OS.getEnv()) && "0".equals(request.getHeader("Authorization"));
	}
	
	/**
	 * Writes the result as a UTF-8 JSON body. A failure while writing is only logged, so the
	 * caller still returns as planned.
	 */
	private void setReturnInfo(HttpServletResponse response, Result info) {
		try {
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(LX.toJSONString(info));
		} catch (Exception e) {
			log.error("过滤器拦截失败!", e);
		}
	}
}
