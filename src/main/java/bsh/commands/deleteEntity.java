/*
 * Deletes one entity chosen by a repository class and a base64-encoded identifier. Instead of
 * doing the work directly, invoke wraps the lookup and the delete registration in an anonymous
 * command built on the application context, and hands it to a persistent work strategy created
 * with the unit-of-work manager. The lookup therefore runs only when the strategy executes the
 * command. Class objects used for context and service lookups are loaded by name on first use and
 * cached in static fields that the command shares with invoke.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.domain.persistence.work.command.PersistentWorkStrategyImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.CommandImpl;
import com.jalteza.infrastructure.work.command.WorkStrategy;

public class deleteEntity {
    private deleteEntity () { }
    public static String usage () { 
        return "usage: deleteEntity(EntityRepository.class, identifier [base64 encoded])\n"; 
    }
    static Class class$com$nextpage$application$ApplicationContext;

    static Class class$com$nextpage$infrastructure$work$UnitOfWorkManager;

    static Class class$com$nextpage$domain$entity$EntityContext;

    static Class class$com$nextpage$infrastructure$identifier$IdentifierFactory;

    /**
     * Both parameters are final because the anonymous command below reads them when it executes.
     */
    public static void invoke (Interpreter env, CallStack namespace, final Class entityRepositoryClass, final String identifier) throws EvalError, ApplicationException {
        Context context = (Context) env.get ("context");
        ApplicationContext ac = (ApplicationContext) context.getContext (class$com$nextpage$application$ApplicationContext == null ? (class$com$nextpage$application$ApplicationContext = class$("com.jalteza.application.ApplicationContext")) : class$com$nextpage$application$ApplicationContext);
        UnitOfWorkManager uowManager = (UnitOfWorkManager) context.getService (class$com$nextpage$infrastructure$work$UnitOfWorkManager == null ? (class$com$nextpage$infrastructure$work$UnitOfWorkManager = class$("com.jalteza.infrastructure.work.UnitOfWorkManager")) : class$com$nextpage$infrastructure$work$UnitOfWorkManager);
        // How the command runs against the unit-of-work manager is left to the strategy; invoke
        // itself never begins or commits a unit of work.
        WorkStrategy strategy = new PersistentWorkStrategyImpl (uowManager);
        Command command = new CommandImpl (ac) {
            public Object execute () throws ApplicationException {
                EntityContext ec = (EntityContext) this.context.getContext (class$com$nextpage$domain$entity$EntityContext == null ? (class$com$nextpage$domain$entity$EntityContext = class$("com.jalteza.domain.entity.EntityContext")) : class$com$nextpage$domain$entity$EntityContext);
                IdentifierFactory idFactory = (IdentifierFactory) this.context.getService (class$com$nextpage$infrastructure$identifier$IdentifierFactory == null ? (class$com$nextpage$infrastructure$identifier$IdentifierFactory = class$("com.jalteza.infrastructure.identifier.IdentifierFactory")) : class$com$nextpage$infrastructure$identifier$IdentifierFactory);
                EntityRepository er = ec.getRepository (entityRepositoryClass);
                // The identifier factory decodes the base64 text before the lookup; when findById
                // returns null nothing is registered, and the command returns null either way.
                Entity e = er.findById (idFactory.createFromBase64 (identifier));
                if (e != null) {
                    e.registerForDelete ();
                }
                return null;
            }
        };
        strategy.execute (command);
    }
    /**
     * A name that cannot be found is rethrown as a NoClassDefFoundError with the lookup failure
     * attached as cause.
     */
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



    /**
     * The unchecked cast to T lets any Throwable leave without a throws clause; the return type
     * exists only so callers can write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow (Throwable x) throws T {
        throw (T) x;
    }
}
