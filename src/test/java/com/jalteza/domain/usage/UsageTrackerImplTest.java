/*
 * Checks the usage tracker's offline queue. Each queued record is a user-data entry whose key
 * starts with "POST.PREFS.". One test counts those keys before and after a preferences-change
 * event. The other checks that a second system report is declined while the system is unchanged.
 */
package com.jalteza.domain.usage;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.infrastructure.preference.UserDataManager;
import com.jalteza.infrastructure.usage.TrackUserPreferencesChangeEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * While offline, the usage tracker queues its records in the user data.
 */
public class UsageTrackerImplTest extends DomainTestSupport.IdentityCase {

    /**
     * Iterates over a copy of the key set, so keys the tracker adds from its own thread during the
     * loop do not disturb the iteration.
     */
    private List queued(UserDataManager data) {
        List keys = new ArrayList();
        for (Iterator i = new ArrayList(data.keySet()).iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.startsWith("POST.PREFS.")) keys.add(key);
        }
        return keys;
    }

    @Test(timeout = 60000)
    public void preferencesChangeQueuesARecordWhileOffline() throws Exception {
        final UserDataManager data = (UserDataManager) app.service(UserDataManager.class);
        assertTrue(queued(data).isEmpty());
        // The event is handled on another thread, so the queue is polled until exactly one record
        // appears.
        new TrackUserPreferencesChangeEvent(app.context).dispatchAsynchronously();
        DomainTestSupport.waitFor("queued preferences record", new DomainTestSupport.Condition() {
            public boolean holds() {
                return queued(data).size() == 1;
            }
        });
        String record = data.getString((String) queued(data).get(0));
        assertTrue(record, record.contains("type=preferences"));
        assertTrue(record, record.contains("pref.control="));
        // The user's address is stored URL-encoded, with '@' written as %40.
        assertTrue(record, record.contains("tester%40example.com"));
    }

    @Test(timeout = 60000)
    public void theSystemReportIsQueuedOnceWhileTheSystemStaysTheSame() throws Exception {
        UsageTrackerImpl tracker = (UsageTrackerImpl) app.service(UsageTracker.class);
        tracker.pushSysInfo();
        assertFalse(tracker.hasSystemChanged());
        // The first push records the system. The second finds nothing changed and returns false.
        assertFalse(tracker.pushSysInfo());
    }
}
