/*
 * Runtime-retained method annotation that carries an HTTP path, a request method defaulting to
 * "POST" and timeoutMs defaulting to 15000, all readable by reflection.
 */
package com.bravelin.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记游戏侧 HTTP 接口方法。
 *
 * method 指定接口请求方式，默认 POST
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SFGameApi {
    String path();

    String method() default "POST";

    int timeoutMs() default 15000;
}
