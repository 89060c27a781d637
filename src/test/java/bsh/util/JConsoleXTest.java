package bsh.util;

import static org.junit.Assert.*;

import bsh.Interpreter;

import org.junit.Test;

public class JConsoleXTest
{
    /** As BeanShellCommand runs its console: shutting the console down ends the interpreter loop, and the JVM lives on. */
    @Test(timeout = 20000)
    public void shutdownEndsTheInterpreterThread() throws Exception
    {
        JConsoleX console = new JConsoleX();
        Interpreter interpreter = new Interpreter(console);
        console.setInterpreter(interpreter);
        interpreter.setExitOnEOF(false);
        Thread thread = new Thread(interpreter, "BeanShell Interpreter");
        thread.setDaemon(true);
        thread.start();
        Thread.sleep(300);
        assertTrue(thread.isAlive());

        thread.interrupt();
        console.shutdown();
        thread.join(10000);
        assertFalse(thread.isAlive());
    }
}
