package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Generates a message telling if a "you authored this file" or "you authored a
 * different file" message based on the eval arg. This macro accepts as the
 * single object arg either a DocumentEntity arg, VersionEntity arg or
 * EmailEntity arg.
 */
public abstract class YouAuthorMacroBase extends ResourceMacro {
    /**
     * Constructor - creates this macro with the given name.
     */
    protected YouAuthorMacroBase(String name) {
        super(name);
    }

    /**
     * The prefix must not end in a dot, because every postfix starts with one.
     */
    protected abstract String getKeyPrefix();

    /**
     * Builds message as appropriate for the eval arg. We have enough logic
     * below to determine if there is a "you authored this file" message we will
     * show.
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        String key;
        VersionEntity version = null;
        Object arg = evalContext.getEvalArg();

        if (arg instanceof DocumentEntity) {
            DocumentEntity doc;
            doc = ((DocumentEntity) arg);
            // A document uses its latest reachable version. If there is none, the key stays
            // ".unknown".
            version = doc.getLatestReachableVersion();
        } else {
            version = EvalUtils.getEvalArgAsVersion(evalContext);
        }

        // ".unknown" is kept whenever no version is found.
        String keyPostfix = ".unknown";

        // If the version is null, assume we do not know who the author is
        // (still using the default key postfix).
        if (version != null) {
            // The local identity is looked up only when a version exists.
            IdentityManager im = (IdentityManager)evalContext.getContext().getService(IdentityManager.class);
            IdentityEntity localUser = im.getLocalIdentity();
            IdentityEntity author = version.getAuthor();

            // Identities are compared by id, and both must be non-null to count as the local user.
            if (localUser != null && author != null && localUser.getId().equals(author.getId())) { // We know the author and the author is the local user
                keyPostfix = ".authoryou";
            } else if (author != null && author.hasDisplayName()) { // We know it's not you, but we know who it is.
                keyPostfix = ".authorother";
            }

            // Do not change the keyPostfix in the case where we do not know the
            // identity; in this case we still
            // want to display the unknown key. However for an email entity,
            // which has from and to, we should
            // use those additional properties.
            else if (arg instanceof EmailEntity) {
                // ".fromemail" is used only for email args whose author is unknown or unnamed. An
                // email with no version still gets ".unknown".
                keyPostfix = ".fromemail";
            }
        }        
        key = new StringBuffer().append(getKeyPrefix()).append(keyPostfix).toString();
        // The key is resolved through the context before being added as a resource string.
        evalContext.addResourceString(evalContext.get(key));
    }
}
