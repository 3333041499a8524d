package com.lx.utils.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口权限配置, 可用在方法或类上
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {
	/** 是否需要登录 */
	boolean value() default true;

	/** 允许的用户类型(正则) */
	String allowUserTypeRegex() default "";

	/** IP白名单正则所在的配置项 */
	String ipWhiteListRegexApplicationKey() default "";

	/** 调用频次, 如 "10/3H" */
	String callNumber() default "";
}
