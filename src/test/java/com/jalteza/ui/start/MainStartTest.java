package com.jalteza.ui.start;

import static org.junit.Assert.*;

import bsh.Interpreter;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.ui.Main;
import com.jalteza.ui.identitywizard.LicenseKeyPage;
import com.jalteza.ui.identitywizard.WelcomePage;
import com.jalteza.ui.wizard.Wizard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import standin.server.GlobalServerStandIn;

/**
 * The program's start (Main.main) on a fresh data directory with the console preference set, as a
 * user meets it: console commands on the live context, the identity wizard's checks, the licence
 * refused by the server stand-in, a second start told that one runs, and cancelling.
 */
public class MainStartTest
{
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("ClientResources");
    private final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
    private Display display;
    private Wizard wizard;

    @Test(timeout = 180000)
    public void startRunsToTheRefusedLicenceAndCancelEndsIt() throws Exception
    {
        File appdir = Files.createTempDirectory("ice-start").toFile();
        String prefs = new String(getClass().getResourceAsStream("/default_system_prefs.properties").readAllBytes(), StandardCharsets.UTF_8);
        Files.write(new File(appdir, "system_prefs.properties").toPath(),
                prefs.replace("beanshell.on.startup=false", "beanshell.on.startup=true").getBytes(StandardCharsets.UTF_8));
        System.setProperty("ice.network.mode", "local");
        System.setProperty("ice.user.appdir", appdir.getPath());
        GlobalServerStandIn server = DomainTestSupport.startServer(); // null: one runs already (bin/ice)
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread main = new Thread(() -> Main.main(new String[0]), "ice-main");
        main.setDaemon(false); // as a process's main thread, whose threads inherit it
        main.start();
        try
        {
            while ((display = Display.findDisplay(main)) == null || Main.getShell() == null)
            {
                Thread.sleep(50);
            }
            display.asyncExec(() -> ForkedStart.answerMessageBoxes(display, dialogs, false));

            // the console opened at start, on the live context
            Interpreter bsh = ForkedStart.consoleInterpreter(60000);
            bsh.eval("printSynopsis(localMachine);");
            bsh.eval("dumpEntity(com.jalteza.domain.identity.MachineEntityRepository.class);");
            bsh.eval("setLogLevel(org.apache.log4j.Level.WARN, \"com.jalteza.application.command\");");
            assertEquals(Level.WARN, Logger.getLogger(com.jalteza.application.command.BeanShellCommand.class).getEffectiveLevel());
            String console = ForkedStart.settledConsoleText();
            assertTrue(console, console.contains("Machine ID") && console.contains("Number of Entities in Repository: 1"));

            // the wizard: an invalid address is refused, a valid one leads to the licence page
            wizard = ui(() -> {
                for (Shell shell : display.getShells())
                {
                    if (shell instanceof Wizard && shell.isVisible())
                    {
                        return (Wizard) shell;
                    }
                }
                return null;
            }, 60000);
            List<Text> fields = ui(() -> texts(wizard.getCurrentPage(), new ArrayList<Text>()), 5000);
            next("not-an-address", fields.get(0), "changeemail.errorbademail.title");
            assertTrue(ui(() -> wizard.getCurrentPage(), 5000) instanceof WelcomePage);
            assertEquals("vm-test", ui(() -> {
                fields.get(1).setText("vm-test");
                return fields.get(1).getText();
            }, 5000));
            next("jdoe@example.com", fields.get(0), null);
            ui(() -> wizard.getCurrentPage() instanceof LicenseKeyPage ? wizard.getCurrentPage() : null, 30000);

            // the licence key goes to the server stand-in, which refuses it, and the page says so
            Text key = ui(() -> texts(wizard.getCurrentPage(), new ArrayList<Text>()).get(0), 5000);
            next("ABCD-1234-EFGH-5678", key, "license.error.badkey.title");
            assertTrue(ui(() -> wizard.getCurrentPage(), 5000) instanceof LicenseKeyPage);

            String log = new String(Files.readAllBytes(new File(appdir, "nextpage.log").toPath()), StandardCharsets.UTF_8);
            assertTrue(log.contains("Started UI context") && log.contains("Create menu factory"));

            // a second start on this data directory is told that one runs, and ends
            Object[] second = ForkedStart.run(appdir, "", "dialogs", Main.class.getName());
            assertEquals(second[1].toString(), 0, second[0]);
            assertTrue(second[1].toString(), second[1].toString().contains(
                    "DIALOG " + TEXT.getString("global.dialogtitle") + "|" + TEXT.getString("alreadyrunning.error.message")));

            // cancelling (confirmed) ends the program: layers stopped, lock released, console closed
            press("cancelButton");
            main.join(60000);
            assertFalse(main.isAlive());
            assertTrue(dialogs.toString(), dialogs.get(dialogs.size() - 1).startsWith(TEXT.getString("nextpagesetup.allscreens.cancel.title")));
            try (FileChannel channel = FileChannel.open(new File(appdir, "NextPageDirectoryLock").toPath(), StandardOpenOption.WRITE);
                    FileLock lock = channel.tryLock())
            {
                assertNotNull(lock);
            }
            for (java.awt.Frame frame : java.awt.Frame.getFrames())
            {
                assertFalse(frame.isDisplayable());
            }
            // and no thread of the program's is left to keep its process alive
            assertEquals("[]", lingering(before, 10000));
        }
        finally
        {
            if (main.isAlive() && display != null && !display.isDisposed())
            {
                display.asyncExec(Main::shutDown);
                main.join(30000);
            }
            if (server != null)
            {
                server.stop();
            }
            DomainTestSupport.delete(appdir);
        }
    }

