/*
 * Writes the number of days until the local identity's license expires, followed by a localized
 * suffix chosen for zero, one or any other count. It gets the IdentityManager service from the
 * evaluation context. It throws EvaluationException when there is no local identity or when that
 * identity has no license.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.License;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

public class LicenseRemainingDaysMacro extends ResourceMacro {

    public static final String NAME = "licenseremainingdays";


    public LicenseRemainingDaysMacro() {
        super(NAME);
    }


    /**
     * @see ResourceMacro#evaluate()
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        IdentityManager identityManager = (IdentityManager) evalContext.getContext().getService(IdentityManager.class);

        IdentityEntity localIdentity = identityManager.getLocalIdentity();
        if (localIdentity == null) {
            throw new EvaluationException("There is no local identity defined");
        }

        License license = localIdentity.getLicense();
        if (license == null) {
            throw new EvaluationException("Local identity does not have a license");
        }

        int daysUntilExpires = license.getDaysToExpire();
        String key = null;

        // Any other count, negatives included, takes the plural suffix. For example, 5 gives "5"
        // joined directly to the plural string, and no space is added here.
        if (daysUntilExpires == 0) {
            key = "macro.licenseremainingdays.zero";
        }
        else if (daysUntilExpires == 1) {
            key = "macro.licenseremainingdays.one";
        }
        else {
            key = "macro.licenseremainingdays.plural";
        }

        String suffixString = evalContext.getString(key);
        evalContext.addText(daysUntilExpires + suffixString);
    }

}
