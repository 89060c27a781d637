package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.util.Verify;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Shared logic for the N notification macros. type selects the master or the version branch. Text
 * depends on whether the latest version has a file open and focused.
 */
public abstract class NewestNotificationBase extends ResourceMacro {

    /**
     * Only these two values pass the constructor check; any other type is rejected.
     */
    public final static int TYPE_VERSION = 0;
    public final static int TYPE_MASTER = 1;

    private int type;
    private OnecopyshortMacro oneCopyShortMacro;


    protected NewestNotificationBase(String name, int type, OnecopyshortMacro oneCopyShortMacro) {
        super(name);
        Verify.argument(type == TYPE_MASTER || type == TYPE_VERSION,
            "type must be either TYPE_MASTER or TYPE_VERSION");
        this.type = type;
        this.oneCopyShortMacro = oneCopyShortMacro;
        // A null helper gets a fresh instance, so the no-argument subclass constructors work.
        if (oneCopyShortMacro == null) {
            this.oneCopyShortMacro = new OnecopyshortMacro();
        }
    }

    protected void addString(EvaluationContext evalContext, DocumentEntity document) {
        if (type == TYPE_MASTER) {
            addMasterString(evalContext, document);
        } else {
            addVersionString(evalContext, document);
        }
    }


    /**
     * computes the string value for the N type argument.
     */
    private void addMasterString(EvaluationContext evalContext, DocumentEntity document) {

        // Without a latest available master, only the not-available text is added.
        VersionEntity latestAvailable = document.getLatestAvailableMasterVersion();
        if (latestAvailable == null) {
            evalContext.addText(evalContext.getString("macro.newestmastern.notavailable"));
            return;
        }
        // if there is a latest known version, use that to determine notification text
        if (document.hasLatestKnownMasterVersion()) {
            // if lastest available is open and active, use simple notification
            if (isOpenAndActive(latestAvailable, evalContext)) {
                evalContext.addText(evalContext.getString("macro.newestmastern.latest.active"));
            }
            // if lastest available isn't open and active, use one copy shorter
            else {
                evalContext.addText(evalContext.getString("macro.newestmastern.latest.notactive"));
                // The known branch passes false to the helper, the other branch true.
                oneCopyShortMacro.generateOneCopyShort(evalContext, latestAvailable, false);
            }
        }
        // otherwise, use the latest available version for evaluating
        else {
            // if lastest available is open and active, use simple notification
            if (isOpenAndActive(latestAvailable, evalContext)) {
                evalContext.addText(evalContext.getString("macro.newestmastern.notlatest.active"));
            }
            // if lastest available isn't open and active, use one copy shorter
            else {
                evalContext.addText(evalContext.getString("macro.newestmastern.notlatest.notactive"));
                oneCopyShortMacro.generateOneCopyShort(evalContext, latestAvailable, true);
            }
        }
    }

    /**
    * computes the string value for the N type argument.
    */
   private void addVersionString(EvaluationContext evalContext, DocumentEntity document) {

       // The version branch measures against the latest reachable version, not the latest
       // available master.
       VersionEntity latestAvailable = document.getLatestReachableVersion();
       if (latestAvailable == null) {
           evalContext.addText(evalContext.getString("macro.newestversionn.notavailable"));
           return;
       }
       // if there is a latest known version, use that to determine notification text
       if (document.hasLastestKnownVersion()) {
           // if lastest available is open and active, use simple notification
           if (isOpenAndActive(latestAvailable, evalContext)) {
               evalContext.addText(evalContext.getString("macro.newestversionn.latest.active"));
           }
           // if lastest available isn't open and active, use one copy shorter
           else {
               evalContext.addText(evalContext.getString("macro.newestversionn.latest.notactive"));
               oneCopyShortMacro.generateOneCopyShort(evalContext, latestAvailable, false);
           }
       }
       // otherwise, use the latest available version for evaluating
       else {
           // if lastest available is open and active, use simple notification
           if (isOpenAndActive(latestAvailable, evalContext)) {
               evalContext.addText(evalContext.getString("macro.newestversionn.notlatest.active"));
           }
           // if lastest available isn't open and active, use one copy shorter
           else {
               evalContext.addText(evalContext.getString("macro.newestversionn.notlatest.notactive"));
               // Both branches of the version path pass false to the helper.
               oneCopyShortMacro.generateOneCopyShort(evalContext, latestAvailable, false);
           }
       }
   }




    /**
     * True if any non-email file of the version reports focus. An empty file list gives false.
     */
    boolean isOpenAndActive(VersionEntity version, EvaluationContext evalContext) {
        // check the focus of the file
        DocumentFileStore store = (DocumentFileStore)evalContext.getContext().
            getService(DocumentFileStore.class);
        // get the files for this version
        List list = version.getFiles();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            // A file that throws DocumentFileException is logged at debug and skipped, so one bad
            // file cannot stop the check of the rest.
            try {
                FileEntity fileEntity = (FileEntity)iterator.next();
                // skip email
                if (fileEntity.isEmail()) continue;
                // get the document file
                DocumentFile docFile = store.createDocumentFile(new File(fileEntity.getPath()));
                // Stops at the first focused file.
                if (docFile.hasFocus()) return true;
            } catch (DocumentFileException e) {
                logger.debug("Failed checking hasFocus()", e);
            }
        }
        return false;
    }

}
