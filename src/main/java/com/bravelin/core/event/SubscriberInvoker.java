/*
 * Describes one subscriber method: its event type, delivery flags and call.
 */
package com.bravelin.core.event;

public interface SubscriberInvoker {
    Class<?> eventType();

    boolean mainThread();

    boolean sticky();

    void invoke(Object subscriber, Object event);
}
