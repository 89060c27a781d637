package com.jalteza.infrastructure.event;

/**
 * EventConsumer objects may register with an event bus to receive event
 * notifications. EventConsumer instances are not required to implement
 * any specific interfaces or extend any specific abstract classes. This interface
 * does, however, identify EventConsumer objects should they require polymorphic
 * behavior or  direct registration within the EventBus.
 */
public interface EventConsumer {
}
