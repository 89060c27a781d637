package com.jalteza.ui.widget.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.infrastructure.ui.widget.StyledTextWithLink;
import com.jalteza.ui.Main;
import com.jalteza.ui.action.MainSession;
import com.jalteza.ui.integration.RunningMain;
import com.jalteza.ui.widget.NotificationDialog;
import com.jalteza.ui.widget.dashboard.Dashboard;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.addin.AddInStandIn;

/**
 * Notifications in the program Main starts: the update notification (Check for Update in the
 * dashboard) and the first-track notification (a new document tracked) are shown one at a time,
 * each times out (manual timeout shortened through the data directory's system preferences), and a
 * link in one runs its action.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationJobsTest
{
    @Test(timeout = 90000)
    public void updateNotificationShowsAndTimesOut() throws Exception
    {
        final MainSession session = new MainSession("notification.timeout_manual=3000");
        try
        {
            final Dashboard dashboard = Main.getDashboard();
            session.waitForConnection();
            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    MainSession.choose(dashboard, "Tools", "Check for Update");
                }
            });
            String shown = waitForNotification(session);
            assertTrue(shown, shown.contains("up to date"));
            // no update applies, so the event's build number (0) is no build to show
            assertFalse(shown, shown.matches("(?s).*\\d.*"));
            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    assertTrue("a link", hoverLink(notifications(session)[0], "Show the dashboard"));
                    dashboard.setVisible(false);
                    clickLink(notifications(session)[0], "Show the dashboard");
                }
            });
            MainSession.waitFor("the dashboard", 10000, new MainSession.Condition()
            {
                public boolean holds() throws Exception
                {
                    final boolean[] shown = new boolean[1];
                    session.ui(new MainSession.Block()
                    {
                        public void run()
                        {
                            shown[0] = dashboard.isVisible();
                        }
                    });
                    return shown[0];
                }
            });
            MainSession.waitFor("timeout", 20000, new MainSession.Condition()
            {
                public boolean holds()
                {
                    return count(session) == 0;
                }
            });
        }
        finally
        {
            session.close();
        }
    }

    /**
     * Two documents saved for the first time in the "editor" (the add-in stand-in): their
     * first-track notifications show one at a time; the link "Don't tell me again" suppresses
     * them. A pending proactive cuts the shown one's time to notification.pending.timeout from its
     * start, so that is set to the proactive timeout here: Report's goes only through its link.
     */
    @Test(timeout = 90000)
    public void firstTrackNotificationsShowOneAtATimeAndTheirLinkRuns() throws Exception
    {
        final MainSession session = new MainSession(
                "notification.timeout_proactive=30000\nnotification.pending.timeout=30000\nnotification.timeout_manual=2000");
        AddInStandIn addIn = null;
        try
        {
            session.waitForConnection();
            File aisConfig = new File(((RootDirectory) session.appContext().getService(RootDirectory.class))
                    .getDefaultRootApplicationDirectory(), "ais.config");
            addIn = new AddInStandIn(aisConfig, "doc");
            addIn.connect();
            addIn.register();
            trackAndSave(session, addIn, newWordFile(session.dir, "Report.doc"));
            assertTrue(waitForNotification(session).contains("Report"));
            trackAndSave(session, addIn, newWordFile(session.dir, "Budget.doc"));
            Thread.sleep(500);
            assertEquals("one at a time", 1, count(session));
            assertTrue(shownTexts(session).contains("Report"));

            session.ui(new MainSession.Block()
            {
                public void run()
                {
                    clickLink(notifications(session)[0], "Don't tell me again");
                }
            });
            final UserPreferenceManager prefs =
                    (UserPreferenceManager) session.appContext().getService(UserPreferenceManager.class);
            MainSession.waitFor("suppressed", 10000, new MainSession.Condition()
            {
                public boolean holds()
                {
                    return prefs.getBoolean("suppress-notification.autotracked", false);
                }
            });
            MainSession.waitFor("the next one", 20000, new MainSession.Condition()
            {
                public boolean holds() throws Exception
                {
                    return shownTexts(session).contains("Budget");
                }
            });
            assertEquals("one at a time", 1, count(session));
        }
        finally
        {
            if (addIn != null) addIn.close();
            session.close();
        }
    }

    /** Opens the file in the "editor", tracks it from the program's menu there, and saves it. */
    private static void trackAndSave(MainSession session, AddInStandIn addIn, final File file) throws Exception
    {
        addIn.fileOpened(file);
        Thread.sleep(1500); // the user reaches the menu after the program has taken in the opening
        addIn.menuShow(file.getParent(), file.getName());
        addIn.menuInvoke("track.untrack.file", file.getParent(), file.getName());
        MainSession.waitFor("stamped", 20000, new MainSession.Condition()
        {
            public boolean holds() throws Exception
            {
                return stamp(file) != null; // the program stamps it through the "editor"
            }
        });
        // saved: the event carries the document's stamped properties, as Office's add-in sends them
        java.util.List<String> elements = new java.util.ArrayList<String>();
        elements.add("Path");
        elements.add(file.getCanonicalPath());
        for (Object entry : RunningMain.properties(file).entrySet())
        {
            elements.add((String) ((java.util.Map.Entry) entry).getKey());
            elements.add(String.valueOf(((java.util.Map.Entry) entry).getValue()));
        }
        addIn.postEvent("FileVersioned", elements.toArray(new String[0]));
    }

    private static NotificationDialog[] notifications(MainSession session)
    {
        java.util.List<NotificationDialog> found = new java.util.ArrayList<NotificationDialog>();
        for (Shell shell : session.display().getShells())
        {
            if (shell instanceof NotificationDialog && !shell.isDisposed() && shell.isVisible())
                found.add((NotificationDialog) shell);
        }
        return found.toArray(new NotificationDialog[0]);
    }

    /** The summary and detail texts of the notifications shown now. */
    private static String shownTexts(final MainSession session) throws Exception
    {
        final StringBuilder texts = new StringBuilder();
        session.ui(new MainSession.Block()
        {
            public void run()
            {
                for (NotificationDialog dialog : notifications(session))
                {
                    collect(dialog, texts);
                }
            }
        });
        return texts.toString();
    }

    private static void collect(org.eclipse.swt.widgets.Composite parent, StringBuilder texts)
    {
        for (org.eclipse.swt.widgets.Control child : parent.getChildren())
        {
            if (child instanceof StyledTextWithLink) texts.append(((StyledTextWithLink) child).getText()).append('\n');
            if (child instanceof org.eclipse.swt.widgets.Composite) collect((org.eclipse.swt.widgets.Composite) child, texts);
        }
    }

    private static int count(final MainSession session)
    {
        final int[] count = new int[1];
        session.display().syncExec(new Runnable()
        {
            public void run()
            {
                count[0] = notifications(session).length;
            }
        });
        return count[0];
    }

    private static String waitForNotification(final MainSession session) throws Exception
    {
        MainSession.waitFor("a notification", 20000, new MainSession.Condition()
        {
            public boolean holds()
            {
                return count(session) == 1;
            }
        });
        return shownTexts(session);
    }

    /** Whether the pointer turns into the link's hand over the text in the notification's texts. */
    private static boolean hoverLink(NotificationDialog dialog, String linkText)
    {
        StyledTextWithLink label = label(dialog, linkText);
        org.eclipse.swt.graphics.Cursor before = label.getCursor();
        moveOver(label, linkText);
        return before != label.getCursor();
    }

    /** Clicks the link text in the notification's texts as the mouse does. */
    private static void clickLink(NotificationDialog dialog, String linkText)
    {
        StyledTextWithLink label = label(dialog, linkText);
        Point point = moveOver(label, linkText);
        Event down = new Event();
        down.x = point.x;
        down.y = point.y;
        down.button = 1;
        label.notifyListeners(SWT.MouseDown, down);
    }

    /** The label of the notification that shows the text. */
    private static StyledTextWithLink label(NotificationDialog dialog, String text)
    {
        java.util.List<StyledTextWithLink> labels = new java.util.ArrayList<StyledTextWithLink>();
        find(dialog, labels);
        for (StyledTextWithLink label : labels)
        {
            if (label.getText().contains(text)) return label;
        }
        throw new AssertionError("no text " + text);
    }

    /** Moves the mouse over the text in the label; the point it moved to. */
    private static Point moveOver(StyledTextWithLink label, String text)
    {
        Point point = pointAt(label, label.getText().indexOf(text) + 1);
        Event move = new Event();
        move.x = point.x;
        move.y = point.y;
        label.notifyListeners(SWT.MouseMove, move);
        return point;
    }

    /** A point of the label over the character at offset (as the mouse finds it). */
    private static Point pointAt(StyledTextWithLink label, int offset)
    {
        Point point = label.getLocationAtOffset(offset);
        return new Point(point.x + 2, point.y + label.getLineHeight() / 2);
    }

    private static void find(org.eclipse.swt.widgets.Composite parent, java.util.List<StyledTextWithLink> labels)
    {
        for (org.eclipse.swt.widgets.Control child : parent.getChildren())
        {
            if (child instanceof StyledTextWithLink) labels.add((StyledTextWithLink) child);
            if (child instanceof org.eclipse.swt.widgets.Composite) find((org.eclipse.swt.widgets.Composite) child, labels);
        }
    }

    /** The document id the program stamped into the file (read as the "editor" reads it), or null. */
    private static Object stamp(File file) throws Exception
    {
        java.util.Map properties = RunningMain.properties(file);
        for (Object name : properties.keySet())
        {
            if (((String) name).startsWith("NextPage DocumentId")) return properties.get(name);
        }
        return null;
    }

    /** An empty Word file (OLE2 compound file) that the program can stamp. */
    private static File newWordFile(File dir, String name) throws Exception
    {
        return DomainTestSupport.newWordFile(dir, name, java.util.Arrays.copyOf(name.getBytes(), 512)); // documents differ
    }
}
