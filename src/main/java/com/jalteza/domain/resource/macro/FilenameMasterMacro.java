/*
 * Prints the file name of the master's reference version of a document, trimmed to fit the room
 * left on the current output line. The document is resolved through EvalUtils, and the OS file is
 * preferred over an email. The remaining width is found by summing the widths of the substrings
 * already emitted since the last newline.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceSubstring;

import java.util.List;

public class FilenameMasterMacro extends FileEntityMacro {

    public static final String NAME = "filenamemaster";

    public FilenameMasterMacro() {
        super(NAME);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {

        final DocumentEntity document = EvalUtils.getEvalArgAsDocument(evalContext);
        // A missing reference version ends evaluation with an EvaluationException naming the
        // document.
        final VersionEntity version = document.getMaster().getReferenceVersion();

        if (version == null) {
            throw new EvaluationException("Document " + document.getId() + 
                " does not have a latest available master version");
        }

        FileEntity osFileEntity = version.getOSFileEntityForDisplay();
        if (osFileEntity == null) {
            osFileEntity = version.getEmailEntityForDisplay();
        }

        if (osFileEntity == null) {
            throw new EvaluationException("Latest available master version " + 
                version.getDocumentId() + "." + version.getId() + "." + version.getSequence() +
                " has no files or emails");
        }

        // Unlike the other file-name macros, this name goes straight to plain text, with no link,
        // tooltip or extension option.
        String substituteString = getFilenameForEntity(evalContext, osFileEntity);
        List<ResourceSubstring> substrings = evalContext.getResourceString().getSubstrings();
        // Worked example: with a line width of 400 and substrings of width 120 and 80 after the
        // last newline, the offset is 200 and the name is shortened to fit 200.
        int offsetToWidthOfLastLine = 0;

        // Sum the width of the text already on the current line, back to the last line break
        for (int x = substrings.size()-1; x >= 0; --x) {
            ResourceSubstring substring = substrings.get(x);
            // A TYPE_CONTROL substring whose text is a newline ends the scan. With no such break,
            // every substring counts.
            if ((ResourceSubstring.TYPE_CONTROL == substring.getType())
                && "\n".equals(substring.getSubstring())) {

                break;
            } else {
                offsetToWidthOfLastLine += substring.getWidth();
            }
        }

        substituteString = shortenStringAsNeeded(
            evalContext.getTextMetrics(),
            substituteString,
            evalContext.getLineWidth() - offsetToWidthOfLastLine);

        evalContext.addText(substituteString);
    }
}
