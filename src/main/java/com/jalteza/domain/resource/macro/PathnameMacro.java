package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 *  This macro returns the text contents for the pathname of a file.
 * 
 * 
 */
public class PathnameMacro extends ResourceMacro {
    /** This is the name of the macro. */
    public static final String NAME = "pathname";

    /**
     * Constructor.
     */
    public PathnameMacro() {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * Evaluate this macro.
     * 
     * @param evalContext This is the context within which this macro is being processed.
     * @throws EvaluationException This exception is thrown if there is a problem evaluating the macro.
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        FileEntity entity = EvalUtils.getEvalArgAsFileEntity(evalContext);
        String path = entity.getPath();
        // A null path adds nothing, so the output is empty rather than the text "null".
        if (path != null)
            evalContext.addText(path);
    }
}
