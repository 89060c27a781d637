/*
 * Starts BeanShell in a forked JVM in console mode on a temporary data directory, types two
 * console lines, and checks the exit code and the console text.
 */
package com.jalteza.ui.start;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.ui.util.BeanShell;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ui/util/BeanShell starts the whole stack with a console on its context; closing it ends the JVM. */
public class BeanShellStartTest
{
    @Test(timeout = 120000)
    public void consoleRunsCommandsOnTheStackAndClosingEnds() throws Exception
    {
        File appdir = Files.createTempDirectory("ice-bsh").toFile();
        try
        {
            // ForkedStart exits with 3 if the JVM is still alive 30 s after the console's frames
            // are disposed, so exit code 0 shows that closing ended it.
            Object[] run = ForkedStart.run(appdir, "printSynopsis(localMachine);\nsetLogLevel(org.apache.log4j.Level.DEBUG, \"com.jalteza.domain\");\n",
                    "console", BeanShell.class.getName());
            String out = run[1].toString();
            assertEquals(out, 0, run[0]);
            assertTrue(out, out.contains("Machine ID") && out.contains("affected loggers"));
        }
        finally
        {
            // Deleted even on failure.
            DomainTestSupport.delete(appdir);
        }
    }
}