    /** The non-daemon threads, other than those given, that still run after the wait, with their stacks. */
    private static String lingering(Set<Thread> before, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<String> left = new ArrayList<String>();
        do
        {
            left.clear();
            Thread.sleep(100);
            for (Thread thread : Thread.getAllStackTraces().keySet())
            {
                if (!thread.isDaemon() && !before.contains(thread))
                {
                    left.add(thread.getName() + Arrays.toString(thread.getStackTrace()));
                }
            }
        }
        while (!left.isEmpty() && System.currentTimeMillis() < end);
        return left.toString();
    }

    /** Types into the field and presses Next, waiting for the message box with the given title. */
    private void next(String value, Text field, String dialogTitleKey) throws Exception
    {
        int before = dialogs.size();
        assertTrue(ui(() -> {
            field.setText(value);
            return wizardButton("nextButton").isEnabled();
        }, 5000));
        press("nextButton");
        if (dialogTitleKey != null)
        {
            long end = System.currentTimeMillis() + 30000;
            while (dialogs.size() == before && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertTrue(dialogs.toString(), dialogs.size() > before && dialogs.get(before).startsWith(TEXT.getString(dialogTitleKey) + "|"));
        }
    }

    /** Presses the wizard's button as a click does; the handler may open a message box. */
    private void press(String name)
    {
        display.asyncExec(() -> {
            try
            {
                wizardButton(name).notifyListeners(SWT.Selection, new Event());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    private Button wizardButton(String name) throws Exception
    {
        Field field = Wizard.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Button) field.get(wizard);
    }

    private static List<Text> texts(Control control, List<Text> found)
    {
        if (control instanceof Text && (control.getStyle() & SWT.SINGLE) != 0)
        {
            found.add((Text) control);
        }
        if (control instanceof Composite)
        {
            for (Control child : ((Composite) control).getChildren())
            {
                texts(child, found);
            }
        }
        return found;
    }

    /** Runs the call on the display thread until it gives a non-null value. */
    private <T> T ui(Callable<T> call, long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            Object[] result = new Object[1];
            display.syncExec(() -> {
                try
                {
                    result[0] = call.call();
                }
                catch (Exception e)
                {
                    result[0] = e;
                }
            });
            if (result[0] instanceof Exception)
            {
                throw (Exception) result[0];
            }
            if (result[0] != null)
            {
                @SuppressWarnings("unchecked")
                T value = (T) result[0];
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
