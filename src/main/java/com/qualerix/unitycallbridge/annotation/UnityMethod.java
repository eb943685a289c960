/*
 * Runtime method marker; its value, or the Java name when empty, is the call key.
 */
package com.qualerix.unitycallbridge.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 注解：该注解用于类中提供给Unity调用的公共方法
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UnityMethod {
    String value() default "";
}
