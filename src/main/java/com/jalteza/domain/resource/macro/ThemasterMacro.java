package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Macro for the text that tells whether the passed document is the master.
 * <p>
 * e.g. "[[macro name=themaster]]"
 *
 */
public class ThemasterMacro extends ResourceMacro
{
    /**
     * Name of the macro for use by MacroFactory and ResourceParser.
     */
    public static final String NAME = "themaster";


    /**
     * Create unparameterized instance based on document messages.
     */
    public ThemasterMacro()
    {
        super(NAME);
    }


    /**
     * Display the master text if the document is a master, otherwise the alternate text.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        // The eval argument must resolve to a document. Only isMaster decides which text is shown.
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

        String key;
        if ( document.isMaster() )
            key = "macro.themaster.master";
        else
            key = "macro.themaster.alternate";

        // The chosen resource string is added as plain text, with no link.
        evalContext.addText(evalContext.getString(key));
    }

}
