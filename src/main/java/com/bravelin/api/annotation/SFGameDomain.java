/*
 * Runtime-retained annotation holding a single domain string, allowed on both types and methods.
 */
package com.bravelin.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记接口使用的域名类型，可放在接口或方法上。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SFGameDomain {
    String value();
}
