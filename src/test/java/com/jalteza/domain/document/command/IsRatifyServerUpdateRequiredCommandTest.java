package com.jalteza.domain.document.command;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.event.RatifyDocumentEvent;
import com.jalteza.domain.document.event.UpdateLastRatifiedTimestampEvent;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.identifier.Identifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The poll: two machines (each its own data directory and identity) holding the same document stop
 * asking for updates once both are up to date. The machines take turns, one layer at a time.
 */
public class IsRatifyServerUpdateRequiredCommandTest extends DomainTestSupport.IdentityCase {

    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    /** What a poll found outdated; complete once the poll's timestamp update (queued after it) came. */
    public static class Poll implements EventConsumer {
        final List outdated = new ArrayList();
        volatile boolean done;

        public void handleRatifyDocumentEvent(RatifyDocumentEvent event) {
            outdated.addAll(event.getDocsToRatify());
        }

        public void handleUpdateLastRatifiedTimestampEvent(UpdateLastRatifiedTimestampEvent event) {
            done = true;
        }
    }

    /** Stops the running machine and starts the one of appDir (a new one for null). */
    private File machine(File appDir) throws Exception {
        app.layer.stop();
        app = appDir == null ? new DomainTestSupport() : new DomainTestSupport(appDir);
        return app.appDir;
    }

    @Test(timeout = 120000)
    public void twoMachinesHoldingOneDocumentSettle() throws Exception {
        final File file = app.newWordFile("shared.doc");
        Identifier document = app.track(file).getId();
        app.connect();
        app.ratify(file);
        File first = app.appDir;
        File second = machine(null); // the other machine, with its own identity, opens the same file
        try {
            app.createLocalIdentity("other@example.com");
            DocumentFileStore store = (DocumentFileStore) app.service(DocumentFileStore.class);
            app.run(app.commands().getFileOpenedCommand(store.createDocumentFile(file), System.currentTimeMillis()));
            DomainTestSupport.waitFor("the document on the other machine", new DomainTestSupport.Condition() {
                public boolean holds() throws Exception {
                    return app.findDocument(file) != null;
                }
            });
            app.connect();
            app.ratify(file);
            for (int turn = 0; turn < 2; turn++) { // each in turn polls, finds the other's change and ratifies
                machine(turn == 0 ? first : second);
                app.connect();
                app.ratify(file);
            }

            machine(first);
            final Poll poll = new Poll();
            app.context.getEventBus().register(poll);
            app.run(app.commands().getIsRatifyServerUpdateRequiredCommand(document));
            DomainTestSupport.waitFor("the poll", new DomainTestSupport.Condition() {
                public boolean holds() {
                    return poll.done;
                }
            });
            assertFalse("still outdated", poll.outdated.contains(document));
        } finally {
            DomainTestSupport.delete(second);
        }
    }
}
