package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.util.Verify;

/**
 * Determines whether the version is the latest known or latest available version.
 * Returns appropriate notification text, and if necessary,
 * includes a one-copy-shortener for a more recent version.
 */
public class NewestversionSMacro extends NewestStatusBase {

    public final static String NAME = "newestversionS";

    /**
     * Null lets the base class create its own helper.
     */
    public NewestversionSMacro() {
        this(null);
    }

    public NewestversionSMacro(OnecopyshortMacro oneCopyShorMacro) {
        super(NAME, TYPE_VERSION, oneCopyShorMacro);
    }

    /**
     * Rejects a null context, then requires the argument to resolve to a version before building
     * the status text.
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
        addString(evalContext, version);
    }

}
