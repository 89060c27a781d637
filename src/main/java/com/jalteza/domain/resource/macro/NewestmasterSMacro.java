/*
 * Produces master status text for a version. evaluate rejects a null context, gets the version
 * through EvalUtils and passes it to the inherited addString. Under TYPE_MASTER, addString
 * compares that version with the document's latest known master, or failing that its latest
 * available master.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.util.Verify;

public class NewestmasterSMacro extends NewestStatusBase {

    public final static String NAME = "newestmasterS";


    public NewestmasterSMacro() {
        this(null);
    }

    public NewestmasterSMacro(OnecopyshortMacro oneCopyShortMacro) {
        super(NAME, TYPE_MASTER, oneCopyShortMacro);
    }


    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
        addString(evalContext, version);
    }


}
