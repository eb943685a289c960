/*
 * Runtime parameter marker; its value names the argument carrying a method path to invoke.
 */
package com.qualerix.unitycallbridge.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 通过该注解在方法的参数里获取Android里的实例信息
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidParam {
    String value() default "";
}
