package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.Verify;

/**
 * Shared logic for the S status macros. type selects the master or the version branch, and each
 * branch compares the argument version with the document's newest one.
 */
public abstract class NewestStatusBase extends ResourceMacro {

    public final static int TYPE_VERSION = 0;
    public final static int TYPE_MASTER = 1;

    private int type;
    private OnecopyshortMacro oneCopyShortMacro;


    protected NewestStatusBase(String name, int type, OnecopyshortMacro oneCopyShortMacro) {
        super(name);
        Verify.argument(type == TYPE_VERSION || type == TYPE_MASTER,
            "type must be either TYPE_VERSION or TYPE_MASTER");
        this.type = type;
        this.oneCopyShortMacro = oneCopyShortMacro;
        if (oneCopyShortMacro == null) {
            this.oneCopyShortMacro = new OnecopyshortMacro();
        }
    }

    protected void addString(EvaluationContext evalContext, VersionEntity version) {
        if (type == TYPE_MASTER) {
            addMasterString(evalContext, version);
        } else {
            addVersionString(evalContext, version);
        }
    }

    /**
    * computes the string value for the S type argument.
    */
   private void addMasterString(EvaluationContext evalContext, VersionEntity version) {
        // A latest known master is checked first. If there is none, the latest available master is
        // used. With neither, only the not-available text is added.
        DocumentEntity document=version.getDocument();
        // if there is a latest known version, use that to determine notification text
        if (document.hasLatestKnownMasterVersion()) {
            // if this is it, use simple notification
            if (document.isVersionLatestKnownMaster(version)) {
                evalContext.addText(evalContext.getString("macro.newestmasters.latestknown"));
            }
            // if not, use one copy shorter for the latest known release
            else {
                evalContext.addText(evalContext.getString("macro.newestmasters.notlatestknown"));
                oneCopyShortMacro.generateOneCopyShort(
                    evalContext, document.getLatestKnownMasterVersion(), true);
            }
        }
        // otherwise, use the latest available version for evaluating
        else {
            if(document.hasLatestAvailableMasterVersion()) {
                // if this is it, use simple notification
                if (document.isVersionLatestAvailableMaster(version)) {
                    evalContext.addText(evalContext.getString("macro.newestmasters.latestavailable"));
                }
                // if not, use one copy shorter to get the latest available release
                else {
                    evalContext.addText(evalContext.getString("macro.newestmasters.notlatestavailable"));
                    oneCopyShortMacro.generateOneCopyShort(evalContext,
                        document.getLatestAvailableMasterVersion(), true);
                }
            } else {
                evalContext.addText(evalContext.getString("macro.newestmasters.notavailable"));
            }
        }
    }

    /**
    * computes the string value for the S type argument.
    */
   private void addVersionString(EvaluationContext evalContext, VersionEntity version) {
        // A latest known version takes precedence; otherwise the argument is compared with the
        // latest available version.
        DocumentEntity document = version.getDocument();
        if (document.hasLastestKnownVersion()) {
            if( document.isVersionLatestKnown(version)) {
                evalContext.addText(evalContext.getString("macro.newestversions.latestknown"));
            } else {
                evalContext.addText(evalContext.getString("macro.newestversions.notlatestknown"));
                // The helper gets the latest reachable version, not the latest known one.
                oneCopyShortMacro.generateOneCopyShort(evalContext, document.getLatestReachableVersion(), true);
            }
        } else {
            if(document.isVersionLatestAvailable(version)) {
                // if this is it, use simple notification
                evalContext.addText(evalContext.getString("macro.newestversions.latestavailable"));
            } else {
                evalContext.addText(evalContext.getString("macro.newestversions.notlatestavailable"));
                oneCopyShortMacro.generateOneCopyShort(evalContext,
                    document.getLatestReachableVersion(), true);
            }
        }
    }


}
