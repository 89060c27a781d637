/*
 * Produces master notification text for a document. evaluate rejects a null context, gets the
 * document through EvalUtils and passes it to the inherited addString. Because the type is fixed
 * to TYPE_MASTER, addString follows the master branch; a null helper makes the base class create
 * its own OnecopyshortMacro.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.util.Verify;

public class NewestmasterNMacro  extends NewestNotificationBase {

    public final static String NAME = "newestmasterN";

    public NewestmasterNMacro() {
        this(null);
    }

    public NewestmasterNMacro(OnecopyshortMacro oneCopyShorMacro) {
        super(NAME, TYPE_MASTER, oneCopyShorMacro);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
        addString(evalContext, document);
    }

}
