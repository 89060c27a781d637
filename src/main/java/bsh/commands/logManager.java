/*
 * Opens a new log manager dialog and makes it visible; each call creates a separate dialog
 * instance.
 */
package bsh.commands;

import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.application.tools.LogManagerDialog;

public class logManager {
    private logManager () { }
    public static String usage () { 
        return "usage: logManager()"; 
    }

    public static void invoke (Interpreter env, CallStack namespace) {
        LogManagerDialog dialog = new LogManagerDialog ();
        dialog.setVisible (true);
    }
}
