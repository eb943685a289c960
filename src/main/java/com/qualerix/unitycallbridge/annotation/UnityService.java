/*
 * Runtime class marker; its value, or the simple class name when empty, is the registry key.
 */
package com.qualerix.unitycallbridge.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @comment: 该注解用于类，提供给Unity调用的类的标记
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UnityService {
    String value() default "";
}
