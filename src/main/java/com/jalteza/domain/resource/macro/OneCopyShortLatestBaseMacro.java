package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Base for the shortened latest one copy macros. It declares their single width attribute, parses
 * it and finds the latest reachable version of the document argument.
 */
public abstract class OneCopyShortLatestBaseMacro extends ResourceMacro {
    //~ Static fields/initializers =============================================

    private static final String[] ATTRIBUTE_SPEC = {
        "width",
        null
    };

    //~ Constructors ===========================================================

    /**
     * Constructor from macro name.
     *
     * @param  name the name of the macro
     */
    protected OneCopyShortLatestBaseMacro(String name) {
        // Every subclass registers the same attribute spec, so each accepts only the width
        // attribute.
        super(name, ATTRIBUTE_SPEC);
    }

    //~ Methods ================================================================

    /**
     * <p>
     *  Get the desired width from the evaluation context.  If it is unable to be
     *  obtained, it will return a value less than or equal to 0.
     * </p>
     *
     * @param  evalContext the evaluation context to obtain the width from
     *
     * @return  the desired width as an integer, or <= 0 if it is not found
     *
     * @throws  EvaluationException if the attribute cannot be evaluated
     */
    protected int getDesiredWidth(EvaluationContext evalContext) throws EvaluationException {
        // Try to pull the width out of the macro.
        String widthString = getAttribute("width").evaluate(evalContext);
        // -1 is the "do not shorten" result. Zero or negative numbers parse without error and give
        // the same effect.
        int desiredWidth = -1;
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text
            // such as "12px". All of these are logged and yield -1.
            desiredWidth = Integer.parseInt(widthString);
        }
        catch (NumberFormatException e) {
            logger.error(
                "Macro <" + getName() + "> has illegal attribute value: "
                + "width=\"" + widthString + "\"", e);
            desiredWidth = -1;
        }

        return desiredWidth;
    }

    /**
     * <p> Get the latest available version of this document. </p>
     *
     * @param  evalContext the evaluation context to obtain the document
     *         entity from
     *
     * @return  the latest available version of this document
     *
     * @throws  EvaluationException if the arg is missing or of the wrong type
     */
    protected VersionEntity getLatestAvailableVersion(EvaluationContext evalContext) throws EvaluationException {
        // First get the document entity argument from the macro context.
        DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

        // Then get the latest available version of the document.
        return document.getLatestReachableVersion();
    }

    /**
     * True only for a file that is not itself marked deleted but sits in a deleted folder. A file
     * whose own status is deleted returns false whatever its folder.
     */
    protected boolean inRecycleBin(FileEntity fileEntity) {
        // A file counts as in the recycle bin when it is not marked deleted
        // but lives in a deleted folder.
        if (!fileEntity.isStatusDeleted() && fileEntity.isInDeletedFolder())
            return true;
        else
            return false;
    }
}
