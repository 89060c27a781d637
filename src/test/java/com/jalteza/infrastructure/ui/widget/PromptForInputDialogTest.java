/*
 * Drives PromptForInputDialog's modal show() from a display timer that fires inside the dialog's
 * event loop: the timer finds the dialog's text field and button, enters text and presses the
 * button by sending SWT events. The tests check that a blank entry keeps the button disabled, that
 * the returned value is trimmed, and that text set without a key event still enables the button.
 * Results seen inside the timer leave through small arrays, because the lambda can capture only
 * effectively final locals.
 */
package com.jalteza.infrastructure.ui.widget;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class PromptForInputDialogTest {

    /**
     * Depth-first search of the control tree for the first control of the given type, or null when
     * none matches; the first Button found is taken as the OK button.
     */
    private static Control find(Composite parent, Class<?> type) {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                return children[i];
            }
            if (children[i] instanceof Composite) {
                Control found = find((Composite) children[i], type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets the text and then sends an empty KeyUp event, so listeners on key release see the new
     * text as they would after typing.
     */
    private static void type(Text text, String value) {
        text.setText(value);
        text.notifyListeners(SWT.KeyUp, new org.eclipse.swt.widgets.Event());
    }

    @Test(timeout = 20000)
    public void refusesAnEmptyValueAndReturnsAValidOneTrimmed() {
        SwtTestSupport.initResources();
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            final PromptForInputDialog dialog = new PromptForInputDialog(shell, "New group", "Name:");
            final boolean[] okEnabled = new boolean[2];
            // show() blocks in its own loop, so the input must come from this timer, scheduled 200
            // ms ahead before show is called.
            display.timerExec(200, () -> {
                Text text = (Text) find(dialog, Text.class);
                Button ok = (Button) find(dialog, Button.class);
                // With only spaces the button must be disabled; with "  Reports " it must be
                // enabled, and show then returns "Reports".
                type(text, "   ");
                okEnabled[0] = ok.isEnabled();
                type(text, "  Reports ");
                okEnabled[1] = ok.isEnabled();
                ok.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            });
            assertEquals("Reports", dialog.show());
            assertFalse(okEnabled[0]);
            assertTrue(okEnabled[1]);
        });
    }

    @Test(timeout = 20000)
    public void acceptsAValuePastedWithoutAKeystroke() {
        SwtTestSupport.initResources();
        SwtTestSupport.withDisplay(display -> {
            Shell shell = new Shell(display);
            final PromptForInputDialog dialog = new PromptForInputDialog(shell, "New group", "Name:");
            final boolean[] okEnabled = new boolean[1];
            display.timerExec(200, () -> {
                Button ok = (Button) find(dialog, Button.class);
                // A paste from the context menu changes the text with no key event.
                ((Text) find(dialog, Text.class)).setText("Reports");
                okEnabled[0] = ok.isEnabled();
                ok.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            });
            assertEquals("Reports", dialog.show());
            assertTrue(okEnabled[0]);
        });
    }
}
