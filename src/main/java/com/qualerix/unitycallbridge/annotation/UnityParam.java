/*
 * Runtime parameter marker; its value names the Unity argument converted and passed here.
 */
package com.qualerix.unitycallbridge.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 从Unity传过来的参数，使用该注解获取数据
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UnityParam {
    String value() default "";
}
