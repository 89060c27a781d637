package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.Verify;

/**
 * Tells whether the argument version is the newest master. A latest known master always takes
 * precedence over a latest available one.
 */
public class NewerMasterMacro extends ResourceMacro {

    public final static String NAME = "newermaster";

    /** {@link OnecopyshortMacro} instance to use as a helper. */
    private final OnecopyshortMacro oneCopyShortMacro = new OnecopyshortMacro();


    public NewerMasterMacro() {
        super(NAME);
    }


    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        Verify.argument(evalContext != null, "evalContext cannot be null.");

        // The argument must resolve to a version; its document supplies the master versions.
        VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);
        DocumentEntity document = version.getDocument();
        //If there is a latest known version, then use that to display the appropriate notification.
        if (document.hasLatestKnownMasterVersion()) {
            //If the version argument is latest known version then the correct notification is the
            //text implying latest known release is available.
            if (document.isVersionLatestKnownMaster(version)) {
                // No link is added when the argument already is the latest known master.
                evalContext.addText(evalContext.getString("macro.newermaster.latestknown"));
            } else {//If the version argument is not the latest known version
                    //then the correct notification is the text implying a
                    //newer release is available.
                evalContext.addText(evalContext.getString("macro.newermaster.notlatest"));
                //Add a one-copy-shortener for the last released version.
                oneCopyShortMacro.generateOneCopyShort(evalContext, document.getLatestKnownMasterVersion(), true);
            }
        }
        //If there is no latest known version, then use the latest available version.
        // to display the appropriate notification.
        else if (document.hasLatestAvailableMasterVersion()) {
            //If the version argument is latest available version then the correct notification is the
            //text implying a version greater than the master version is available.
            if (document.isVersionLatestAvailableMaster(version)) {
                // No link is added when the argument already is the latest available master.
                evalContext.addText(evalContext.getString("macro.newermaster.latestavailable"));
            } else {//If the version argument is not the latest available version
                    //then the correct notification is the
                    //text implying a latest available version greater than the master version is available.
                evalContext.addText(evalContext.getString("macro.newermaster.notlatest"));
                //Add a one-copy-shortener for the latest available version.
                oneCopyShortMacro.generateOneCopyShort(evalContext, document.getLatestAvailableMasterVersion(), true);
            }
        } else {
            // With neither a known nor an available master, no text has been added before this
            // throws.
            throw new EvaluationException(
                "Version " + version.getId() + " has no known or available master versions");
        }
    }


}
