/*
 * Sets up a static registry of debug collections, one per entity kind, for inspecting the running
 * program. setUp builds every collection from the same Context and optional BeanShell interpreter,
 * and stores each one in a public static field. When an interpreter is given, it then binds each
 * collection to a BeanShell variable of the same name. The fields stay null until setUp runs, and
 * each later call builds new instances and reassigns the fields.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.infrastructure.context.Context;

/**
 * A run-time debugger.
 */
public class Debug {

    //////////////////////////////// VARIABLES ////////////////////////////////

    public static DebugDocuments documents;
    public static DebugEmails emails;
    public static DebugFiles files;
    public static DebugFooters footers;
    public static DebugIdentities identities;
    public static DebugMachines machines;
    public static DebugOpenFiles openFiles;
    public static DebugRatifyReplies ratifyReplies;
    public static DebugRatifyRequests ratifyRequests;
    public static DebugRelatedVersions relatedVersions;
    public static DebugFileActivities fileActivities;
    public static DebugServices services;
    public static DebugVersions versions;



    //////////////////////////// CONSTRUCTOR METHODS ///////////////////////////

    /**
     *  Prevent instantiation of Debug.
     */
    private Debug() {
        // do nothing
    }



    //////////////////////////// INITIALIZATION METHODS ////////////////////////

    /**
     * Set up the debugger.
     * @param context the Context
     * @param beanShell a BeanShell or null for none
     * @throws EvalError if there is a problem with BeanShell
     */
    public static void setUp(Context context, Interpreter beanShell)
            throws EvalError {

        // construct
        Debug.documents = new DebugDocuments(context, beanShell);
        // All collections are built before any is published. If a constructor throws, the
        // interpreter gets none of this call's bindings, though the fields assigned before the
        // failure already hold new instances.
        Debug.emails = new DebugEmails(context, beanShell);
        Debug.files = new DebugFiles(context, beanShell);
        Debug.footers = new DebugFooters(context, beanShell);
        Debug.identities = new DebugIdentities(context, beanShell);
        Debug.machines = new DebugMachines(context, beanShell);
        Debug.openFiles = new DebugOpenFiles(context, beanShell);
        Debug.ratifyReplies = new DebugRatifyReplies(context, beanShell);
        Debug.ratifyRequests = new DebugRatifyRequests(context, beanShell);
        Debug.relatedVersions = new DebugRelatedVersions(context, beanShell);
        Debug.fileActivities = new DebugFileActivities(context, beanShell);
        Debug.services = new DebugServices(context, beanShell);
        Debug.versions = new DebugVersions(context, beanShell);

        // publish to BeanShell
        if (beanShell != null) {
            // These string keys are the variable names that a BeanShell session refers to, and
            // each matches its field name. A set call that throws EvalError propagates out of
            // setUp and leaves the later names unbound.
            beanShell.set("documents", Debug.documents);
            beanShell.set("emails", Debug.emails);
            beanShell.set("files", Debug.files);
            beanShell.set("footers", Debug.footers);
            beanShell.set("identities", Debug.identities);
            beanShell.set("machines", Debug.machines);
            beanShell.set("openFiles", Debug.openFiles);
            beanShell.set("ratifyReplies", Debug.ratifyReplies);
            beanShell.set("ratifyRequests", Debug.ratifyRequests);
            beanShell.set("relatedVersions", Debug.relatedVersions);
            beanShell.set("fileActivities", Debug.fileActivities);
            beanShell.set("services", Debug.services);
            beanShell.set("versions", Debug.versions);
        }
    }


    
}
