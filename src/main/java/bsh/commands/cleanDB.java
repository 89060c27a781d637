/*
 * Deletes every entity in every repository of the entity context inside one unit of work. The unit
 * of work is begun on the application context, each entity returned by each repository's find() is
 * registered for delete, and the unit of work is then committed. Class objects for the two context
 * lookups are loaded by name on first use and cached in static fields.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;

import java.util.Iterator;

public class cleanDB {

    private cleanDB () { }

    public static String usage () { 
        return "usage: cleanDB()\n"; 
    }

    public static void invoke (Interpreter env, CallStack namespace) throws EvalError, UnitOfWorkException {
        Context context = (Context) env.get ("context");
        EntityContext ec = (EntityContext) context.getContext (class$com$nextpage$domain$entity$EntityContext == null ? (class$com$nextpage$domain$entity$EntityContext = class$("com.jalteza.domain.entity.EntityContext")) : class$com$nextpage$domain$entity$EntityContext);
        ApplicationContext ac = (ApplicationContext) context.getContext (class$com$nextpage$application$ApplicationContext == null ? (class$com$nextpage$application$ApplicationContext = class$("com.jalteza.application.ApplicationContext")) : class$com$nextpage$application$ApplicationContext);
        // Begun before any registerForDelete call so every registration falls inside this unit of
        // work; if an exception escapes the loops, commitUnitOfWork is not reached.
        ac.beginUnitOfWork ();
        Iterator i = ec.getRepositories ().iterator ();
        while (i.hasNext ()) {
            EntityRepository er = (EntityRepository) i.next ();
            Iterator j = er.find ().iterator ();
            while (j.hasNext ()) {
                Entity e = (Entity) j.next ();
                e.registerForDelete ();
            }
        }
        ac.commitUnitOfWork ();
    }

    static Class class$com$nextpage$domain$entity$EntityContext;

    static Class class$com$nextpage$application$ApplicationContext;

    static Class class$ (String x0) {
        {
            try {
                try {
                    // A name that cannot be found becomes a NoClassDefFoundError carrying the
                    // lookup failure as its cause.
                    return Class.forName (x0);
                } catch (ClassNotFoundException x1) {
                    throw new NoClassDefFoundError ().initCause (x1);
                }
            } catch (Throwable x2) {
                throw rethrow (x2);
            }
        }
    }



    /**
     * The unchecked cast to T lets any Throwable, checked or not, pass out without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow (Throwable x) throws T {
        throw (T) x;
    }
}
