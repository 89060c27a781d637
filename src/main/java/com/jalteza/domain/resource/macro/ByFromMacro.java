/*
 * Picks the closing "by/from" phrase for a version and adds that resource string. The eval arg is
 * either a MakeMasterFileInfo, whose version is taken and made the argument of a new context, or
 * something EvalUtils turns into a version. The key falls through from knownauthor, to inemail
 * (with the email file entity as the argument), to else.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.MakeMasterFileInfo;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Adds text indicating author information of specified version.
 */
public class ByFromMacro extends ResourceMacro {
    public static final String NAME = "byfrom";

    public ByFromMacro() {
        super(NAME);
    }

    /**
     * Adds to the evaluation context.
     * 
     * @param evalContext
     *                   Context used for evaluation
     * @throws EvaluationException
     *                    indicates an evaluation anomaly
     */
    public void evaluate(
            final EvaluationContext evalContext)
                    throws EvaluationException {
        // Fallback key, kept when the version is null or has neither an author display name nor an
        // email entity for display.
        String key = "macro.byfrom.else";
        VersionEntity version;
        EvaluationContext newEvalContext = evalContext;
        if (evalContext.getEvalArg() instanceof MakeMasterFileInfo) {
            final MakeMasterFileInfo file = (MakeMasterFileInfo)evalContext.getEvalArg();
            version = file.getVersion();
            // Wrapping the version in a new context lets the looked-up string be evaluated against
            // the version rather than the file info.
            newEvalContext = new EvaluationContext(evalContext, version);
        } else {
            version = EvalUtils.getEvalArgAsVersion(evalContext);
        }
        if (version != null && version.hasAuthorDisplayName()) {
            key = "macro.byfrom.knownauthor";
        } else if (version != null) {
            final FileEntity fileEntity = version.getEmailEntityForDisplay();
            if (fileEntity != null) {
                // The inemail string is evaluated against the email entity instead of the version.
                newEvalContext = new EvaluationContext(evalContext, fileEntity);
                key = "macro.byfrom.inemail";
            }
        }
        // The lookup uses newEvalContext so the string sees the chosen argument, but the result is
        // added to the caller's context.
        evalContext.addResourceString(newEvalContext.get(key));
    }
}
