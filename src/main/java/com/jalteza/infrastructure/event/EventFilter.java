package com.jalteza.infrastructure.event;

/**
 * View the documentation for the {@link PassThroughFilter} default implementation
 *  for further details.
 *
 */
public interface EventFilter {
    /**
     * An event filter is typically queried prior to an event dispatch to determine if the
     *  consuming EventConsumer should handle the event.
     *
     * @param event a DispatchableEvent.
     * @return true if the event should be processed by the event consumer; otherwise false.
     * @see com.jalteza.infrastructure.event.PassThroughFilter
     *
     */
    public abstract boolean accept(DispatchableEvent event);
}
