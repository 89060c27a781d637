package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 *  This macro returns the master or alternate label depending on whether
 *  the parent document is a master.
 * 
 *
 */
public class ParentMasterMacro extends ResourceMacro {
    /** This is the name of the macro. */
    public static final String NAME = "parentmaster";
    
    /**
     * Constructor.
     */
    public ParentMasterMacro() {
        super(NAME);
    }
    
    /*
     * @see com.jalteza.infrastructure.resource.Macro#evaluate(com.jalteza.infrastructure.resource.EvaluationContext)
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
        
        DocumentEntity parent = document.getParentDocument();
        // A document without a parent is an evaluation error, not empty text. Use this macro only
        // where a parent exists.
        if (parent == null)
            throw new EvaluationException("Document does not have a parent document");
                    
        // Any parent that is not a master gets the alternate label.
        String key = parent.isMaster() ? "macro.parentmaster.master" : "macro.parentmaster.alternate";
        
        evalContext.addText(evalContext.getString(key));
    }
}
