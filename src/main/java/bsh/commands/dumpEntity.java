/*
 * Prints the contents of one repository chosen by class. It prints the record count first. If
 * find() returns any entities, it then names the class of the first one and prints each entity's
 * toString() on its own line. The entity context is looked up through a Class loaded by name on
 * first use and cached in a static field.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.context.Context;

import java.util.Iterator;
import java.util.List;

public class dumpEntity {
    private dumpEntity () { }
    public static String usage () { 
        return "usage: dumpEntity(EntityRepositoryImpl.class)"; 
    }
    public static void invoke (Interpreter env, CallStack namespace, Class entityRepositoryClass) throws EvalError {
        Context context = (Context) env.get ("context");
        EntityContext ec = (EntityContext) context.getContext (class$com$nextpage$domain$entity$EntityContext == null ? (class$com$nextpage$domain$entity$EntityContext = class$("com.jalteza.domain.entity.EntityContext")) : class$com$nextpage$domain$entity$EntityContext);
        EntityRepository er = ec.getRepository (entityRepositoryClass);
        // The count comes from its own call to getRecordCount before find(), not from the size of
        // the list printed below.
        env.print ("Number of Entities in Repository: " + er.getRecordCount () + "\n");
        List l = er.find ();
        // Only the first element's class is named; with an empty list only the count line appears.
        if (l.size () > 0) {
            env.println (".toString() used to output " + l.get (0).getClass ().getName ());
        }
        Iterator i = l.iterator ();
        while (i.hasNext ()) {
            Object o = i.next ();
            env.println (o.toString ());
        }
    }
    static Class class$com$nextpage$domain$entity$EntityContext;
    static Class class$ (String x0) {
        {
            try {
                try {
                    return Class.forName (x0);
                } catch (ClassNotFoundException x1) {
                    throw new NoClassDefFoundError ().initCause (x1);
                }
            } catch (Throwable x2) {
                throw rethrow (x2);
            }
        }
    }



    private static <T extends Throwable> RuntimeException rethrow (Throwable x) throws T {
        throw (T) x;
    }
}
