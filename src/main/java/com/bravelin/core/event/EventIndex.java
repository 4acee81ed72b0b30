package com.bravelin.core.event;

import java.util.List;
import java.util.Map;

/**
 * 事件索引接口：
 * 生成的索引类需要实现该接口，用于提供事件订阅方法快照。
 *
 * <p>接口方法返回索引表：</p>
 * <ul>
 *     <li>key：事件类型</li>
 *     <li>value：订阅方法列表</li>
 * </ul>
 */
public interface EventIndex {
    /**
     * Returns a snapshot of indexed subscribers.
     *
     * <p>
     * 返回订阅方法索引快照。
     * </p>
     *
     * @return 事件类型到订阅方法列表的映射。
     */
    Map<Class<?>, List<SubscriberInvoker>> index();
}
