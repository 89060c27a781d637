/*
 * Prints a file name for a File, DocumentEntity, VersionEntity or FileEntity argument, with
 * linking and extension hiding controlled by the inherited link attribute and "hideext". Each
 * argument type is reduced to either a FileEntity or a bare name and passed to the matching
 * displayFilename overload; a File is handled on its own.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ParsedAttribute;

import java.io.File;

public class FilenameMacro extends FileEntityMacro {

    public static final String NAME = "filename";

    private static final String ATTRIBUTE_HIDE_EXT = "hideext";

    private static final String ATTRIBUTE_VALUE_FALSE = "false";
    private static final String ATTRIBUTE_VALUE_TRUE = "true";

    /**
     * Extends the inherited link attribute pair with "hideext", paired with "false".
     */
    protected static final String[] ATTRIBUTE_SPEC = {
        LINK_ATTRIBUTE_SPEC[0], LINK_ATTRIBUTE_SPEC[1],
        ATTRIBUTE_HIDE_EXT, ATTRIBUTE_VALUE_FALSE
    };

    public FilenameMacro() {
        super(NAME, ATTRIBUTE_SPEC);
    }

    public void evaluate(EvaluationContext evalContext)
        throws EvaluationException {

        final FileEntity fileEntity;
        String filename = "";

        // A java.io.File is always emitted as a link, with its absolute path as the tooltip; the
        // link and hideext attributes are not consulted for it.
        if (evalContext.getEvalArg() instanceof File) {
            File file = (File)evalContext.getEvalArg();
            filename = file.getName();
            String tooltipString = file.getAbsolutePath();
            evaluateStringAsLink(evalContext, "open.file", file, filename, tooltipString);
            return;
        } else if (evalContext.getEvalArg() instanceof DocumentEntity) {
            final DocumentEntity document = (DocumentEntity)evalContext.getEvalArg();
            // A document with no reachable version falls back to its reference file name through
            // the string overload of displayFilename.
            final VersionEntity version = document.getLatestReachableVersion();
            if (version == null) {
                filename = document.getReferenceFileName();
                displayFilename(evalContext, filename, -1,
                    this.hideExtension(evalContext), this.showAsLink(evalContext));
                return;
            } else {
                fileEntity = version.getFileEntityForDisplay();
            }
        } else if (evalContext.getEvalArg() instanceof VersionEntity) {
            final VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
            fileEntity = version.getFileEntityForDisplay();
        } else {
            // Any remaining type must be a FileEntity; EvalUtils throws EvaluationException for
            // anything else, including null.
            fileEntity = EvalUtils.getEvalArgAsFileEntity(evalContext);
        }

        displayFilename(evalContext, fileEntity, -1,
            this.hideExtension(evalContext), this.showAsLink(evalContext));
    }

    /**
     * Only the exact value "true" hides the extension; the default "false" or any other value
     * keeps it.
     */
    private boolean hideExtension(EvaluationContext evalContext)
        throws EvaluationException {

        boolean hideExtension = false;

        ParsedAttribute hideExtensionAttribute = this.getAttribute(ATTRIBUTE_HIDE_EXT);
        if ((hideExtensionAttribute != null)
            && ATTRIBUTE_VALUE_TRUE.equals(hideExtensionAttribute.evaluate(evalContext))) {

            hideExtension = true;
        }
        return hideExtension;
    }

    private boolean showAsLink(EvaluationContext evalContext)
        throws EvaluationException {

        ParsedAttribute linkAttribute = this.getAttribute(LINK_ATTRIBUTE_SPEC[0]);
        if ((linkAttribute != null)
            && ATTRIBUTE_VALUE_TRUE.equals(linkAttribute.evaluate(evalContext))) {

            return true;
        }
        return false;
    }

}
