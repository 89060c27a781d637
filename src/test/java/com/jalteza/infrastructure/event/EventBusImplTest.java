/*
 * Checks event dispatch through the layer's event bus. Three consumers are registered: one throws,
 * one keeps the event, and one watches for SystemFailureEvent. Catcher records the received event
 * and releases a latch, so the test thread can wait on each consumer. After one asynchronous Ping,
 * the normal consumer must still receive it. The thrown exception must come back wrapped in a
 * DispatchFailureException inside a SystemFailureEvent.
 */
package com.jalteza.infrastructure.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.InfrastructureTestLayer;
import com.jalteza.infrastructure.context.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventBusImplTest {

    public static class Ping extends DispatchableEvent {
        public Ping(Context context) {
            super(context);
        }
    }

    /** Keeps the event its handler receives and counts its arrival. */
    static class Catcher<E> implements EventConsumer {
        /**
         * Counts down once, on the first event handed to caught.
         */
        final CountDownLatch received = new CountDownLatch(1);
        /**
         * Volatile because the bus thread writes it and the test thread reads it after the latch
         * opens.
         */
        volatile E event;

        void caught(E e) {
            event = e;
            received.countDown();
        }
    }

    public static class Listener extends Catcher<Ping> {
        public void handle(Ping event) {
            caught(event);
        }
    }

    public static class FailingListener implements EventConsumer {
        /**
         * One exception instance is kept so the test can check by identity that the same object is
         * carried back.
         */
        final IllegalStateException failure = new IllegalStateException("consumer failed");

        public void handle(Ping event) {
            throw failure;
        }
    }

    public static class FailureWatcher extends Catcher<SystemFailureEvent> {
        public void handle(SystemFailureEvent event) {
            caught(event);
        }
    }

    @Test(timeout = 60000)
    public void anEventReachesEachConsumerAndAFailureBecomesASystemFailureEvent() throws Exception {
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        try {
            Context context = infra.layer.getContext();
            EventBus bus = context.getEventBus();
            Listener listener = new Listener();
            FailingListener failing = new FailingListener();
            FailureWatcher watcher = new FailureWatcher();
            // The failing consumer is registered first, showing that its exception does not stop
            // delivery to the consumers after it.
            bus.register(failing);
            bus.register(listener);
            bus.register(watcher);

            Ping ping = new Ping(context);
            ping.dispatchAsynchronously();

            assertTrue(listener.received.await(20, TimeUnit.SECONDS));
            assertSame(ping, listener.event);
            assertTrue(watcher.received.await(20, TimeUnit.SECONDS));
            // The failure event's cause is the dispatch wrapper, and the wrapper's cause is the
            // consumer's own exception.
            DispatchFailureException failure = (DispatchFailureException) watcher.event.getCause();
            assertSame(failing.failure, failure.getCause());
            assertTrue(ping.isDispatched());
        } finally {
            infra.stopAndDelete();
        }
    }
}
