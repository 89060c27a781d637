/*
 * Prints a value in raw debug form by dispatching on its type. Each listed entity type, or an
 * array of it, is passed to the matching Debug formatter's toStringRaw. The formatter's result is
 * fed back into invoke, so it is printed by the same rules. A DebugCollection is replaced by its
 * find() result. Arrays of other types are printed element by element inside braces, and any other
 * value, null included, is printed with String.valueOf.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.debug.Debug;
import com.jalteza.debug.DebugCollection;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

public class printRaw {
private printRaw () { }
public static String usage () { 
    return "usage: printRaw(value)"; 
}

/**
 * The first matching instanceof wins, so an object of more than one listed type takes the earlier
 * branch. The Object[] test must stay after every entity array test, because each such array is
 * also an Object[].
 */
public static void invoke (Interpreter env, CallStack namespace, Object value) throws EvalError {
    if (value instanceof DebugCollection) {
        DebugCollection dc = (DebugCollection) value;
        // The collection's find() result goes through the same dispatch, so its elements reach
        // their own branches.
        invoke (env, namespace, dc.find ());
    } else if (value instanceof DocumentEntity) {
        DocumentEntity v = (DocumentEntity) value;
        // The formatter's result is dispatched again rather than printed here, so a String ends in
        // the last branch and an array is printed element by element.
        invoke (env, namespace, Debug.documents.toStringRaw (v));
    } else if (value instanceof DocumentEntity[]) {
        DocumentEntity[] v = (DocumentEntity[]) value;
        invoke (env, namespace, Debug.documents.toStringRaw (v));
    } else if (value instanceof EmailEntity) {
        EmailEntity v = (EmailEntity) value;
        invoke (env, namespace, Debug.emails.toStringRaw (v));
    } else if (value instanceof EmailEntity[]) {
        EmailEntity[] v = (EmailEntity[]) value;
        invoke (env, namespace, Debug.emails.toStringRaw (v));
    } else if (value instanceof OsFileEntity) {
        OsFileEntity v = (OsFileEntity) value;
        invoke (env, namespace, Debug.files.toStringRaw (v));
    } else if (value instanceof OsFileEntity[]) {
        OsFileEntity[] v = (OsFileEntity[]) value;
        invoke (env, namespace, Debug.files.toStringRaw (v));
    } else if (value instanceof FooterEntity) {
        FooterEntity v = (FooterEntity) value;
        invoke (env, namespace, Debug.footers.toStringRaw (v));
    } else if (value instanceof FooterEntity[]) {
        FooterEntity[] v = (FooterEntity[]) value;
        invoke (env, namespace, Debug.footers.toStringRaw (v));
    } else if (value instanceof IdentityEntity) {
        IdentityEntity v = (IdentityEntity) value;
        invoke (env, namespace, Debug.identities.toStringRaw (v));
    } else if (value instanceof IdentityEntity[]) {
        IdentityEntity[] v = (IdentityEntity[]) value;
        invoke (env, namespace, Debug.identities.toStringRaw (v));
    } else if (value instanceof MachineEntity) {
        MachineEntity v = (MachineEntity) value;
        invoke (env, namespace, Debug.machines.toStringRaw (v));
    } else if (value instanceof MachineEntity[]) {
        MachineEntity[] v = (MachineEntity[]) value;
        invoke (env, namespace, Debug.machines.toStringRaw (v));
    } else if (value instanceof DocumentFile) {
        DocumentFile v = (DocumentFile) value;
        invoke (env, namespace, Debug.openFiles.toStringRaw (v));
    } else if (value instanceof DocumentFile[]) {
        DocumentFile[] v = (DocumentFile[]) value;
        invoke (env, namespace, Debug.openFiles.toStringRaw (v));
    } else if (value instanceof RelatedVersionEntity) {
        RelatedVersionEntity v = (RelatedVersionEntity) value;
        invoke (env, namespace, Debug.relatedVersions.toStringRaw (v));
    } else if (value instanceof RelatedVersionEntity[]) {
        RelatedVersionEntity[] v = (RelatedVersionEntity[]) value;
        invoke (env, namespace, Debug.relatedVersions.toStringRaw (v));
    } else if (value instanceof ManagedLifeCycle) {
        ManagedLifeCycle v = (ManagedLifeCycle) value;
        invoke (env, namespace, Debug.services.toStringRaw (v));
    } else if (value instanceof ManagedLifeCycle[]) {
        ManagedLifeCycle[] v = (ManagedLifeCycle[]) value;
        invoke (env, namespace, Debug.services.toStringRaw (v));
    } else if (value instanceof VersionEntity) {
        VersionEntity v = (VersionEntity) value;
        invoke (env, namespace, Debug.versions.toStringRaw (v));
    } else if (value instanceof VersionEntity[]) {
        VersionEntity[] v = (VersionEntity[]) value;
        invoke (env, namespace, Debug.versions.toStringRaw (v));
    } else if (value instanceof FileActivityEntity[]) {
        FileActivityEntity[] v = (FileActivityEntity[]) value;
        invoke (env, namespace, Debug.fileActivities.toStringRaw (v));
    } else if (value instanceof FileActivityEntity) {
        FileActivityEntity v = (FileActivityEntity) value;
        invoke (env, namespace, Debug.fileActivities.toStringRaw (v));
    } else if (value instanceof Object[]) {
        Object[] array = (Object []) value;
        env.println ("Array: " + value + " {");
        for (int i = 0; i < array.length; i++) {
            env.print ("   ");
            invoke (env, namespace, array[i]);
        }
        env.println ("}");
    } else {
        // String.valueOf prints null as the text null instead of throwing.
        env.println (String.valueOf(value));
    }
}
}
