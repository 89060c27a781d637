/*
 * Drives the running dashboard through its menus in one program session shared by all tests of the
 * class, checking results in the tree's and recent list's test renderings, in stored preferences
 * and in the local identity. Every step that touches widgets runs in a MainSession.Block on the UI
 * thread through session.ui, while waiting happens on the test thread through MainSession.waitFor,
 * so the program's event loop keeps running in between. Dialogs are prepared before the menu entry
 * that opens them: whenShell, GtkDialogs.answer and chooseFile are set up first, then the entry is
 * chosen. Because the session is shared, groups, documents and preferences made by one test remain
 * for the next, and the static closing flag must be cleared to stop the dialog closer that
 * closeDialogs starts.
 */
package com.jalteza.ui.widget.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.ui.Main;
import com.jalteza.ui.action.MainSession;
import com.jalteza.ui.action.SendMailAttachmentAction;
import com.jalteza.ui.widget.AboutDialog;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Button;
import com.jalteza.ui.widget.dashboard.list.WatchList;
import com.jalteza.ui.widget.dashboard.tree.WatchTreeModel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dashboard's jobs, each reached through the dashboard's menus as its user reaches them, in
 * the program Main starts on a data directory holding a local identity.
 */
public class DashboardJobsTest
{
    /**
     * Opened once in start and closed once in stop; every test reaches the program through it.
     */
    private static MainSession session;
    private static Dashboard dashboard;

    @BeforeClass
    public static void start() throws Exception
    {
        // The session is created before Main is asked for the dashboard, so that the program is
        // running when getDashboard is called.
        session = new MainSession();
        dashboard = Main.getDashboard();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // If the session's constructor threw, session stays null and there is nothing to close.
        if (session != null) session.close();
    }

    @Test(timeout = 60000)
    public void idleDashboardPaintsNothing() throws Exception
    {
        // no paint handler asks for another paint
        final java.util.concurrent.atomic.AtomicInteger paints = new java.util.concurrent.atomic.AtomicInteger();
        // A display filter sees every Paint event of every widget before the widgets' own
        // listeners, so one counter covers the whole program.
        final Listener count = e -> paints.incrementAndGet();
        session.ui(() -> session.display().addFilter(SWT.Paint, count));
        try
        {
            // Idle means one full second with no paint: for example counts of 41 before and 41
            // after the sleep make the condition hold, and the wait fails only if no such second
            // comes within 20 s.
            MainSession.waitFor("the idle dashboard to stop painting", 20000, () -> {
                int before = paints.get();
                Thread.sleep(1000);
                return before == paints.get();
            });
        }
        finally
        {
            // Removed in finally so the counter stops running even when the wait fails, since
            // later tests share this display.
            session.ui(() -> session.display().removeFilter(SWT.Paint, count));
        }
    }

