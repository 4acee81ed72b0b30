package com.bravelin.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记某个 HTTP 请求在请求前需要对参数进行签名。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SFGameSign {

    /**
     * 签名算法；留空则使用默认算法。
     */
    String algo() default "";

    /**
     * 是否将公共参数合并进 body 后再计算签名。
     */
    boolean includeCommonParams() default true;
}
