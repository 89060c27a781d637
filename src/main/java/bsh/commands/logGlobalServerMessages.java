/*
 * Switches one named log4j logger between DEBUG and INFO; the form with no flag turns DEBUG on.
 */
package bsh.commands;

import bsh.Interpreter;
import bsh.CallStack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class logGlobalServerMessages {
    private logGlobalServerMessages () { }
    public static String usage () { 
        return "usage: logGlobalServerMessages([Boolean.true|Boolean.false])"; 
    }
public static void invoke (Interpreter env, CallStack namespace) {
    invoke (env, namespace, true);
}
/**
 * Both branches set an explicit level rather than clearing it, so afterwards the logger no longer
 * inherits its parent's level.
 */
public static void invoke (Interpreter env, CallStack namespace, boolean on) {
    if (on) {
        Logger.getLogger ("com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl").setLevel (Level.DEBUG);
    } else {
        Logger.getLogger ("com.jalteza.infrastructure.network.global.http.HttpGlobalServiceMessageTransportImpl").setLevel (Level.INFO);
    }
}
}
