/*
 * Fetches the context object from the interpreter, resolves the infrastructure context and then
 * the integration service, and prints that service's diagnostics to the interpreter's output
 * stream, flushing it afterwards. Class objects for the two lookups are loaded by name on first
 * use and cached in static fields.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.integration.IntegrationService;

import java.io.PrintStream;

public class aisStatus {
    public static String usage () { 
        return "usage: aisStatus();\n"; 
    }
public static void invoke (Interpreter env, CallStack namespace) throws EvalError {
    Context context = (Context) env.get ("context");
    // The cached Class is used when the field is set; otherwise it is loaded by name once and
    // stored, so later calls skip Class.forName.
    InfrastructureContext ic = (InfrastructureContext) context.getContext (class$com$nextpage$infrastructure$InfrastructureContext == null ? (class$com$nextpage$infrastructure$InfrastructureContext = class$("com.jalteza.infrastructure.InfrastructureContext")) : class$com$nextpage$infrastructure$InfrastructureContext);
    IntegrationService service = (IntegrationService) ic.getService (class$com$nextpage$infrastructure$integration$IntegrationService == null ? (class$com$nextpage$infrastructure$integration$IntegrationService = class$("com.jalteza.infrastructure.integration.IntegrationService")) : class$com$nextpage$infrastructure$integration$IntegrationService);
    PrintStream out = env.getOut ();
    service.printDiagnostics (out);
    out.flush ();
}
static Class class$com$nextpage$infrastructure$InfrastructureContext;
static Class class$com$nextpage$infrastructure$integration$IntegrationService;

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
 * Throws its argument unchanged; the unchecked cast to T lets a checked Throwable leave without a
 * throws clause, and the return type lets callers write throw rethrow(x).
 */
private static <T extends Throwable> RuntimeException rethrow (Throwable x) throws T {
    throw (T) x;
}
}
