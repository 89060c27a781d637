/*
 * Prints the file name of a document's expected version, falling back step by step when a version
 * has nothing to show. The document comes from EvalUtils.getEvalArgAsDocument, so versions,
 * version nodes, file entities and files also work as arguments.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;

public class FilenameExpectedMacro extends FileEntityMacro {

    public static final String NAME = "filenameexpected";

    private static final String ATTRIBUTE_VALUE_TRUE = "true";

    public FilenameExpectedMacro() {
        super(NAME, LINK_ATTRIBUTE_SPEC);
    }

    /**
     * Tries the expected latest available version first, then the latest reachable version.
     * Failing both, it writes the document's reference file name as plain text, which is never
     * linked even when the link attribute is "true".
     */
    public void evaluate(EvaluationContext evalContext)
        throws EvaluationException {

        boolean macroEvaluated = false;

        final DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);

        VersionEntity versionToTry = document.getExpectedLatestAvailableVersion();
        macroEvaluated = evaluateForVersion(evalContext, versionToTry);

        if (!macroEvaluated) {
            versionToTry = document.getLatestReachableVersion();
            macroEvaluated = evaluateForVersion(evalContext, versionToTry);
        }

        if (!macroEvaluated) {
            String filename = document.getReferenceFileName();
            evalContext.addText(filename);

        }
    }

    /**
     * Returns false for a null version, or for one with neither an OS file nor an email to
     * display. The OS file wins unless it is missing or temporary, and a temporary OS file is
     * still used when there is no email. The name is never shortened (-1) and keeps its extension.
     */
    private boolean evaluateForVersion(EvaluationContext evalContext, VersionEntity version)
        throws EvaluationException {

        boolean isEvaluated = false;
        if (version != null) {
            FileEntity emailEntity = version.getEmailEntityForDisplay();
            FileEntity osFileEntity = version.getOSFileEntityForDisplay();

            FileEntity displayEntity = osFileEntity;
            if (null == osFileEntity || osFileEntity.isTemporary()) {
                if (null != emailEntity) {
                    displayEntity = emailEntity;
                }
            }

            if (null != displayEntity) {
                displayFilename(evalContext, displayEntity, -1, false, this.showAsLink(evalContext));
                isEvaluated = true;
            }
        }

        return isEvaluated;
    }

    /**
     * Links only when the link attribute evaluates to exactly "true".
     */
    private boolean showAsLink(EvaluationContext evalContext) throws EvaluationException {
        ParsedAttribute linkAttribute = this.getAttribute(LINK_ATTRIBUTE_SPEC[0]);
        if ((linkAttribute != null)
            && ATTRIBUTE_VALUE_TRUE.equals(linkAttribute.evaluate(evalContext))) {

            return true;
        }
        return false;
    }
}
