package bsh.commands;

import bsh.Interpreter;
import bsh.CallStack;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class setLogLevel {
    private setLogLevel () { }
    public static String usage () { 
        return "usage: setLogLevel(level, category)"; 
    }
    public static void invoke (Interpreter env, CallStack namespace, Level level, String category) {
        int affectedCount = 0;
        // The trailing dot keeps category "a.b" from matching "a.bc". With loggers "a.b", "a.b.c"
        // and "a.bc", two are affected.
        String categoryPrefix = category + ".";
        // Only loggers that already exist are matched. If none match, the level is never applied.
        for (Enumeration en = LogManager.getCurrentLoggers (); en.hasMoreElements ();) {
            Logger logger = (Logger) en.nextElement ();
            if (logger.getName ().startsWith (categoryPrefix) || logger.getName ().equals (category)) {
                affectedCount++;
                // Clearing the level makes each matched logger inherit from its parent.
                logger.setLevel (null);
            }
        }
        if (affectedCount > 0) {
            // At least one logger falls under the category, so the level
            // is set on the category itself and inherited by the reset loggers.
            Logger.getLogger (category).setLevel (level);
        }
        env.println ("    " + affectedCount + " affected logger" + (affectedCount != 1 ? "s" : ""));
    }
}
