/*
 * Checks that an action run through a DefaultActionExecutor with a DefaultErrorReporter runs its
 * body once, returns true and fires one ActionPerformedEvent on the display. It also checks that a
 * failing body makes execute return false, raises one message box and still fires the event. Each
 * test builds its own display through SwtTestSupport.withDisplay and collects the events in a list
 * fed by a display listener.
 */
package com.jalteza.infrastructure.ui.widget;

import static org.junit.Assert.*;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.ui.event.ActionPerformedEvent;
import com.jalteza.infrastructure.ui.exception.ActionException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DefaultActionExecutorTest {

    /**
     * Counts calls to performAction in runs and throws ActionException when fail is set, so a test
     * can read both how often the body ran and how it ended.
     */
    private static class TestAction extends AbstractAction {
        int runs;
        boolean fail;

        TestAction() {
            super(new DefaultActionExecutor(new DefaultErrorReporter()), "Test action");
        }

        protected void performAction() throws ApplicationException {
            runs++;
            if (fail) {
                throw new ActionException("failed");
            }
        }
    }

    @Test(timeout = 20000)
    public void actionFiresActionPerformedOnTheDisplayAndRuns() {
        SwtTestSupport.withDisplay(display -> {
            List<ActionPerformedEvent> events = new ArrayList<ActionPerformedEvent>();
            display.addActionPerformedListener(events::add);
            TestAction action = new TestAction();
            assertTrue(action.execute());
            assertEquals(1, action.runs);
            assertEquals(1, events.size());
            assertSame(action, events.get(0).getAction());
            // The action id carried by the event is the full name of the action's class.
            assertEquals(TestAction.class.getName(), events.get(0).getActionId());
        });
    }

    @Test(timeout = 20000)
    public void failingActionShowsAnErrorBoxAndReportsNotExecuted() {
        // Publishes the infrastructure resources before the failure path shows its message box.
        SwtTestSupport.initResources();
        SwtTestSupport.withDisplay(display -> {
            List<ActionPerformedEvent> events = new ArrayList<ActionPerformedEvent>();
            display.addActionPerformedListener(events::add);
            TestAction action = new TestAction();
            action.fail = true;
            int[] closed = new int[1];
            // Starts the timer that closes each GTK message box once it shows and counts it in
            // closed[0]; without it the modal box would block execute() until the test's timeout.
            SwtTestSupport.closeMessageBoxes(display, closed);
            assertFalse(action.execute());
            assertEquals(1, closed[0]);
            // The event still fires although the action failed.
            assertEquals(1, events.size());
        });
    }
}
