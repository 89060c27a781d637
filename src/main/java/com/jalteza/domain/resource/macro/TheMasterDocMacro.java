package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Macro for the message text that tells whether a version belongs to the master document and whether it is the latest one.
 * <p>
 * e.g. "[[macro name=themasterdoc]]"
 *
 */
public class TheMasterDocMacro extends ResourceMacro
{
    /**
     * Name of the macro for use by MacroFactory and ResourceParser.
     */
    public static final String NAME = "themasterdoc";

    /**
     * Create unparameterized instance.
     */
    public TheMasterDocMacro()
    {
        super(NAME);
    }


    /**
     * Display the appropriate message text based on whether the passed document is a master document and whether it is the latest known version.
     */
    @Override
    public void evaluate(EvaluationContext evalContext) throws EvaluationException
    {
        VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);

        // Three outcomes: a non-master document gets the alternate text. A master document gets
        // the latest or older text, depending on whether this version is its latest known one.
        DocumentEntity document = version.getDocument();

        String key;
        if ( document.isMaster() )
        {
            VersionEntity latestKnownVersion = document.getLatestKnownVersion();

            // A master with no latest known version is an evaluation error, not a default to
            // either message.
            if (latestKnownVersion == null)
                throw new EvaluationException("Document does not have a latest known version");

            // Compare latest known against our version. If same, use the master-latest message.
            if ( version.getId().equals(latestKnownVersion.getId()) )
                key = "macro.themasterdoc.masterlatest";
            else
                key = "macro.themasterdoc.masterolder";
        }
        else
            key = "macro.themasterdoc.alternate";

        evalContext.addText(evalContext.getString(key));
    }

}
