/*
 * Starts and stops the UI client layer once on a fresh directory, so that the directory holds the
 * program's stores. It then runs ViewDatabase in a forked process through ForkedStart with a
 * two-line console script, and checks the exit code and the printed output.
 */
package com.jalteza.application.tools;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.ui.UIClientLayerImpl;
import com.jalteza.ui.start.ForkedStart;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The database viewer, started on a data directory the program made, opens its stores in the
 * console, and closing the console ends it.
 */
public class ViewDatabaseTest
{
    @Test(timeout = 120000)
    public void opensTheProgramsStoresInTheConsole() throws Exception
    {
        File appdir = Files.createTempDirectory("ice-viewdb").toFile();
        try
        {
            System.setProperty("ice.network.mode", "local");
            System.setProperty("ice.user.appdir", appdir.getPath());
            Layer layer = new UIClientLayerImpl();
            layer.instantiateRegisteredServices();
            layer.start();
            layer.stop();

            Object[] run = ForkedStart.run(appdir, "dumpEntity(com.jalteza.domain.identity.MachineEntityRepository.class);\nprintSynopsis(localMachine);\n",
                    "console", ViewDatabase.class.getName(), appdir.getPath());
            String out = run[1].toString();
            // The output doubles as the assertion message, so a failure shows what the viewer
            // printed.
            assertEquals(out, 0, run[0]);
            // The script dumps the machine repository and prints the local machine's synopsis, so
            // one machine entity and a Machine ID line are expected.
            assertTrue(out, out.contains("Number of Entities in Repository: 1") && out.contains("Machine ID"));
        }
        finally
        {
            DomainTestSupport.delete(appdir);
        }
    }
}
