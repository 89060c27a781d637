package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.MakeMasterFileInfo;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

/**
 * The MakeMaster event indicates that one document has been saved over top of
 * a document that currently has a CheckedOut workflow. This constitutes a change 
 * in ownership for the Document and requires a special case MakeMaster operation.
 *
 * This event requests confirmation from the UI via an optional messageKey.
 */
public class MakeMasterEvent extends DispatchableEvent {

    /**
     * True exactly when the public four-argument constructor supplied a message key.
     */
    private final boolean prompt;
    private final MakeMasterFileInfo overwrittenFile;
    private final MakeMasterFileInfo overwritingFile;
    private final String messageKey;
    
    public MakeMasterEvent(Context context,
            MakeMasterFileInfo overwrittenFile,
            MakeMasterFileInfo overwritingFile,
            String messageKey) {
        this(context, overwrittenFile, overwritingFile, messageKey, true);
        // Runs after delegation, so the file info checks in the private constructor fail first.
        Verify.argumentNotNull(messageKey, "messageKey");
        // Also rejects the literal text "null", as produced by concatenating a null reference into
        // a key.
        Verify.argument(!messageKey.equals("null"));
    }

    public MakeMasterEvent(Context context,
            MakeMasterFileInfo overwrittenFile,
            MakeMasterFileInfo overwritingFile) {
        // Without a prompt the message key stays null, so callers must check shouldPrompt before
        // reading it.
        this(context, overwrittenFile, overwritingFile, null, false);
    }

    private MakeMasterEvent(Context context,
            MakeMasterFileInfo overwrittenFile,
            MakeMasterFileInfo overwritingFile,
            String messageKey,
            boolean prompt) {
        super(context);
        Verify.argumentNotNull(overwrittenFile, "overwrittenFile");
        Verify.argumentNotNull(overwritingFile, "overwritingFile");
        this.overwrittenFile = overwrittenFile;
        this.overwritingFile = overwritingFile;
        this.messageKey = messageKey;
        this.prompt = prompt;
    }

    public MakeMasterFileInfo getOverwrittenFile() {
        return this.overwrittenFile;
    }

    public MakeMasterFileInfo getOverwritingFile() {
        return this.overwritingFile;
    }

    public boolean shouldPrompt() {
        return this.prompt;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

}
