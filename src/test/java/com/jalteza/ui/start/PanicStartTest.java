/*
 * Starts the program's main entry on its own thread, with the network mode property cleared and
 * the user data directory set to a fresh temporary folder, then works the resulting panic dialog
 * from the test thread. The helpers waitFor, controls, collect and find walk every shell's control
 * tree on the UI thread to locate a Button or Text by the text it shows. press posts a selection
 * event asynchronously, so the test thread is not held by whatever the button starts. The order
 * matters: the report link is fired and its window closed before the dialog's last button is
 * pressed, because that press should end the program and dispose the display.
 */
package com.jalteza.ui.start;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.ui.Main;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * A failure during the start (here the required network mode is missing) reaches PanicHandler:
 * its dialog shows, its error report holds the failure, and leaving it ends the program.
 */
public class PanicStartTest
{
    @Test(timeout = 120000)
    public void failureDuringStartShowsThePanicDialogAndEnds() throws Exception
    {
        // The program is pointed at this empty directory through ice.user.appdir, and the
        // directory is deleted at the end.
        File appdir = Files.createTempDirectory("ice-panic").toFile();
        // Clearing this property is what makes the start fail; the report text checked below names
        // it.
        System.clearProperty("ice.network.mode");
        System.setProperty("ice.user.appdir", appdir.getPath());
        // Main runs on its own thread because SWT binds a Display to the thread that creates it
        // and its event loop would otherwise hold the test; the test reaches widgets only through
        // asyncExec and syncExec.
        Thread main = new Thread(() -> Main.main(new String[0]), "ice-main");
        main.start();
        Display display;
        // Display.findDisplay returns null until the main thread has made its Display, so the loop
        // polls every 50 ms until both the display and the main shell exist.
        while ((display = Display.findDisplay(main)) == null || Main.getShell() == null)
        {
            Thread.sleep(50);
        }
        // Button labels are looked up in the ClientResources bundle rather than written out, so
        // the match follows the bundle's wording.
        ResourceBundle text = ResourceBundle.getBundle("ClientResources");
        final Display ui = display;
        // Locating this button first also proves the panic dialog is on screen before anything
        // else is done; it is pressed only at the end.
        Button dontCreate = (Button) waitFor(ui, Button.class, text.getString("baderrdialog.buttondont"));

        // the error report behind the dialog's link holds the failure
        ui.asyncExec(() -> {
            try
            {
                // notifySelectionListeners is reached by reflection and made accessible, then
                // called with the link name viewerrorreport to fire the link's listeners without a
                // mouse click.
                Method notify = StyledTextWithLink.class.getDeclaredMethod("notifySelectionListeners", String.class, Object.class);
                notify.setAccessible(true);
                // The call goes to every StyledTextWithLink in every open shell, since the test
                // does not single out the one carrying the link.
                for (Control control : controls(ui))
                {
                    if (control instanceof StyledTextWithLink)
                    {
                        notify.invoke(control, "viewerrorreport", null);
                    }
                }
            }
            catch (Exception e)
            {
                // A Runnable cannot throw checked exceptions, so reflection errors are rethrown
                // unchecked on the UI thread.
                throw new RuntimeException(e);
            }
        });
        // The report window is recognised by a Text control whose contents include the
        // missing-property message.
        waitFor(ui, Text.class, "Missing VM Property: ice.network.mode");
        // Closing the report window first leaves only the panic dialog for the final press.
        press(ui, waitFor(ui, Button.class, text.getString("baderrdialog.detailedbuttonclose")));

        press(ui, dontCreate);
        // join returns quietly when its 60 s run out, so the isAlive assertion is what fails if
        // the program does not end.
        main.join(60000);
        assertFalse(main.isAlive());
        assertTrue(ui.isDisposed());
        // Sorting the paths in reverse order puts each entry before its parent directory, so every
        // directory is already empty when its turn to be deleted comes.
        for (File file : Files.walk(appdir.toPath()).sorted(Collections.reverseOrder()).map(p -> p.toFile()).toArray(File[]::new))
        {
            file.delete();
        }
    }

    private static void press(Display ui, Control button)
    {
        // asyncExec returns at once, so the test thread goes on even if the button's listener
        // blocks or ends the program.
        ui.asyncExec(() -> button.notifyListeners(SWT.Selection, new Event()));
    }

    /**
     * Must run on the UI thread; the result lists every control of every shell, each parent before
     * its children.
     */
    private static List<Control> controls(Display ui)
    {
        List<Control> controls = new ArrayList<Control>();
        for (Shell shell : ui.getShells())
        {
            collect(shell, controls);
        }
        return controls;
    }

    /** Polls the display's windows for a control of the type showing the text. */
    private static Control waitFor(Display ui, Class<?> type, String text) throws InterruptedException
    {
        // The search gives up after 60 s with an AssertionError naming the type and text sought.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end)
        {
            Control[] found = new Control[1];
            // syncExec runs the search on the UI thread and waits for it; the one-element array
            // carries the result out of the lambda.
            ui.syncExec(() -> found[0] = find(controls(ui), type, text));
            if (found[0] != null)
            {
                return found[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing " + text);
    }

    private static void collect(Control control, List<Control> found)
    {
        found.add(control);
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                collect(child, found);
            }
        }
    }

    private static Control find(List<Control> controls, Class<?> type, String text)
    {
        for (Control control : controls)
        {
            // The type passed must be Button or Text, since any other matching control is cast to
            // Text; disposed controls are skipped, and contains means a longer label that includes
            // the text also matches.
            if (type.isInstance(control) && !control.isDisposed()
                    && (control instanceof Button ? ((Button) control).getText() : ((Text) control).getText()).contains(text))
            {
                return control;
            }
        }
        return null;
    }
}
