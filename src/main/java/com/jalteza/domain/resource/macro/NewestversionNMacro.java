/*
 * Produces version notification text for a document. evaluate rejects a null context, gets the
 * document through EvalUtils and passes it to the inherited addString. Under TYPE_VERSION,
 * addString works from the document's latest reachable version.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.util.Verify;

public class NewestversionNMacro extends NewestNotificationBase {

    public final static String NAME = "newestversionN";

    public NewestversionNMacro() {
        this(null);
    }

    public NewestversionNMacro(OnecopyshortMacro oneCopyShorMacro) {
        super(NAME, TYPE_VERSION, oneCopyShorMacro);
    }
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
        addString(evalContext, document);
    }

}
