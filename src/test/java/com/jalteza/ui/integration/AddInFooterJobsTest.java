package com.jalteza.ui.integration;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.integration.internal.Message;
import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.ui.widget.AddFooterDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The add-in's e-mail footer job, through AddInJobsTest's running program and helpers. A class of
 * its own, so a JVM of its own: a later Main in the JVM of a closed footer dialog (its WebKit
 * browser) stalls some 20 s.
 */
public class AddInFooterJobsTest
{
    private final AddInJobsTest jobs = new AddInJobsTest();

    @Before
    public void setUp() throws Exception
    {
        jobs.setUp();
    }

    @After
    public void tearDown() throws Exception
    {
        jobs.tearDown();
    }

    @Test(timeout = 120000)
    public void emailFooterRequestedOpensTheFooterDialog() throws Exception
    {
        jobs.openAndTrack();
        // as the mail program's add-in asks, with the document attached
        Supplier request = () -> {
            try
            {
                return jobs.addIn.emailFooterRequested("html", jobs.doc);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        };
        // left unanswered, the dialog closes after the user's timeout (5 s, the least allowed) and
        // the reply adds no footer
        UserPreferenceManager prefs = (UserPreferenceManager) jobs.main.uiContext.getService(UserPreferenceManager.class);
        prefs.put("emailfooterdialog.timeout", "5000");
        CompletableFuture reply = CompletableFuture.supplyAsync(request);
        AddFooterDialog unanswered = (AddFooterDialog) jobs.visibleShell(AddFooterDialog.class, "unanswered footer dialog");
        Message answer = (Message) reply.get(20, TimeUnit.SECONDS);
        assertEquals(Message.REPLY_TYPE, answer.getType());
        assertEquals(answer.toString(), "True", answer.elements().get("DontShow"));
        assertTrue("closed", unanswered.isDisposed());
        prefs.put("emailfooterdialog.timeout", "15000");

        reply = CompletableFuture.supplyAsync(request);
        final AddFooterDialog dialog = (AddFooterDialog) jobs.visibleShell(AddFooterDialog.class, "footer dialog");
        jobs.main.ui(() -> {
            firstButton(dialog).notifyListeners(SWT.Selection, new Event());
            return null;
        });
        answer = (Message) reply.get(20, TimeUnit.SECONDS);
        assertEquals(Message.REPLY_TYPE, answer.getType());
        assertTrue(answer.toString(), answer.toString().contains("report.doc"));
    }

    private static Button firstButton(Composite parent)
    {
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof Button && (children[i].getStyle() & SWT.PUSH) != 0)
                return (Button) children[i];
            if (children[i] instanceof Composite)
            {
                Button found = firstButton((Composite) children[i]);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
