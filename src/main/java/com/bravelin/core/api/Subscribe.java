package com.bravelin.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件订阅声明注解。
 *
 * <p>标注在方法上，参数为一个事件 bean。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {

    /** 是否在主线程回调（默认 true）。 */
    boolean mainThread() default true;

    /** 是否订阅粘性事件（默认 false）。 */
    boolean sticky() default false;

}
