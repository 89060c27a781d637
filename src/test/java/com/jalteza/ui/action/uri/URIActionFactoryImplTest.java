package com.jalteza.ui.action.uri;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.preference.UserPreferenceManager;
import com.jalteza.ui.GtkDialogs;
import com.jalteza.ui.TestStack;

import org.eclipse.swt.SWT;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class URIActionFactoryImplTest
{
    /** Set-up, test and tear-down run in one thread, the display's. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private TestStack stack;
    private URIActionFactory factory;

    @Before
    public void setUp() throws Exception
    {
        stack = new TestStack();
        factory = (URIActionFactory) stack.uiContext.getService(URIActionFactory.class);
    }

    @After
    public void tearDown()
    {
        stack.close();
    }

    @Test
    public void setpropUriSetsTheUserPreferenceOnceConfirmed()
    {
        UserPreferenceManager prefs = (UserPreferenceManager) stack.uiContext.getService(UserPreferenceManager.class);
        // The preference starts at true, so reading false afterwards can only come from the
        // action.
        prefs.put("explorer.adornment", "true");
        URIAction action = factory.create("doc://np/setprop?group=user&key=explorer.adornment&value=false");
        assertTrue(action instanceof ClickToSetAction);

        int[] answered = new int[1];
        // The answerer is set up before execute so it can answer the confirmation dialog with OK;
        // answered[0] must then read 1, one dialog answered.
        GtkDialogs.answer(stack.display, SWT.OK, answered);
        action.execute();
        assertEquals(1, answered[0]);
        assertEquals("false", prefs.getString("explorer.adornment"));
    }

    @Test
    public void cancelledOrNotWhiteListedSetpropLeavesThePreference()
    {
        UserPreferenceManager prefs = (UserPreferenceManager) stack.uiContext.getService(UserPreferenceManager.class);
        prefs.put("explorer.adornment", "true");
        int[] answered = new int[1];
        GtkDialogs.answer(stack.display, SWT.CANCEL, answered);
        // Cancelling the confirmation must leave the preference unchanged.
        factory.create("doc://np/setprop?group=user&key=explorer.adornment&value=false").execute();
        // not on the white list: an error box, nothing set
        factory.create("doc://np/setprop?group=user&key=dashboard.show.on.startup&value=false").execute();
        // Two dialogs are expected, the cancelled confirmation and the error box for the key off
        // the white list, and the preference is still true after both.
        assertEquals(2, answered[0]);
        assertEquals("true", prefs.getString("explorer.adornment"));
    }

    @Test
    public void badUrisGiveErrorActions()
    {
        // Wrong scheme, wrong host, unknown verb, an extra path segment, a query part with no
        // value, a query with sig and another key, an opaque URI and the empty string; each one
        // alone must yield a URIErrorAction.
        String[] bad = { "http://np/setprop?group=user", "doc://other/setprop", "doc://np/unknownverb",
                         "doc://np/a/b", "doc://np/setprop?novalue", "doc://np/setprop?sig=x&a=b", "doc:opaque", "" };
        for (int i = 0; i < bad.length; i++)
        {
            assertTrue(bad[i], factory.create(bad[i]) instanceof URIErrorAction);
        }
    }
}
