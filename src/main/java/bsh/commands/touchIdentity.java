/*
 * A BeanShell command that raises by one the fingerprint of the identity found by an email
 * address. invoke takes the application context and the identity repository from the shell's
 * "context" variable, looks the identity up, and passes it to incFingerprint, which prints the new
 * value and then stores it inside a unit of work.
 */
package bsh.commands;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.CallStack;

import com.jalteza.application.ApplicationContext;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;

public class touchIdentity
{
    private touchIdentity() {
        // There are no instances of this class.
    }

    public static String usage() {
        return "usage: touchIdentity(email_address)\n";
    }

    public static void invoke(Interpreter env, CallStack __namespace, String emailAddress) throws EvalError, UnitOfWorkException {
        Context context = (Context)env.get("context");
        ApplicationContext ac = (ApplicationContext)context.getContext(ApplicationContext.class);
        IdentityEntityRepository identityRepository = (IdentityEntityRepository)context.getService(IdentityEntityRepository.class);

        IdentityEntity identity = identityRepository.findByEmail(emailAddress);
        // An unknown email prints a message and changes nothing.
        if (identity == null) {
            env.println("Identity not found: " + emailAddress);
            return;
        }

        incFingerprint(env, ac, identity);
    }

    private static void incFingerprint(Interpreter env, ApplicationContext ac, IdentityEntity identity) throws UnitOfWorkException {
        // The printed value and the stored value each come from the current fingerprint plus one,
        // so a fingerprint of 7 prints 8 and then stores 8.
        env.println("New Identity Fingerprint: " + (((Fingerprintable)identity).getFingerprint() + 1));
        // The increment sits between begin and commit, so the change is saved as one unit of work.
        ac.beginUnitOfWork();
        ((Fingerprintable)identity).setFingerprint(((Fingerprintable)identity).getFingerprint() + 1);
        ac.commitUnitOfWork();
    }
}