    @Test(timeout = 60000)
    public void createRenameAndRemoveGroup() throws Exception
    {
        // whenShell counts handled New Group dialogs into done, and the assertion after the block
        // expects exactly one.
        final int[] done = new int[1];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // The handler is registered before the menu entry is chosen, because choosing it
                // is what opens the dialog.
                MainSession.whenShell(dashboard.getDisplay(), "New Group", new MainSession.ShellHandler()
                {
                    public void handle(Shell shell)
                    {
                        MainSession.type((Text) MainSession.find(shell, Text.class, null), "Proposals");
                        MainSession.click(MainSession.find(shell, Button.class, "OK"));
                    }
                }, done);
                // The New Group entry is used with My Documents selected.
                MainSession.select(dashboard, "My Documents");
                MainSession.choose(dashboard, "Actions", "New Group...");
            }
        });
        assertEquals(1, done[0]);
        // The tree's rendering shows each row as label="...", so the new group appears as that
        // attribute once the tree has settled.
        waitForRendering("label=\"Proposals\"", true);

        session.ui(new MainSession.Block()
        {
            public void run()
            {
                MainSession.select(dashboard, "Proposals");
                MainSession.choose(dashboard, "Actions", "Rename Group");
                // Renaming opens an inline Text editor in the tree; it is found as the first Text
                // under the tree.
                Text editor = (Text) MainSession.find(MainSession.tree(dashboard), Text.class, null);
                editor.setText("Bids");
                // A Traverse event with TRAVERSE_RETURN is what Enter sends, and it ends the
                // inline edit with the typed name.
                Event enter = new Event();
                enter.detail = SWT.TRAVERSE_RETURN;
                editor.notifyListeners(SWT.Traverse, enter);
            }
        });
        waitForRendering("label=\"Bids\"", true);

        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // Set up before the menu choice so that a message box the removal opens is
                // answered with OK; the count array is not read afterwards.
                GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 1, new int[1]);
                MainSession.select(dashboard, "Bids");
                MainSession.choose(dashboard, "Actions", "Remove Group");
            }
        });
        // With false the wait holds once the label is gone and the tree has stopped changing.
        waitForRendering("label=\"Bids\"", false);
    }

    @Test(timeout = 60000)
    public void viewMenuCollapsesExpandsRefreshesAndKeepsOnTop() throws Exception
    {
        // Waits for My Documents to be shown so the View entries have a group to act on.
        waitForRendering("label=\"My Documents\"", true);
        // viewChoice reads the first group's state right after each entry, so Collapse All must
        // leave it closed and Expand All must open it.
        assertFalse(viewChoice("Collapse All"));
        assertTrue(viewChoice("Expand All"));
        final boolean[] onTop = new boolean[2];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // The entry is chosen twice in one block: it toggles, so the flag reads true and
                // then false, and the window ends as it began.
                MainSession.choose(dashboard, "View", "Always on Top");
                onTop[0] = dashboard.isAlwaysOnTop();
                MainSession.choose(dashboard, "View", "Always on Top");
                onTop[1] = dashboard.isAlwaysOnTop();
            }
        });
        assertTrue(onTop[0]);
        assertFalse(onTop[1]);
        // Refresh is checked only for completing and for the tree settling with My Documents still
        // in it.
        viewChoice("Refresh");
    }

    /** Chooses the View menu's entry with the first group selected; tells if it is expanded. */
    private static boolean viewChoice(final String entry) throws Exception
    {
        // The one-element array carries the state out of the block, which runs on the UI thread.
        final boolean[] expanded = new boolean[1];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                MainSession.select(dashboard, "My Documents");
                MainSession.choose(dashboard, "View", entry);
                // Reads the model's DisplayAdapter behind the tree's first row, not the widget, so
                // this is the group's own expanded state.
                expanded[0] = firstGroup().isExpanded();
            }
        });
        // the group's change reaches the tree through the event bus
        waitForRendering("label=\"My Documents\"", true);
        return expanded[0];
    }

    @Test(timeout = 60000)
    public void preferencesDialogSavesEachTab() throws Exception
    {
        // Counts the message boxes answered while the dialog is saved; exactly one is expected.
        final int[] refused = new int[1];
        inPreferences(new MainSession.ShellHandler()
        {
            public void handle(Shell shell)
            {
                // Each of the three check boxes is flipped by a click, and the asserts below
                // expect all three stored as false.
                MainSession.click(MainSession.find(shell, Button.class, "Anyone can edit"));
                Text name = (Text) MainSession.find(shell, Text.class, "Tester");
                name.setText("Tess Ter");
                // A FocusOut is sent by hand after setText, as leaving the field would.
                name.notifyListeners(SWT.FocusOut, new Event());
                MainSession.click(MainSession.find(shell, Button.class, "Show notifications only when asked"));
                MainSession.click(MainSession.find(shell, Button.class, "Show the dashboard when NextPage starts"));
                // the new name goes to the server, which holds no identity (the stand-in):
                // its refusal is shown and the dialog stays open until cancelled
                GtkDialogs.answer(shell.getDisplay(), SWT.OK, 1, refused);
                MainSession.click(MainSession.find(shell, Button.class, "OK"));
                // If OK leaves the dialog open, Cancel closes it so the handler can return and
                // whenShell's count can reach one.
                if (!shell.isDisposed()) MainSession.click(MainSession.find(shell, Button.class, "Cancel"));
            }
        });
        // Read after the dialog is gone: the check boxes must be saved even though the new name is
        // refused.
        UserPreferenceManager prefs = (UserPreferenceManager) session.appContext().getService(UserPreferenceManager.class);
        assertFalse(prefs.getBoolean("iHaveEditControlByDefault", true));
        assertFalse(prefs.getBoolean("notification.proactive.delivery.on", true));
        assertFalse(prefs.getBoolean("dashboard.show.on.startup", true));
        IdentityManager identities = (IdentityManager) session.appContext().getService(IdentityManager.class);
        assertEquals(1, refused[0]);
        // The refused name is not kept; the local identity still carries Tester.
        assertEquals("Tester", identities.getLocalIdentity().getDisplayName());
    }

    /** A name typed and sent with Enter while its field still has the focus goes with the save. */
    @Test(timeout = 60000)
    public void preferencesDialogSavesANameConfirmedWithEnter() throws Exception
    {
        final int[] refused = new int[1];
        inPreferences(new MainSession.ShellHandler()
        {
            public void handle(Shell shell)
            {
                // The field is found by the name it already shows, the local identity's Tester.
                Text name = (Text) MainSession.find(shell, Text.class, "Tester");
                name.setText("Tess Ter");
                // the server stand-in refuses the new name, which shows it was sent
                GtkDialogs.answer(shell.getDisplay(), SWT.OK, 1, refused);
                // Enter presses the default button while the focus stays in the field
                MainSession.click(shell.getDefaultButton());
                // Cancel closes the dialog if the save left it open, so the handler returns.
                if (!shell.isDisposed()) MainSession.click(MainSession.find(shell, Button.class, "Cancel"));
            }
        });
        // One answered box shows the name went out with the save, although the field never
        // received a FocusOut.
        assertEquals("the new name is sent", 1, refused[0]);
    }

    /** Opens Tools > Preferences... and has the handler work the dialog; fails if it never shows. */
    private static void inPreferences(final MainSession.ShellHandler handler) throws Exception
    {
        // The handler runs inside whenShell, and done must reach exactly one, so the test fails if
        // the Preferences dialog never appears.
        final int[] done = new int[1];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                MainSession.whenShell(dashboard.getDisplay(), "NextPage Preferences", handler, done);
                MainSession.choose(dashboard, "Tools", "Preferences...");
            }
        });
        assertEquals(1, done[0]);
    }

    @Test(timeout = 60000)
    public void aboutDialogOpens() throws Exception
    {
        // Collects the title of every shell shown while the filter is installed.
        final List<String> shown = new ArrayList<String>();
        final String[] licence = new String[1];
        // read as the dialog shows: it closes itself when deactivated, which a busy machine may do at once
        final Listener recorder = new Listener()
        {
            public void handleEvent(Event event)
            {
                // SWT.Show is delivered for controls as well as shells; only shells are recorded.
                if (!(event.widget instanceof Shell)) return;
                final Shell shell = (Shell) event.widget;
                shown.add(shell.getText());
                if (!(shell instanceof AboutDialog)) return;
                try
                {
                    // The line is read from the shown dialog instance by reflection as soon as it
                    // appears.
                    Field line = AboutDialog.class.getDeclaredField("LICENSE_TITLE"); // the licence line it draws
                    line.setAccessible(true);
                    licence[0] = (String) line.get(shell);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
                // The close is posted rather than done inside the filter, so it runs after the
                // Show event has been handled.
                shell.getDisplay().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if (!shell.isDisposed()) shell.close();
                    }
                });
            }
        };
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // The filter goes on before the menu choice so the dialog's first Show is caught.
                dashboard.getDisplay().addFilter(SWT.Show, recorder);
                MainSession.choose(dashboard, "Help", "About NextPage");
            }
        });
        MainSession.waitFor("about dialog", 10000, new MainSession.Condition()
        {
            public boolean holds()
            {
                // Both must be seen: the dialog's title among the shown shells and the licence
                // line read from it.
                return shown.contains("About NextPage") && licence[0] != null;
            }
        });
        // the licence line carries the local licence's expiry date
        java.util.Calendar expiry = java.util.Calendar.getInstance();
        expiry.setTime(((IdentityManager) session.appContext().getService(IdentityManager.class)).getLocalIdentity().getLicense().getExpirationDate());
        // Only the year of the local licence's expiration date is compared, as String.valueOf
        // writes it, so the check does not depend on the line's date format.
        assertTrue(licence[0], licence[0].contains(String.valueOf(expiry.get(java.util.Calendar.YEAR))));
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // Removed on the UI thread so later dialogs are neither recorded nor closed.
                dashboard.getDisplay().removeFilter(SWT.Show, recorder);
            }
        });
    }

    @Test(timeout = 60000)
    public void registrationDialogSendsKeyAndServerRefusesIt() throws Exception
    {
        // done counts handled registration dialogs and answered the message boxes answered with
        // OK.
        final int[] done = new int[1];
        final int[] answered = new int[1];
        final boolean[] stayedOpen = new boolean[1];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                MainSession.whenShell(dashboard.getDisplay(), "Register NextPage", new MainSession.ShellHandler()
                {
                    public void handle(Shell shell)
                    {
                        ((Text) MainSession.find(shell, Text.class, null)).setText("AAAA-BBBB-CCCC-DDDD");
                        // A message box raised by the Register button is answered with OK.
                        GtkDialogs.answer(shell.getDisplay(), SWT.OK, 1, answered);
                        MainSession.click(MainSession.find(shell, Button.class, "Register"));
                        // Read right after Register returns; an open dialog here means the key was
                        // not accepted.
                        stayedOpen[0] = !shell.isDisposed();
                        // Closing it lets the handler return and done reach one.
                        if (!shell.isDisposed()) shell.close();
                    }
                }, done);
                MainSession.choose(dashboard, "Tools", "Register...");
            }
        });
        // Waits up to 20 s for the handler to have run once.
        MainSession.waitFor("registration dialog", 20000, new MainSession.Condition()
        {
            public boolean holds()
            {
                return done[0] == 1;
            }
        });
        assertTrue("refused: the dialog stays open for another key", stayedOpen[0]);
        IdentityManager identities = (IdentityManager) session.appContext().getService(IdentityManager.class);
        // The typed key must not have become the local identity's licence key.
        assertFalse("AAAA-BBBB-CCCC-DDDD".equals(identities.getLocalIdentity().getLicenseKey()));
    }

    @Test(timeout = 90000)
    public void documentsDroppedOnAGroupAreAddedAndRemovedAndTheRecentListClears() throws Exception
    {
        // Up to three message boxes raised while adding the document are answered with OK and
        // counted here.
        final int[] answered = new int[1];
        try
        {
            final File file = newWordFile("Proposal.doc");
            // Documents are added only after the session reports its connection.
            session.waitForConnection();
            session.ui(new MainSession.Block()
            {
                public void run() throws Exception
                {
                    GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 3, answered);
                    // Any other dialog that opens in the next 20 s is closed, so none can hold the
                    // drop.
                    closeDialogs(dashboard, 20000);
                    drop(dashboard, "My Documents", file);
                }
            });
            // The document's row carries the file name without its extension.
            waitForRendering("label=\"Proposal\"", true);
        }
        finally
        {
            // Both stop in finally so that neither the closer nor the answerer acts in later
            // tests, even when the wait fails; answered set to 3 is the answerer's stop signal.
            closing = false;
            answered[0] = 3; // stops its message box answerer
        }

        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // A message box the removal opens is answered with OK.
                GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 1, new int[1]);
                MainSession.select(dashboard, "Proposal");
                MainSession.choose(dashboard, "Actions", "Remove from Group");
            }
        });
        waitForRendering("label=\"Proposal\"", false);

        final String[] recent = new String[2];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                // The recent list is read before clearing; it must list the document added above.
                recent[0] = ((WatchList) MainSession.find(dashboard, WatchList.class, null)).getTestRendering();
                GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 1, new int[1]);
                MainSession.choose(dashboard, "View", "Clear Recent Activity");
            }
        });
        assertTrue("the opened document is listed: " + recent[0], recent[0].contains("Proposal"));
        // The list is polled until the row is gone, each reading made on the UI thread.
        MainSession.waitFor("cleared list", 10000, new MainSession.Condition()
        {
            public boolean holds() throws Exception
            {
                session.ui(new MainSession.Block()
                {
                    public void run()
                    {
                        recent[1] = ((WatchList) MainSession.find(dashboard, WatchList.class, null)).getTestRendering();
                    }
                });
                return !recent[1].contains("Proposal");
            }
        });
    }

    @Test(timeout = 120000)
    public void documentAddedThroughTheFileDialogOpensAndGoesByEmail() throws Exception
    {
        // Builds a .doc file in the session's directory that the program can add and open.
        final File file = newWordFile("Budget.doc");
        // Windows opens a file with the command its type's class names in the registry: here one
        // that links to the file it is given
        final File opened = new File(session.dir, "opened");
        Win32Impl win32 = new Win32Impl();
        // The empty value name sets each key's default value: .doc points at the Test.Document
        // class, and that class's open command is the link command.
        win32.setRegistryKeyAndValue(Integer.MIN_VALUE, ".doc", "", "Test.Document", 1);
        // %1 is the path of the file being opened, so the link's target ends in the file's name,
        // which assertOpened checks.
        win32.setRegistryKeyAndValue(Integer.MIN_VALUE, "Test.Document\\shell\\open\\command", "",
                "ln -s \"%1\" \"" + opened + "\"", 1);
        final int[] chosen = new int[1];
        final int[] answered = new int[1];
        try
        {
            session.waitForConnection();
            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    // chooseFile answers the file dialog with the file's path and counts it in
                    // chosen; exactly one answer is expected.
                    GtkDialogs.chooseFile(dashboard.getDisplay(), file.getPath(), chosen);
                    GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 3, answered);
                    closeDialogs(dashboard, 20000);
                    MainSession.select(dashboard, "My Documents");
                    MainSession.choose(dashboard, "Actions", "Add Documents...");
                }
            });
            assertEquals(1, chosen[0]);
            // The added document appears in the tree under its name without the extension.
            waitForRendering("label=\"Budget\"", true);
        }
        finally
        {
            closing = false;
            answered[0] = 3;
        }

        session.ui(new MainSession.Block()
        {
            public void run()
            {
                MainSession.select(dashboard, "Budget");
                MainSession.choose(dashboard, "Actions", "Open");
            }
        });
        // Opening through the Actions menu must run the registry command and create the link.
        assertOpened(opened, file);

        // a double click on its row in the recent list opens the file itself
        Files.delete(opened.toPath());
        // The recent row may not be listed yet, so the search repeats until a row starting with
        // Budget has been double-clicked; the link was deleted first so the next check sees only
        // this open.
        MainSession.waitFor("recent row", 10000, new MainSession.Condition()
        {
            public boolean holds() throws Exception
            {
                final boolean[] clicked = new boolean[1];
                session.ui(new MainSession.Block()
                {
                    public void run()
                    {
                        WatchList list = (WatchList) MainSession.find(dashboard, WatchList.class, null);
                        for (int i = 0; i < list.getItemCount() && !clicked[0]; i++)
                        {
                            if (!list.getItem(i).getText().startsWith("Budget")) continue;
                            list.setSelection(i);
                            // DefaultSelection is the event SWT sends for a double click or Enter
                            // on an item.
                            list.notifyListeners(SWT.DefaultSelection, new Event());
                            clicked[0] = true;
                        }
                    }
                });
                return clicked[0];
            }
        });
        assertOpened(opened, file);

        // no mail program here: the mailto link goes to the desktop (GIO), which refuses it, and
        // the program tells so and logs the link (read from the logger: the log file rolls over)
        final int[] refused = new int[1];
        // StringBuffer because log events may be appended on another thread than the one reading
        // the result.
        final StringBuffer logged = new StringBuffer();
        AppenderSkeleton recorder = new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                // Only events with a throwable are kept; the link is looked for in the throwable's
                // message.
                if (event.getThrowableInformation() != null) logged.append(event.getThrowableInformation().getThrowable().getMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                // The appender reads events directly and needs no layout.
                return false;
            }
        };
        // Attached to the logger of the action that sends mail, and removed in finally.
        Logger.getLogger(SendMailAttachmentAction.class).addAppender(recorder);
        try
        {
            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    GtkDialogs.answer(dashboard.getDisplay(), SWT.OK, 1, refused);
                    MainSession.select(dashboard, "Budget");
                    MainSession.choose(dashboard, "Actions", "Send in E-mail");
                }
            });
        }
        finally
        {
            Logger.getLogger(SendMailAttachmentAction.class).removeAppender(recorder);
        }
        // Exactly one message box telling of the refusal is expected.
        assertEquals(1, refused[0]);
        // The message must end in the mailto link whose subject is the file name and whose
        // attachment is an absolute path ending in Budget.doc, wrapped in doubled quotes.
        assertTrue(logged.toString(), logged.toString().matches(".*: mailto:\\?subject=Budget\\.doc&attachment=\"\"/.*/Budget\\.doc\"\""));
    }

    /** Waits for the program the registry associates with .doc files to have opened file. */
    private static void assertOpened(final File opened, File file) throws Exception
    {
        // The link appears only once the associated command has run, so it is polled for up to 10
        // s.
        MainSession.waitFor("the associated program", 10000, new MainSession.Condition()
        {
            public boolean holds()
            {
                return Files.isSymbolicLink(opened.toPath());
            }
        });
        // Only the file name of the link's target is compared, not its directory.
        assertEquals(file.getName(), Files.readSymbolicLink(opened.toPath()).getFileName().toString());
    }

    /** What a drop of the file on the group hands on to the dashboard tree's model. */
    static void drop(Dashboard dashboard, String group, File file) throws Exception
    {
        // The drop is handed directly to the tree model's drop handler, read from the treeModel
        // field by reflection, with the selected group's TreePath and a copy operation, without a
        // real drag.
        Field model = Dashboard.class.getDeclaredField("treeModel");
        model.setAccessible(true);
        // select returns the group's tree item, whose data is its TreePath.
        TreePath path = (TreePath) MainSession.select(dashboard, group).getData();
        ((WatchTreeModel) model.get(dashboard)).dndHandleDropFileTransfer(path, new String[] {file.getPath()}, DND.DROP_COPY, 0);
    }

    /** Set false: the dialog closer stops. */
    static volatile boolean closing;

    /** Closes every other dialog that opens (not the dashboard, main shell or notifications) for a while. */
    static void closeDialogs(final Dashboard dashboard, final long millis)
    {
        final Display display = dashboard.getDisplay();
        // The closer runs until this deadline or until closing is cleared, whichever comes first.
        final long end = System.currentTimeMillis() + millis;
        closing = true;
        // One timer runs every 200 ms and schedules itself again with this, so a single chain of
        // runs exists per call.
        display.timerExec(200, new Runnable()
        {
            public void run()
            {
                if (!closing) return;
                for (Shell shell : display.getShells())
                {
                    // Only visible shells are closed, and the dashboard, main shell and
                    // notification dialogs are spared.
                    if (shell != dashboard && shell != Main.getShell() && shell.isVisible()
                            && !(shell instanceof com.jalteza.ui.widget.NotificationDialog)) shell.close();
                }
                // Rescheduled only while closing is set, time remains and the display is alive.
                if (closing && System.currentTimeMillis() < end && !display.isDisposed()) display.timerExec(200, this);
            }
        });
    }

    /** An empty Word file (OLE2 compound file) that the program can stamp. */
    private static File newWordFile(String name) throws Exception
    {
        // Arrays.copyOf pads the name's bytes with zeros, or cuts them, to exactly 512 bytes,
        // which are passed to DomainTestSupport.newWordFile as content.
        return DomainTestSupport.newWordFile(session.dir, name, java.util.Arrays.copyOf(name.getBytes(), 512));
    }

    private static DisplayAdapter firstGroup()
    {
        // The first tree item's data is a TreePath, whose own data is the group's DisplayAdapter.
        return (DisplayAdapter) ((TreePath) MainSession.tree(dashboard).getItem(0).getData()).getData();
    }

    /** The tree's own test rendering (labels, tooltips, selection). */
    private static String treeRendering() throws Exception
    {
        final String[] rendering = new String[1];
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                try
                {
                    rendering[0] = MainSession.tree(dashboard).getTestRendering();
                }
                catch (RuntimeException whileRebuilt) // the tree's test rendering fails mid-rebuild
                {
                    // An empty string is returned while the tree is mid-rebuild, and the next poll
                    // reads again.
                    rendering[0] = "";
                }
            }
        });
        return rendering[0];
    }

    private static void waitForRendering(final String part, final boolean present) throws Exception
    {
        // The rendering in the description is taken once, at the start, and only serves the
        // failure message.
        MainSession.waitFor(part + " in " + treeRendering(), 10000, new MainSession.Condition()
        {
            public boolean holds() throws Exception
            {
                // the model rebuilds the tree in steps: the rendering must also hold still
                String before = treeRendering();
                Thread.sleep(300);
                // Holds when the part's presence matches and two renderings 300 ms apart are
                // equal.
                return before.contains(part) == present && before.equals(treeRendering());
            }
        });
    }
}
