/*
 * Deletes all entities of one repository, chosen by the Class passed as registration key, inside a
 * single unit of work on the application context: begin, register each entity returned by find()
 * for delete, then commit. The context lookups use Class objects loaded by name on first use and
 * cached in static fields.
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

public class cleanRepository {

    private cleanRepository () { }

    public static String usage () { 
        return "usage: cleanRepository(Repository.class)\n"; 
    }
    
    /**
     * registrationKey goes straight to getRepository; an exception from that lookup or from the
     * loop leaves the unit of work begun but not committed.
     */
    public static void invoke (Interpreter env, CallStack namespace, Class registrationKey) throws EvalError, UnitOfWorkException {
        Context context = (Context) env.get ("context");
        EntityContext ec = (EntityContext) context.getContext (class$com$nextpage$domain$entity$EntityContext == null ? (class$com$nextpage$domain$entity$EntityContext = class$("com.jalteza.domain.entity.EntityContext")) : class$com$nextpage$domain$entity$EntityContext);
        ApplicationContext ac = (ApplicationContext) context.getContext (class$com$nextpage$application$ApplicationContext == null ? (class$com$nextpage$application$ApplicationContext = class$("com.jalteza.application.ApplicationContext")) : class$com$nextpage$application$ApplicationContext);
        ac.beginUnitOfWork ();
        EntityRepository er = ec.getRepository (registrationKey);
        Iterator i = er.find ().iterator ();
        while (i.hasNext ()) {
            Entity e = (Entity) i.next ();
            e.registerForDelete ();
        }
        ac.commitUnitOfWork ();
    }

    static Class class$com$nextpage$domain$entity$EntityContext;

    /**
     * A missing class becomes a NoClassDefFoundError with the lookup failure as its cause.
     */
    static Class class$(String x0) {
        { 
            try { 
                try {
                    return Class.forName(x0);
                } catch (ClassNotFoundException x1) {
                    throw new NoClassDefFoundError().initCause(x1);
                } 
            } catch (Throwable x2) {
                throw rethrow(x2);
            } 
        } 
    }

    static Class class$com$nextpage$application$ApplicationContext;

    /**
     * Throws its argument as is; the unchecked cast to T lets a checked Throwable pass without a
     * throws clause, and the declared return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable>
        RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
}}
