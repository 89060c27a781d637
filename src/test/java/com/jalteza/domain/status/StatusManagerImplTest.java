/*
 * Reads the freshness indicator for versions of a tracked file. A lone version reads as latest and
 * a null version as untracked; after a new version is made, the new one reads as latest and the
 * first, once refetched, as older.
 */
package com.jalteza.domain.status;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.VersionEntity;

import java.io.File;

import org.junit.Test;

/**
 * The freshness indicator tells the latest version from an older one.
 */
public class StatusManagerImplTest extends DomainTestSupport.IdentityCase {

    /**
     * Asks the status manager for the freshness indicator state of a version and returns its
     * string id.
     */
    private StatusStringId freshness(VersionEntity version) {
        StatusManager status = (StatusManager) app.service(StatusManager.class);
        return status.getStatusIndicatorState(StatusIndicatorLocation.FRESHNESS_INDICATOR, version).getStringId();
    }

    @Test(timeout = 60000)
    public void freshnessOfLatestAndOlderVersions() throws Exception {
        final File file = app.newWordFile("spec.doc");
        VersionEntity first = app.track(file).getLatestKnownVersion();
        assertEquals(StatusStringId.LATEST, freshness(first));
        // Null stands for a file with no tracked version.
        assertEquals(StatusStringId.UNTRACKED, freshness(null));

        app.run(app.commands().getMakeNewVersionCommand(first, file));
        // The new-version command completes in the background, so the test waits for two versions
        // before reading them.
        DomainTestSupport.waitFor("second version", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                return app.findDocument(file).getVersions().size() == 2;
            }
        });
        VersionEntity second = app.findDocument(file).getLatestKnownVersion();
        assertEquals(StatusStringId.LATEST, freshness(second));
        // refetch reloads the first version so its state reflects the newer version; the object
        // held since tracking is not used.
        assertEquals(StatusStringId.OLDER_Y, freshness((VersionEntity) first.refetch()));
    }
}
