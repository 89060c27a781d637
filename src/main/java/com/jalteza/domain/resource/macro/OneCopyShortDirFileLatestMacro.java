package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;

/**
 * Shows the shortened one copy of the latest reachable version. When a displayable file exists, it
 * follows that with an "in" link to the file's directory.
 */
public class OneCopyShortDirFileLatestMacro extends OneCopyShortLatestBaseMacro {
    //~ Static fields/initializers =============================================

    public final static String NAME = "onecopyshortdirfilelatest";
    private final static String EMPTY_STRING = "";

    //~ Constructors ===========================================================

    public OneCopyShortDirFileLatestMacro() {
        super(NAME);
    }

    //~ Methods ================================================================

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // The one copy is written whatever the file checks below decide. Only the directory link
        // depends on them.
        VersionEntity version = getLatestAvailableVersion(evalContext);

        // Get the file we're going to display.
        FileEntity fileEntity = version.getOSFileEntityForDisplay();

        // Generate the shortened one copy.
        new OnecopyshortMacro().generateOneCopyShort(evalContext, version, true, getDesiredWidth(evalContext));

        // Without a file entity there is no directory to link to.
        if (fileEntity == null)
            return;

        // Don't display any links if it's in a recycle bin or if the categories
        // are archived.
        if (inRecycleBin(fileEntity) || fileEntity.isCategoryArchived())
            return;

        // Add the "in" link.
        evalContext.addResourceString(evalContext.get("macro.onecopydir.in.dir"));

        String dirPath = DirMacro.getDirectoryPath(fileEntity);
        // The path is shortened to the same width as the one copy. The link gets the shortened
        // form as its text, and the full path is passed alongside it.
        String shortenedPath = shortenStringAsNeeded(evalContext.getTextMetrics(), dirPath, getDesiredWidth(evalContext));

        evalContext.addLink("open.in.explorer", fileEntity, shortenedPath, dirPath);
    }
}
