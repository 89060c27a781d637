/*
 * Reports one warning ErrorMessage through DefaultErrorReporter and spins the event loop until the
 * message-box closer has dismissed one GTK dialog, so the report must reach a visible message box
 * within ten seconds.
 */
package com.jalteza.infrastructure.ui.widget;

import org.junit.Test;

public class DefaultErrorReporterTest {

    @Test(timeout = 20000)
    public void errorMessageIsShownInADialog() {
        SwtTestSupport.withDisplay(display -> {
            int[] closed = new int[1];
            SwtTestSupport.closeMessageBoxes(display, closed);
            new DefaultErrorReporter().reportError(
                new ErrorMessage(ErrorMessage.ERROR_WARNING, "Title", "Something failed"));
            SwtTestSupport.spin(display, () -> closed[0] == 1, 10000);
        });
    }
}
