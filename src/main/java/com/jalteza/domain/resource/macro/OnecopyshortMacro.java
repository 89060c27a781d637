package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.resource.TextMetrics;

/**
 * Adds one short line for a version's display copy: a link when the copy can be opened, otherwise
 * text marked deleted or unavailable. An e-mail copy is labelled by its To or From address and an
 * OS file by its name.
 */
public class OnecopyshortMacro extends ResourceMacro {
    /** the name of the macro */
    public static final String NAME = "onecopyshort";

    /** ID of the action for opening a file */
    private static final String ACTION_ID = "open.file";

    /**
     * -1 means the width has not been read from Resources yet. The value is read on first use and
     * then shared by every instance.
     */
    private static int maxLabelWidth = -1;

    /**
     * Constructor.
     */
    public OnecopyshortMacro() {
        super(NAME);
    }

    /**
     * Evaluate this macro.
     *
     * @param evalContext This is the context within which this macro is being processed.
     * @throws EvaluationException This exception is thrown if there is a problem evaluating the
     *         macro.
     */
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        // The same lazy read is repeated in generateOneCopyShort because the public overloads can
        // be called without evaluate.
        if (maxLabelWidth < 0)
            maxLabelWidth = Resources.getInt("vg.selected.master.bbox.width");

        VersionEntity version;

        // A document is resolved to its latest reachable version. Any other argument must be a
        // version.
        if (evalContext.getEvalArg() instanceof DocumentEntity)
            version = EvalUtils.getEvalArgAsDocument(evalContext).getLatestReachableVersion();
        else
            version = EvalUtils.getEvalArgAsVersion(evalContext);

