/*
 * A BeanShell command that raises by one the fingerprint of a machine, found either by owner email
 * plus machine alias or by a Base64 machine identifier. Both invoke overloads take the application
 * context and the services they need from the shell's "context" variable. Each stops with a
 * message when a lookup fails, and otherwise passes the machine to incFingerprint, which prints
 * the new value and stores it inside a unit of work.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.work.UnitOfWorkException;

public class touchMachine
{
    private touchMachine() {
        // There are no instances of this class.
    }

    public static String usage() {
        return(
            "usage: touchMachine(email_address, machine_name)\n" +
            "       touchMachine(machineId)\n");
    }

    /**
     * Two string arguments select this overload: the identity is found by email, then its machine
     * by the given alias.
     */
    public static void invoke(Interpreter env, CallStack __namespace, String emailAddress, String machineLabel) throws EvalError, UnitOfWorkException {
        Context context = (Context)env.get("context");
        ApplicationContext ac = (ApplicationContext)context.getContext(ApplicationContext.class);
        IdentityEntityRepository identityRepository = (IdentityEntityRepository)context.getService(IdentityEntityRepository.class);

        IdentityEntity identity = identityRepository.findByEmail(emailAddress);
        if (identity == null) {
            env.print("Identity not found: " + emailAddress);
            return;
        }

        MachineEntity machine = identity.getMachineByAlias(machineLabel);
        if (machine == null) {
            env.print("Machine not found: " + machineLabel);
            return;
        }

        incFingerprint(env, ac, machine);
    }

    /**
     * One string argument selects this overload; the IdentifierFactory turns the Base64 string
     * into an identifier before the repository lookup.
     */
    public static void invoke(Interpreter env, CallStack __namespace, String machineId) throws EvalError, UnitOfWorkException {
        Context context = (Context)env.get("context");
        ApplicationContext ac = (ApplicationContext)context.getContext(ApplicationContext.class);
        MachineEntityRepository machineRepository = (MachineEntityRepository)context.getService(MachineEntityRepository.class);
        IdentifierFactory idFactory = (IdentifierFactory)context.getService(IdentifierFactory.class);

        MachineEntity machine = machineRepository.find(idFactory.createFromBase64(machineId));
        if (machine == null) {
            env.print("Machine not found: " + machineId);
            return;
        }

        incFingerprint(env, ac, machine);
    }

    private static void incFingerprint(Interpreter env, ApplicationContext ac, MachineEntity machine) throws UnitOfWorkException {
        // With a stored fingerprint of 3 this prints 4 and then sets 4; both values are the
        // current fingerprint plus one.
        env.println("New Machine Fingerprint: " + (((Fingerprintable)machine).getFingerprint() + 1));
        ac.beginUnitOfWork();
        ((Fingerprintable)machine).setFingerprint(((Fingerprintable)machine).getFingerprint() + 1);
        ac.commitUnitOfWork();
    }
}
