/*
 * Tracks a Word file, connects, makes the local user the only one who can edit it and ratifies
 * that, then runs the version graph's take/release control action on the latest known version and
 * waits until everyone may edit again.
 */
package com.jalteza.ui.action;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The version graph's edit control action releases control that the user holds.
 */
public class VGTakeReleaseControlActionTest extends DomainTestSupport.IdentityCase {

    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    @Test(timeout = 60000)
    public void controlIHoldIsReleased() throws Exception {
        final File file = app.newWordFile("memo.doc");
        app.track(file);
        app.connect();
        app.run(app.commands().getOnlyICanEditCommand(app.findDocument(file)));
        app.ratify(file);
        // An edit key equal to the identity's id shows the local user holds control before the
        // action runs.
        assertEquals(me.getId(), app.findDocument(file).getEditKey());

        new VGTakeReleaseControlAction(app.context, app.findDocument(file).getLatestKnownVersion()).performAction();
        DomainTestSupport.waitFor("control released", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                return app.findDocument(file).canEveryoneEdit();
            }
        });
    }
}