        this.generateOneCopyShort(evalContext, version);
    }

    /**
     * Shows the e-mail first and uses the configured maximum width.
     */
    public void generateOneCopyShort(EvaluationContext evalContext, VersionEntity version) {
        this.generateOneCopyShort(evalContext, version, false);
    }

    /**
     * Shows the e-mail first and uses the given width.
     */
    public void generateOneCopyShort(EvaluationContext evalContext, VersionEntity version,
                                     int desiredWidth) {
        this.generateOneCopyShort(evalContext, version, false, desiredWidth);
    }

    /**
     * Uses the configured maximum width.
     */
    public void generateOneCopyShort(EvaluationContext evalContext, VersionEntity version,
                                     boolean fileFirst) {
        this.generateOneCopyShort(evalContext, version, fileFirst, -1);
    }

    /**
     * Adds the one copy short text or link for the given version.
     *
     * @param fileFirst if true, will show OS file, then e-mail (otherwise, e-mail first, if both) 
     */
    public void generateOneCopyShort(EvaluationContext evalContext,
                                     VersionEntity version,
                                     boolean fileFirst,
                                     int desiredWidth) {

        TextMetrics textMetrics = evalContext.getTextMetrics();

        if (maxLabelWidth < 0)
            maxLabelWidth = Resources.getInt("vg.selected.master.bbox.width");

        // Any negative width, such as the -1 passed by the overloads, means the configured
        // maximum.
        if (desiredWidth < 0)
            desiredWidth = maxLabelWidth;

        // A null version adds nothing to the context.
        if (null != version) {
            // get file
            FileEntity displayEntity = null;
            FileEntity fileDisplayEntity = version.getOSFileEntityForDisplay();
            FileEntity emailDisplayEntity = version.getEmailEntityForDisplay();

            // With fileFirst, a temporary OS file gives way to an e-mail only when an e-mail
            // exists. Without fileFirst, the e-mail wins whenever it is present.
            if (fileFirst) {
                // show OS file, unless it is temporary and an e-mail is available
                if (null != fileDisplayEntity
                        && (!fileDisplayEntity.isTemporary() || null == emailDisplayEntity))
                    displayEntity = fileDisplayEntity;
                else
                    displayEntity = emailDisplayEntity;
            } else {
                // show e-mail if available, otherwise the OS file
                if (null == emailDisplayEntity)
                    displayEntity = fileDisplayEntity;
                else
                    displayEntity = emailDisplayEntity;
            }

            if (null != displayEntity) {
                // The branch follows isEmail on the chosen entity, not which of the two getters
                // returned it. The e-mail path casts to EmailEntity.
                if (displayEntity.isEmail())
                    this.generateOneCopyShortForEmail(displayEntity, evalContext, textMetrics,
                                                      desiredWidth);
                else
                    this.generateOneCopyShortForOSFile(displayEntity, evalContext, textMetrics,
                                                       desiredWidth);
            } else {
                // With neither copy available, text is added only for a version that has been
                // seen. Otherwise nothing is added.
                if (version.hasBeenSeen()) {
                    evalContext.addText(evalContext.getString("vg.overwritten"));
                }
            }
        }
    }

    private void generateOneCopyShortForOSFile(FileEntity displayEntity,
                                               EvaluationContext evalContext,
                                               TextMetrics textMetrics,
                                               int desiredWidth) {

        FileEntity fileEntity = displayEntity;
        boolean fileIsInRecycleBin = false;

        // Recycle Bin means the file sits in a deleted folder but is not itself marked deleted.
        if (!fileEntity.isStatusDeleted() && fileEntity.isInDeletedFolder())
            fileIsInRecycleBin = true;

        // determine what to display on the first line.  If the file is in the Recycle Bin,
        // display "In Recycle Bin", else display the file name
        String fileName = fileEntity.getName();

        // An archived file shows the preserved label even if it is in the Recycle Bin. Only a real
        // name loses its extension, e.g. "report.final.docx" becomes "report.final", and a name
        // without a dot is kept whole.
        if (fileEntity.isCategoryArchived())
            fileName = evalContext.getString("vg.preserved");
        else if (fileIsInRecycleBin)
            fileName = evalContext.getString("vg.in.recycle.bin");
        else {
            int extensionIndex = fileName.lastIndexOf('.');
            if (extensionIndex != -1)
                fileName = fileName.substring(0, extensionIndex);
        }

        String topLabel = shortenStringAsNeeded(textMetrics, fileName, desiredWidth);

        String filePath;

        // The path becomes the link tooltip. Archived files show the preserved label there as
        // well.
        if (fileEntity.isCategoryArchived())
            filePath = evalContext.getString("vg.preserved");
        else
            filePath = fileEntity.getPath();

        // add a link to open the file if possible, otherwise mark it as deleted or unavailable
        if (!fileEntity.isStatusDeleted() && fileEntity.isReachable())
            evalContext.addLink(ACTION_ID, fileEntity, topLabel, filePath);
        else if (fileEntity.isStatusDeleted()) {
            // The name is shortened again from fileName, not from topLabel, to leave room for the
            // suffix. For example, width 200 and a suffix 40 wide leave 160 for the name.
            String deletedSuffix = evalContext.getString("vg.deleted");
            int curWidth = textMetrics.computeWidth(deletedSuffix);

            topLabel = shortenStringAsNeeded(textMetrics, fileName, desiredWidth - curWidth);
            evalContext.addText(topLabel + deletedSuffix);
        } else {
            // Not deleted and not reachable is reported as unavailable.
            String unavailableSuffix = evalContext.getString("vg.unavailable");
            int curWidth = textMetrics.computeWidth(unavailableSuffix);

            topLabel = shortenStringAsNeeded(textMetrics, fileName, desiredWidth - curWidth);
            evalContext.addText(topLabel + unavailableSuffix);
        }
    }

    private void generateOneCopyShortForEmail(FileEntity displayEntity,
                                              EvaluationContext evalContext,
                                              TextMetrics textMetrics,
                                              int desiredWidth) {

        // The caller sends only entities whose isEmail is true, so the cast relies on that check.
        EmailEntity emailEntity = (EmailEntity) displayEntity;

        // get the name of the person who the email was sent to
        String toEmailAddress = this.getToValue(evalContext, emailEntity);

        // check if the to name is unknown user, system user, or straggler
        boolean toEmailIsUnknown = toEmailAddress.equals(evalContext.getString("global.nextpage.user"))
                                   || toEmailAddress.equals(evalContext.getString("global.straggler"))
                                   || toEmailAddress.equals(evalContext.getString("global.unknownuser"));

        String fromEmailAddress = this.getFromValue(evalContext, emailEntity);

        String connector;
        String displayEmailAddress;
        String toolTip;

        // the first string displayed is either the From or the To email address
        // if this email was received, show the From email address
        if (emailEntity.isCategoryReceived()) {
            connector = evalContext.getString("vg.fromconnector");
            String tooltipPrefix = evalContext.getString("vg.receivedfromconnector");
            displayEmailAddress = fromEmailAddress;
            toolTip = tooltipPrefix + fromEmailAddress
                      + (null != emailEntity.getFolderName() ? evalContext.getString("vg.infolderconnector")
                                                               + emailEntity.getFolderName() : "");
        } else // if this email was sent, show the To, Cc or Bcc email address
        {
            // A sent e-mail shows the To address. When To matches one of the placeholder names, Cc
            // is tried and then Bcc. If neither exists, the To value is kept.
            connector = evalContext.getString("vg.toconnector"); // default is 'To'
            String tooltipPrefix = evalContext.getString("vg.sentconnector");

            // default is To email address on second line
            displayEmailAddress = toEmailAddress;

            // if the To is unknown user, need different name than 'unknown user'
            if (toEmailIsUnknown) {
                // if Cc exists, use it
                displayEmailAddress = emailEntity.getCcValue();
                connector = evalContext.getString("vg.ccconnector");

                // otherwise, if Bcc exists, use it
                if (null == displayEmailAddress) {
                    displayEmailAddress = emailEntity.getBccValue();
                    connector = evalContext.getString("vg.bcconnector");
                }

                // otherwise, keep the To value
                if (null == displayEmailAddress) {
                    displayEmailAddress = toEmailAddress;
                    connector = evalContext.getString("vg.toconnector");
                }
            }

            String sentSeparator = evalContext.getString("vg.sentseparator");

            // The tooltip lists To, Cc and Bcc in that order and skips null parts. A separator is
            // placed only between present parts, e.g. To and Bcc give To + separator + Bcc. It
            // uses the raw To value, not the author-label fallback.
            toolTip = tooltipPrefix +
                      (null != emailEntity.getToValue() ? evalContext.getString("vg.toconnector")
                                                                     + emailEntity.getToValue()
                                                                     + (null == emailEntity.getCcValue()
                                                                        && null == emailEntity.getBccValue()
                                                                        ? "" : sentSeparator) : "") +
                      (null != emailEntity.getCcValue() ? evalContext.getString("vg.ccconnector") + emailEntity.getCcValue()
                                                                      + (null != emailEntity.getBccValue()
                                                                         ? sentSeparator : "") : "") +
                      (null != emailEntity.getBccValue() ? evalContext.getString("vg.bcconnector") + emailEntity.getBccValue() : "");
        }

        // if the file is not in delete items folder, display sender name or
        // recipient name depending on whether it has been received or sent
        String topLabel;

        // if file is not in Deleted Items folder, create a One Copy Short link with to/from
        if (!emailEntity.isInDeletedFolder())
            topLabel = shortenStringAsNeeded(textMetrics,
                                             new StringBuffer().append(connector).append(displayEmailAddress).toString(),
                                             desiredWidth);
        else
            topLabel = evalContext.getString("vg.in.deleted.items"); // set it to be 'In Deleted Items'

        // add the link or warning
        if (!emailEntity.isStatusDeleted() && emailEntity.isReachable())
            evalContext.addLink(ACTION_ID, emailEntity, topLabel, toolTip);
        else if (emailEntity.isStatusDeleted()) {
            String deletedSuffix = evalContext.getString("vg.deleted");
            int curWidth = textMetrics.computeWidth(deletedSuffix);

            // topLabel is shortened a second time to make room for the suffix. For items in
            // Deleted Items, it is the fixed label.
            topLabel = shortenStringAsNeeded(textMetrics, topLabel, desiredWidth - curWidth);
            evalContext.addText(topLabel + deletedSuffix);
        } else {
            String unavailableSuffix = evalContext.getString("vg.unavailable");
            int curWidth = textMetrics.computeWidth(unavailableSuffix);

            topLabel = shortenStringAsNeeded(textMetrics, topLabel, desiredWidth - curWidth);
            evalContext.addText(topLabel + unavailableSuffix);
        }
    }

    /**
     * When From is null, this falls back to the version's author label, then to the unknown-user
     * string.
     */
    public static String getFromValue(EvaluationContext evalContext, EmailEntity emailEntity) {
        String name = emailEntity.getFromValue();

        if (name == null) {
            if (null != emailEntity.getVersion())
                name = emailEntity.getVersion().getAuthorLabel();
            else
                name = evalContext.getString("global.unknownuser");
        }

        return name;
    }

    /**
     * When To is null, this falls back to the version's author label, then to the unknown-user
     * string. The result is compared against the placeholder names in
     * generateOneCopyShortForEmail.
     */
    public static String getToValue(EvaluationContext evalContext, EmailEntity emailEntity) {
        String name = emailEntity.getToValue();

        if (name == null) {
            if (null != emailEntity.getVersion())
                name = emailEntity.getVersion().getAuthorLabel();
            else
                name = evalContext.getString("global.unknownuser");
        }

        return name;
    }
}
