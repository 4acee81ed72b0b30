package com.bravelin.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明 {@code @SFGameApi} 方法的结果回调应在哪个线程执行。
 *
 * <ul>
 *   <li>{@link Mode#CALLER} — 默认；沿用调用方所在线程。</li>
 *   <li>{@link Mode#MAIN} — 主线程。</li>
 *   <li>{@link Mode#IO} — IO 线程。</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SFGameThread {
    /**
     * RUNTIME retention lets the mode be read by reflection. It can be placed only on methods, not
     * on whole interfaces.
     */
    enum Mode { CALLER, MAIN, IO }

    Mode value() default Mode.CALLER;
}
