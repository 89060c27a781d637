/*
 * Adds text saying who may edit a document: anyone, the local user, another known identity, or an
 * unknown one. A DocumentEntity eval arg is used directly; any other arg is turned into a version
 * and its document is used. The local identity is fetched from IdentityManager once and cached in
 * a static field for later calls.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Indicates the current user's control (edit) status 
 */
public class ControlStatusMacro extends ResourceMacro {
    public static final String NAME = "controlstatus";

    /**
     * Macro representing current user's status over this version.
     */
    public ControlStatusMacro() {
        super(NAME);
    }

    /**
     * Adds the current users's status.
     * 
     * @param evalContext
     *                   Context used for evaluation
     * @throws EvaluationException
     *                    indicates an evaluation anomaly
     */
    public void evaluate(
            EvaluationContext evalContext)
                    throws EvaluationException {
        String registryString;
        Object evalArg = evalContext.getEvalArg();
        DocumentEntity v; 
        // Any arg other than a DocumentEntity must be convertible to a version through EvalUtils.
        if (evalArg instanceof DocumentEntity) {
            v = (DocumentEntity)evalArg;
        } else {
            final VersionEntity ve = EvalUtils.getEvalArgAsVersion(evalContext);
            v = ve.getDocument();
        }
        // The local identity is looked up only on the first evaluation and then reused by every
        // later evaluation in the process.
        if (null == me) {
            me = ((IdentityManager) evalContext.getContext().getService(IdentityManager.class)).getLocalIdentity();
        }
        // Order matters: a document anyone may edit reports "anyone" even when the local user
        // could also edit it.
        if (v.canEveryoneEdit()) {
            registryString = evalContext.getString("macro.onecopydir.edit.anyone");
        }
        else if (v.canEdit(me)) {
            registryString = evalContext.getString("macro.onecopydir.edit.you");
        }
        else {
            // The edit key is resolved to an identity only when neither everyone nor the local
            // user may edit.
            final Identifier editKey = v.getEditKey();
            try {
                IdentityEntity identity =
                    ((IdentityManager) evalContext.getContext().getService(IdentityManager.class)).findIdentity(editKey);
                // A null identity and a failed lookup both produce the "unknown" text.
                if (null != identity) {
                    registryString = evalContext.getString("macro.onecopydir.edit.other");
                }
                else {
                    registryString = evalContext.getString("macro.onecopydir.edit.unknown");
                }
            }
            catch (ApplicationException e) {
                // The exception is logged and not rethrown, so evaluation still adds text.
                logger.error("Exception looking edit key identity: ", e); 
                registryString = evalContext.getString("macro.onecopydir.edit.unknown");
            }
        }
        evalContext.addText(registryString);
    }
    static private IdentityEntity me;
}
