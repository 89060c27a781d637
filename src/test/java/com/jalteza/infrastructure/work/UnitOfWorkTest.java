/*
 * Tests the commit of a UnitOfWork on a started InfrastructureTestLayer: a deadlock during commit
 * is retried, and an event dispatched asynchronously inside the unit reaches its listener only
 * after the commit. A commit that fails with an integrity error, or that still deadlocks when the
 * retries run out, aborts. Each test gets a fresh layer, context and UnitOfWorkManager in
 * startLayer, and stopLayer stops the layer and deletes its data.
 */
package com.jalteza.infrastructure.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalteza.infrastructure.InfrastructureTestLayer;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UnitOfWorkTest {

    /**
     * Workable that reports itself changed and not persistent with a fixed id; its created hook
     * throws DeadlockWorkException while deadlocks is above zero, then failure if set, and the
     * hooks log created, committed or aborted in states.
     */
    static class Record extends WorkableImpl {
        final List states = new ArrayList();
        int deadlocks;
        UnitOfWorkException failure;

        Record(Context context) {
            super(context);
        }

        public Identifier getId() {
            return new IdentifierImpl("record".getBytes());
        }

        public boolean isPersistent() {
            return false;
        }

        public boolean isChanged() {
            return true;
        }

        public void enterCreatedState() throws UnitOfWorkException {
            // Post-decrement: with deadlocks = 2 the first two calls throw and the third passes.
            if (deadlocks-- > 0) {
                throw new DeadlockWorkException("deadlock");
            }
            if (failure != null) {
                throw failure;
            }
            states.add("created");
        }

        public void enterPostCreatedState() {
            states.add("committed");
        }

        public void enterPostAbortedState() {
            states.add("aborted");
        }
    }

    public static class Saved extends DispatchableEvent {
        public Saved(Context context) {
            super(context);
        }
    }

    public static class SavedListener implements EventConsumer {
        /**
         * The latch opens when a Saved event reaches handle.
         */
        final CountDownLatch received = new CountDownLatch(1);

        public void handle(Saved event) {
            received.countDown();
        }
    }

    private InfrastructureTestLayer infra;
    private Context context;
    private UnitOfWorkManager manager;

    @Before
    public void startLayer() throws Exception {
        infra = new InfrastructureTestLayer();
        context = infra.layer.getContext();
        manager = (UnitOfWorkManager) context.getService(UnitOfWorkManager.class);
    }

    @After
    public void stopLayer() {
        infra.stopAndDelete();
    }

    @Test(timeout = 60000)
    public void aCommitRetriesAfterADeadlockAndDispatchesItsEventsAfterwards() throws Exception {
        SavedListener listener = new SavedListener();
        context.getEventBus().register(listener);
        UnitOfWork uow = manager.create();
        Record record = new Record(context);
        // Two deadlocks mean three attempts: getRetryCount is 2 and created is logged once, by the
        // passing attempt.
        record.deadlocks = 2;
        record.registerCreated();
        // Dispatched inside the unit: the latch still reads 1 before commit, and it opens only
        // after the commit.
        new Saved(context).dispatchAsynchronously();
        assertEquals(2, uow.getCreatedCount());
        assertEquals(1, listener.received.getCount());

        uow.commit();

        assertEquals(2, uow.getRetryCount());
        assertEquals(Arrays.asList("created", "committed"), record.states);
        // After the commit neither a unit of work nor a transaction is left active.
        assertFalse(manager.isCurrentUnitOfWorkActive());
        assertFalse(((WorkService) context.getService(WorkService.class)).isTransactionActive());
        assertTrue(listener.received.await(20, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void aFailedCommitAborts() throws Exception {
        Record record = new Record(context);
        // An integrity violation is not retried: the retry count stays 0 and only aborted is
        // logged.
        record.failure = new IntegrityConstraintWorkException("duplicate");
        assertCommitAborts(record, 0);

        // a deadlock on every attempt aborts once the attempts are used up
        record = new Record(context);
        // Three deadlocks with setRetryMax(3) end after 2 retries, and the commit aborts.
        record.deadlocks = 3;
        assertCommitAborts(record, 2);
    }

    /**
     * Creates a unit with setRetryMax(3), registers the record in it and expects commit to throw
     * TransactionAbortedException; then checks the retry count, that aborted is the only logged
     * state and that no unit or transaction stays active.
     */
    private void assertCommitAborts(Record record, int retries) throws Exception {
        UnitOfWork uow = manager.create();
        uow.setRetryMax(3);
        record.registerCreated();
        try {
            uow.commit();
            fail("the commit must fail");
        } catch (TransactionAbortedException expected) {
        }
        assertEquals(retries, uow.getRetryCount());
        assertEquals(Arrays.asList("aborted"), record.states);
        assertFalse(manager.isCurrentUnitOfWorkActive());
        assertFalse(((WorkService) context.getService(WorkService.class)).isTransactionActive());
    }
}
