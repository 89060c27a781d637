/*
 * Starts the domain layers on a temporary directory, stops them while keeping the data, and starts
 * again to test what the persistence layer does with its description database, which maps schema
 * version keys to fingerprints. start reuses one directory per test, so each later start sees what
 * the earlier one left; stopKeepingData stops the layer without removing files, and tearDown
 * cleans up afterwards. Tests change the stored description between starts to cover a fresh
 * database, an older schema that is upgraded and a mismatched fingerprint that stops the start.
 */
package com.jalteza.domain.persistence.berkeley;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.DomainUpgradeManager;
import com.jalteza.domain.persistence.DatabasePersistenceService;
import com.jalteza.domain.persistence.PersistenceFailureException;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The persistence layer opens its database, records the schema version, verifies it on the next
 * start and upgrades an older one; the domain upgrade manager records its client upgrades.
 */
public class BDBDatabaseVersionVerifierTest {

    private File dir;
    private DomainTestSupport app;

    /**
     * The directory is created only once per test, so later calls reopen the same database.
     */
    private DomainTestSupport start() throws Exception {
        if (dir == null) dir = Files.createTempDirectory("verifiertest").toFile();
        app = new DomainTestSupport(dir);
        return app;
    }

    /**
     * Stops only the layer and leaves the files; app is cleared so tearDown removes the directory
     * instead of stopping a layer that is already down.
     */
    private void stopKeepingData() {
        app.layer.stop();
        app = null;
    }

    /**
     * Opens the running environment's string-keyed description database so tests can read and
     * change the stored version entries.
     */
    private BDBDatabaseDescription description(DomainTestSupport s) {
        BDBPersistenceServiceImpl ps = (BDBPersistenceServiceImpl) s.service(DatabasePersistenceService.class);
        return BDBDatabaseDescription.createStringKeyedDescription(ps.getBerkeleyDatabaseEnvironment(),
            BDBDatabaseVersionVerifier.DESCRIPTION_DATABASE_FILENAME, true);
    }

    @After
    public void tearDown() {
        if (app != null) app.stop();
        else if (dir != null) DomainTestSupport.delete(dir);
    }

    @Test(timeout = 60000)
    public void newDatabaseIsVersionedAndVerifiedOnRestart() throws Exception {
        start();
        // A new database records the current schema key as its newest entry, with three entries in
        // all.
        assertEquals("1.0.2", description(app).getMostRecentKey());
        assertEquals(3, description(app).size());
        assertTrue(new File(dir, "database/db/db_description").exists());
        stopKeepingData();
        // The restart verifies the stored entries and adds none, so the size is still three.
        start();
        assertEquals(3, description(app).size());
    }

    @Test(timeout = 60000)
    public void olderSchemaVersionIsUpgraded() throws Exception {
        start();
        // Removing the newest key makes the stored schema look one step older at the next start.
        description(app).removeKey("1.0.2");
        stopKeepingData();
        start();
        assertEquals("1.0.2", description(app).getMostRecentKey());
        // The upgrade writes the newest key back with the expected fingerprint constant.
        assertEquals(BDBDatabaseVersionVerifier.VERSION_1_0_2_FINGERPRINT, description(app).get("1.0.2"));
    }

    @Test(timeout = 60000)
    public void wrongFingerprintStopsTheStart() throws Exception {
        start();
        // A wrong fingerprint under the newest key must make the next start fail with
        // PersistenceFailureException.
        description(app).put("1.0.2", "not the schema");
        stopKeepingData();
        try {
            start();
            fail("started on a database with another schema");
        } catch (PersistenceFailureException expected) {
        }
    }

    @Test(timeout = 60000)
    public void domainUpgradeManagerRecordsClientUpgrades() throws Exception {
        start();
        BDBPersistenceServiceImpl ps = (BDBPersistenceServiceImpl) app.service(DatabasePersistenceService.class);
        // Integer-keyed description in which client upgrade numbers are recorded.
        BDBDatabaseDescription upgrades = BDBDatabaseDescription.createIntegerKeyedDescription(
            ps.getBerkeleyDatabaseEnvironment(), "db_upgrade", true);
        // Without a local identity the run records only key 0.
        new DomainUpgradeManager().execute(app.context);
        assertEquals(Integer.valueOf(0), upgrades.getMostRecentKey());
        app.createLocalIdentity("tester@example.com");
        new DomainUpgradeManager().execute(app.context);
        assertEquals(Integer.valueOf(2), upgrades.getMostRecentKey());
        // After the second run the newest key is 2 and the size is one, so the entry under 0 does
        // not remain beside it.
        assertEquals(1, upgrades.size());
    }

    @Test(timeout = 60000)
    public void standaloneDomainUpgradeRunsOnItsOwnLayers() throws Exception {
        // Uses its own directory, set up before any layer starts, because the no-argument execute
        // builds its own layers.
        dir = Files.createTempDirectory("verifiertest").toFile();
        // The application directory and network mode are set as system properties before the
        // standalone run.
        System.setProperty("ice.user.appdir", dir.getPath());
        System.setProperty("ice.network.mode", "local");
        DomainTestSupport.useDebianBerkeleyLibrary();
        new DomainUpgradeManager().execute();
        // Starting afterwards opens the same directory, where the standalone run must have
        // recorded upgrade key 0.
        start();
        BDBPersistenceServiceImpl ps = (BDBPersistenceServiceImpl) app.service(DatabasePersistenceService.class);
        assertEquals(Integer.valueOf(0), BDBDatabaseDescription.createIntegerKeyedDescription(
            ps.getBerkeleyDatabaseEnvironment(), "db_upgrade", true).getMostRecentKey());
    }
}
