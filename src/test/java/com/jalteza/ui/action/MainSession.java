package com.jalteza.ui.action;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.DomainTestSupport;
import com.jalteza.ui.LocalIdentityFixture;
import com.jalteza.ui.Main;
import com.jalteza.ui.UIContext;
import com.jalteza.ui.widget.dashboard.Dashboard;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import com.jalteza.ui.widget.dashboard.tree.WatchTree;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import standin.server.GlobalServerStandIn;

/**
 * Test support: Main.main run on its own thread (it owns the display there) on a data directory
 * made by LocalIdentityFixture, with the global server stand-in on its loopback port; waits for
 * the dashboard Main opens. close() ends the program the way its user does when it still runs.
 */
public class MainSession
{
    public final File dir;
    public final Thread thread;
    public volatile Throwable failure;
    private GlobalServerStandIn server;

    public MainSession() throws Exception
    {
        this("");
    }

    /** As above; systemPrefs (properties lines) are added to the data directory's system preferences. */
    public MainSession(String systemPrefs) throws Exception
    {
        dir = LocalIdentityFixture.create();
        java.nio.file.Files.write(new File(dir, "system_prefs.properties").toPath(), ("\n" + systemPrefs + "\n").getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        server = DomainTestSupport.startServer(); // null: one is already there and serves
        Main.setDashboard(null);
        thread = new Thread("Main")
        {
            public void run()
            {
                try
                {
                    Main.main(new String[0]);
                }
                catch (Throwable t)
                {
                    failure = t;
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        waitFor("dashboard", 30000, new Condition()
        {
            public boolean holds()
            {
                return Main.getDashboard() != null || !thread.isAlive();
            }
        });
        if (!thread.isAlive())
        {
            String log = new String(java.nio.file.Files.readAllBytes(new File(dir, "nextpage.log").toPath()));
            close();
            throw new AssertionError("Main ended: " + log.substring(Math.max(0, log.length() - 3000)), failure);
        }
    }

    /** Waits until the program sees the global server (the stand-in) as reachable. */
    public void waitForConnection() throws Exception
    {
        final com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor monitor =
                (com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor) appContext()
                        .getService(com.jalteza.domain.monitor.GlobalServicesAvailabilityMonitor.class);
        waitFor("connection", 20000, new Condition()
        {
            public boolean holds()
            {
                return monitor.getAvailabilityState().isConnected();
            }
        });
    }

    public Display display()
    {
        return Main.getShell() == null || Main.getShell().isDisposed() ? null : Main.getShell().getDisplay();
    }

    public UIContext uiContext() throws Exception
    {
        Field field = Main.class.getDeclaredField("uiContext");
        field.setAccessible(true);
        return (UIContext) field.get(null);
    }

    public ApplicationContext appContext() throws Exception
    {
        return (ApplicationContext) uiContext().getContext(ApplicationContext.class);
    }

    /** Runs the block on the display thread and hands back what it threw. */
    public void ui(final Block block) throws Exception
    {
        final Throwable[] thrown = new Throwable[1];
        display().syncExec(new Runnable()
        {
            public void run()
            {
                try
                {
                    block.run();
                }
                catch (Throwable t)
                {
                    thrown[0] = t; // not into Main's loop, which would take it for a panic
                }
            }
        });
        if (thrown[0] instanceof Error) throw (Error) thrown[0];
        if (thrown[0] != null) throw (Exception) thrown[0];
    }

    public interface Block
    {
        void run() throws Exception;
    }

    /**
     * Chooses an entry of one of the dashboard's menus (menu and item named by their text) as the
     * user does: the menu is shown (which fills it) and the item selected. Call on the display
     * thread.
     */
    public static void choose(Dashboard dashboard, String menuText, String itemText)
    {
        Menu bar = dashboard.getMenuBar();
        for (MenuItem top : bar.getItems())
        {
            if (!top.getText().equals(menuText)) continue;
            Menu menu = top.getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            StringBuilder texts = new StringBuilder();
            for (MenuItem item : menu.getItems())
            {
                texts.append('[').append(item.getText()).append(']');
                if (item.getText().replace("&", "").equals(itemText))
                {
                    if (!item.getEnabled()) throw new AssertionError(itemText + " is disabled");
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
            throw new AssertionError("no " + itemText + " in " + menuText + ": " + texts);
        }
        throw new AssertionError("no menu " + menuText);
    }

    /**
     * When a shell titled title opens (checked every 100 ms from a display timer, which also runs
     * inside modal loops), runs handler on it once; done[0] counts the handled shells.
     */
    public static void whenShell(final Display display, final String title, final ShellHandler handler, final int[] done)
    {
        display.timerExec(100, new Runnable()
        {
            Shell seen;

            public void run()
            {
                for (Shell shell : display.getShells())
                {
                    if (shell.isVisible() && title.equals(shell.getText()))
                    {
                        // handled on the tick after the one that first sees it open, so that its
                        // open() (which may run events itself) has returned
                        if (shell == seen)
                        {
                            handler.handle(shell);
                            done[0]++;
                            return;
                        }
                        seen = shell;
                    }
                }
                if (!display.isDisposed()) display.timerExec(100, this);
            }
        });
    }

    public interface ShellHandler
    {
        void handle(Shell shell);
    }

    /** The first control of the type (and with the text, if given) under the composite. */
    public static Control find(Composite parent, Class type, String text)
    {
        for (Control child : parent.getChildren())
        {
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) return child;
            if (child instanceof Composite)
            {
                Control found = find((Composite) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String textOf(Control control)
    {
        if (control instanceof Button) return ((Button) control).getText();
        if (control instanceof Label) return ((Label) control).getText();
        if (control instanceof Text) return ((Text) control).getText();
        return null;
    }

    /** Selects the widget as a click does. */
    public static void click(Widget widget)
    {
        if (widget instanceof Button && (((Button) widget).getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
            ((Button) widget).setSelection(!((Button) widget).getSelection());
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Types into the text field as the user does (the text, then a key release). */
    public static void type(Text text, String value)
    {
        text.setText(value);
        Event key = new Event();
        key.character = value.isEmpty() ? 0 : value.charAt(value.length() - 1);
        text.notifyListeners(SWT.KeyUp, key);
    }

    /** The dashboard's tree of groups and documents. */
    public static WatchTree tree(Dashboard dashboard)
    {
        return (WatchTree) find(dashboard, WatchTree.class, null);
    }

    /** Selects the tree item (found by its label) as a click does. */
    public static TreeItem select(Dashboard dashboard, String label)
    {
        WatchTree tree = tree(dashboard);
        TreeItem item = item(tree.getItems(), label);
        if (item == null) throw new AssertionError("no " + label + " in " + tree.getTestRendering());
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
        return item;
    }

    private static TreeItem item(TreeItem[] items, String label)
    {
        for (TreeItem item : items)
        {
            if (item.getText().equals(label)) return item;
            TreeItem found = item(item.getItems(), label);
            if (found != null) return found;
        }
        return null;
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Ends the program (Main.shutDown, as the Exit entry does) if it still runs, and cleans up. */
    public void close() throws Exception
    {
        try
        {
            Display display = display();
            if (thread.isAlive() && display != null)
            {
                display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        Main.shutDown();
                    }
                });
            }
            thread.join(30000);
        }
        finally
        {
            if (server != null) server.stop();
            LocalIdentityFixture.delete(dir);
        }
    }
}
