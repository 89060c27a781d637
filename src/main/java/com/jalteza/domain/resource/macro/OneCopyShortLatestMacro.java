package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;

/**
 * <p>
 *  Defines the shortened-length one copy macro:
 *  <tt>&lt;onecopyshortlatest width=&quot;&quot;/&gt;</tt>.  This macro displays the
 *  latest available version of a document.  The one copy is shortened to the
 *  given width.  If no width is provided, or the macro is unable to parse the
 *  provided width, one copy will not be shortened at all.
 * </p>
 */
public class OneCopyShortLatestMacro extends OneCopyShortLatestBaseMacro {
    //~ Static fields/initializers =============================================

    public final static String NAME = "onecopyshortlatest";

    //~ Constructors ===========================================================

    public OneCopyShortLatestMacro() {
        super(NAME);
    }

    //~ Methods ================================================================

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // Unlike the file variants, this uses the generateOneCopyShort overload without the
        // boolean flag. A width of 0 or less leaves the one copy unshortened.
        VersionEntity version = getLatestAvailableVersion(evalContext);

        // Generate the shortened one copy.
        new OnecopyshortMacro().generateOneCopyShort(evalContext, version, getDesiredWidth(evalContext));
    }
}
