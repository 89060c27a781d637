package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;

/**
 * <p>
 *  Defines the shortened-length one copy macro:
 *  <tt>&lt;onecopyshortfilelatest width=&quot;&quot;/&gt;</tt>.  This macro displays the
 *  latest available version of a document.  The one copy is shortened to the
 *  given width.  If no width is provided, or the macro is unable to parse the
 *  provided width, one copy will not be shortened at all.
 * </p>
 */
public class OneCopyShortFileLatestMacro extends OneCopyShortLatestBaseMacro {
    //~ Static fields/initializers =============================================

    public final static String NAME = "onecopyshortfilelatest";

    //~ Constructors ===========================================================

    public OneCopyShortFileLatestMacro() {
        super(NAME);
    }

    //~ Methods ================================================================

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // Same as the directory variant but without the "in" link. A width of 0 or less leaves the
        // one copy unshortened.
        VersionEntity version = getLatestAvailableVersion(evalContext);

        // Generate the shortened one copy.
        new OnecopyshortMacro().generateOneCopyShort(evalContext, version, true, getDesiredWidth(evalContext));
    }
}
