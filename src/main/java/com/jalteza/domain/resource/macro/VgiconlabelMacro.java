/*
 * Writes a version node's icon label into the evaluation context as a sequence of links and text.
 * The version's display file and display email each get a link when usable, with a line break
 * between them. When neither qualifies, OnecopyshortMacro writes the text instead. Otherwise an
 * extra locations link follows if the node has more than one file or more than one email. The last
 * line holds the author or sender, shortened so that it fits beside the save time. The width limit
 * is read from resources once and kept in a static field shared by every instance.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.resource.TextMetrics;
import com.jalteza.infrastructure.util.DateUtils;

import java.util.Calendar;

/**
 * Generates the icon label for a version node: a link to the file or email chosen
 * for display, a link to further locations when there are several, and the author
 * with the save time.
 */
public class VgiconlabelMacro extends ResourceMacro {
    public static final String NAME = "vgiconlabel";

    private static final String ACTION_ID_OPEN_FILE = "open.file";
    private static final String ACTION_ID_MAIL_TO = "mail.to";

    private static final String ACTION_ID = "open.file";

    /**
     * Caps the combined file and email lines in the locations tooltip; with 3 files and 4 emails
     * the tooltip gets 3 path lines, 2 email lines and then the "more" line.
     */
    private static final int MAX_TOOLTIP_LINES = 5;
    
    /**
     * A value of -1 means not loaded yet; the first evaluate call reads it from resources. It is a
     * width compared against TextMetrics.computeWidth results, not a character count.
     */
    private static int VGICONLABEL_MAX_LENGTH = -1;
    
    public VgiconlabelMacro() {
        super(NAME);
    }
    
    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        if (VGICONLABEL_MAX_LENGTH < 0) {
            VGICONLABEL_MAX_LENGTH = Resources.getInt("vg.selected.master.bbox.width");
        }

        // The eval arg must resolve to a version node; its files and emails are the node's copies
        // of the version.
        VersionNode versionNode = EvalUtils.getEvalArgAsVersionNode(evalContext);
        FileEntity[] files = versionNode.getFiles();
        EmailEntity[] emails = versionNode.getEmails();
        TextMetrics textMetrics = evalContext.getTextMetrics();
        FileEntity nonTempAvailableFileEntity = null;
        EmailEntity nonTempAvailableEmailEntity = null;
        boolean nonTempAvailableFileEntitiesFound = false;
        boolean nonTempAvailableEmailEntitiesFound = false;

        // The display entity is looked up only when the node has any files, so with no files it
        // stays null and the file link is skipped.
        if (files.length > 0) {
            nonTempAvailableFileEntity = versionNode.getVersion().getOSFileEntityForDisplay();
        }
        if (emails.length > 0) {
            nonTempAvailableEmailEntity = (EmailEntity) versionNode.getVersion().getEmailEntityForDisplay();
        }

        // Generate a link for the file chosen for display if it is usable; a further
        // link line to more locations may follow below.
        
        if (null != nonTempAvailableFileEntity && !nonTempAvailableFileEntity.isTemporary() &&
            !nonTempAvailableFileEntity.isStatusDeleted() && nonTempAvailableFileEntity.isReachable()) {
            // This flag decides three things: whether a line break precedes the email link,
            // whether the fallback text runs, and whether the locations link may follow.
            nonTempAvailableFileEntitiesFound = true;

            String linkLabel = nonTempAvailableFileEntity.getName();

            // Shorten the values for the display link...
            if (nonTempAvailableFileEntity.isCategoryArchived()) {
                // An archived file shows the preserved text instead of its name, and a file in a
                // deleted folder shows the recycle-bin text.
                linkLabel = evalContext.get("vg.preserved").toString();
            }
            else  {
            	if (nonTempAvailableFileEntity.isInDeletedFolder()) {
            		linkLabel = evalContext.get("vg.in.recycle.bin").toString();
            	}
            	else { 

	                int dotIdx = linkLabel.lastIndexOf('.');
	                // Requiring dotIdx > 0 keeps a name such as ".profile" whole, while
	                // "report.final.docx" becomes "report.final".
	                if (dotIdx > 0) {
	                    linkLabel = linkLabel.substring(0, dotIdx);
	                }
            	}
            }
            // Shortening runs after the label is chosen, so resource texts are also cut to the
            // display width.
            linkLabel = shortenStringAsNeeded(textMetrics, linkLabel, VGICONLABEL_MAX_LENGTH);
            
            String tooltip;
            // The tooltip shows the full path unless the file is archived, in which case it
            // repeats the preserved text.
            if (nonTempAvailableFileEntity.isCategoryArchived()) {
                tooltip = evalContext.get("vg.preserved").toString();
            } else {
                tooltip = nonTempAvailableFileEntity.getPath();
            }
            evalContext.addLink(ACTION_ID_OPEN_FILE, nonTempAvailableFileEntity, linkLabel, tooltip);
        }

        // An email is linked only when it is outside a deleted folder, not marked deleted and
        // reachable; its temporary state is not tested here.
        if (null != nonTempAvailableEmailEntity && !nonTempAvailableEmailEntity.isInDeletedFolder() &&
            	!nonTempAvailableEmailEntity.isStatusDeleted() && nonTempAvailableEmailEntity.isReachable()) {
            if (nonTempAvailableFileEntitiesFound) {
                // The line break is added only when a file link was already written, so a lone
                // email link starts on the first line.
                evalContext.addText("\n");
            }
            
            nonTempAvailableEmailEntitiesFound = true;

            // The email prefix for sent or received email(s)
            String connector;

            // The raw email address value
            String emailAddress;
            
            // The fully formatted tooltip
            String tooltip;
            String linkLabel;

            // These need be referenced in different blocks of code
            String toValue = OnecopyshortMacro.getToValue(evalContext, nonTempAvailableEmailEntity);

            // When the To value is one of these two placeholder names, a sent email's label shows
            // its Cc, or failing that its Bcc, instead, and keeps the To value when neither exists.
            boolean showingNextpageAddressForUnknown = (toValue.equals(evalContext.getString("global.nextpage.user")) ||
                                                          toValue.equals(evalContext.getString("global.straggler")));
            // The sender value is used only in the received branch below; getToValue and
            // getFromValue fall back to the version's author label and then to the unknown-user
            // text.
            String fromValue = OnecopyshortMacro.getFromValue(evalContext, nonTempAvailableEmailEntity);
            if (nonTempAvailableEmailEntity.isCategoryReceived()) {
                // For a received email the label is the from connector plus the sender, and the
                // tooltip adds the folder name only when one is known.
                connector = evalContext.get("vg.fromconnector").toString();
                tooltip = new StringBuffer().append(evalContext.get("vg.receivedfromconnector").toString())
                            .append(fromValue)
                            .append(null != nonTempAvailableEmailEntity.getFolderName() ? 
                                  new StringBuffer().append(evalContext.get("vg.infolderconnector").toString())
                                           .append(nonTempAvailableEmailEntity.getFolderName()).toString() : "")
                            .toString();
                emailAddress= fromValue;
            } else {
                // For a sent email the label defaults to the To value, which may already be a
                // fallback value rather than a real recipient.
                connector = evalContext.get("vg.toconnector").toString();
                emailAddress = toValue;
                      
                String tooltipConnector = evalContext.get("vg.sentconnector").toString();
                // With a placeholder To value the address falls back from Cc to Bcc and then back
                // to To. For example, a null Cc and a Bcc of "a@b" give the Bcc connector plus
                // "a@b".
                if (showingNextpageAddressForUnknown) {
                    emailAddress = nonTempAvailableEmailEntity.getCcValue();
                    connector = evalContext.get("vg.ccconnector").toString();
                    if (null == emailAddress) {
                        emailAddress = nonTempAvailableEmailEntity.getBccValue();
                        connector = evalContext.get("vg.bcconnector").toString();
                    }
                    if (null == emailAddress) {
                        emailAddress = toValue;
                        connector = evalContext.get("vg.toconnector").toString();
                    }
                }

                // The separator goes only between parts that are present. With To and Bcc set but
                // no Cc, the tooltip reads sent, to-connector, To, separator, bcc-connector, Bcc.
                // The raw To value is used here, so a null To leaves that part out.
                String separatorConnector = evalContext.get("vg.sentseparator").toString();
                tooltip = new StringBuffer().append(tooltipConnector)
                          .append(null != nonTempAvailableEmailEntity.getToValue() ? 
                                  new StringBuffer().append(evalContext.get("vg.toconnector").toString())
                                  .append(nonTempAvailableEmailEntity.getToValue())
                                  .append((null != nonTempAvailableEmailEntity.getCcValue() ||
                                           null != nonTempAvailableEmailEntity.getBccValue()) ? separatorConnector : "")
                                  .toString() : "")
                          .append(null != nonTempAvailableEmailEntity.getCcValue() ? 
                                  new StringBuffer().append(evalContext.get("vg.ccconnector").toString())
                                  .append(nonTempAvailableEmailEntity.getCcValue())
                                  .append(null != nonTempAvailableEmailEntity.getBccValue() ? separatorConnector : "")
                                  .toString() : "")
                          .append(null != nonTempAvailableEmailEntity.getBccValue() ? 
                                  new StringBuffer().append(evalContext.get("vg.bcconnector").toString())
                                  .append(nonTempAvailableEmailEntity.getBccValue())
                                  .toString() : "")
                              .toString();
            }
            // The label is the chosen connector followed by the address, then cut to the same
            // width as the file label.
            linkLabel = new StringBuffer().append(connector).append(emailAddress).toString();
            linkLabel = shortenStringAsNeeded(textMetrics, linkLabel, VGICONLABEL_MAX_LENGTH);
            
            evalContext.addLink(ACTION_ID_OPEN_FILE, nonTempAvailableEmailEntity, linkLabel, tooltip);
        } // Process available email
        
        // if no available file or email was found, use onecopyshort
        if (!(nonTempAvailableFileEntitiesFound || nonTempAvailableEmailEntitiesFound)) {
            // The fallback replaces both links with the one-copy short text for the version.
            OnecopyshortMacro onecopyshortMacro = new OnecopyshortMacro();
            onecopyshortMacro.generateOneCopyShort(evalContext, versionNode.getVersion(), true);            
        }
        else if (files.length > 1 || emails.length > 1) {
            // Reached only when at least one link was written. A node with one file and one email
            // gets no locations link; two files or two emails do.
            evalContext.addText("\n");
            generateLocationsMacro(evalContext, versionNode, files, emails);
        }
        
        // The save time's width is subtracted from the limit so that the name and time share one
        // line. With a limit of 200 and a time 60 wide, the name gets 140.
        String saveTimeMsg = DateUtils.getShortFormat(versionNode.getVersion().getSortTimestamp());
        int saveTimeWidth = textMetrics.computeWidth(saveTimeMsg);

        IdentityEntity by = versionNode.getVersion().getAuthor();
        // The author identity takes precedence. Without one, the sender of a linked email is
        // shown. Otherwise only a line break is written, so the time still starts a new line.
        if (null != by) {
            generateUserShort(evalContext, by, VGICONLABEL_MAX_LENGTH - saveTimeWidth, false);
        } else if (nonTempAvailableEmailEntitiesFound) {
            evalContext.addText("\n");
            // This uses the private getFromValue below, which has the same fallback order as the
            // OnecopyshortMacro helper.
            String fromValue = getFromValue(evalContext, nonTempAvailableEmailEntity);                
            evalContext.addText(shortenStringAsNeeded(textMetrics, fromValue, VGICONLABEL_MAX_LENGTH - saveTimeWidth));
        }
        else {
            evalContext.addText("\n");
        }

        // The time is appended after a space to whatever the last line holds, even when that line
        // is otherwise empty.
        evalContext.addText(new StringBuffer().append(" ").append(saveTimeMsg).toString());
    }

    /**
     * Generate a new line with the short name of the given identity.
     *
     * @param evalContext the EvaluationContext used to generate content.
     * @param by the identity whose name is shown.
     * @param maxWidth the width the name is shortened to, if greater than zero.
     * @param asLink if true and an email address is known, generate a mail-to link.
     */
    
    public static void generateUserShort(EvaluationContext evalContext, IdentityEntity by, int maxWidth, boolean asLink) {
        String showMsg;
        String toolTipMsg;
        
        // The line break is written before the null check, so an identity without a short name
        // still produces an empty line.
        evalContext.addText("\n");
        
        showMsg = by.getShortName();
        
        if (null != showMsg) {
            // the tooltip keeps the full name
            toolTipMsg = showMsg;
            // A width of zero or less skips shortening. evaluate passes such a value when the save
            // time is at least as wide as the whole limit.
            if (maxWidth > 0) {
                showMsg = shortenStringAsNeeded(evalContext.getTextMetrics(), showMsg, maxWidth);
            }
            // The tooltip starts as the unshortened short name and is replaced by the display name
            // when one exists.
            if (null != by.getDisplayName()) {
                toolTipMsg = by.getDisplayName();
            }
            // A mail-to link needs both an email address and asLink set; evaluate passes false, so
            // its author line is always plain text.
            if (null != by.getEmail() && asLink) {
                // make it a mail to if we have an address... 
                evalContext.addLink(ACTION_ID_MAIL_TO, by.getEmail(), showMsg, toolTipMsg);
            } else {
                // just text, might be empty...
                evalContext.addText(showMsg);
            }
        }
    }

    /**
     * Generate a link that allows a user with more than one copy of a document to view the file/email details.
     */
    public static void generateLocationsMacro(EvaluationContext evalContext, 
              VersionNode versionNode, FileEntity[] files, EmailEntity[] emails) {
        // One counter spans both loops, so files use up the tooltip line budget before emails get
        // any.
        int lines = 0; 
        StringBuffer tooltip = new StringBuffer();
        
        int n = files.length;
        for (int i=0; i < n && lines < MAX_TOOLTIP_LINES; i++, lines++) {
            FileEntity file = files[i];
            String path;

            // A line break goes before every entry except the first, so the tooltip has no leading
            // or trailing break.
            if (tooltip.length() > 0) {
                tooltip.append("\n");
            }
            
            // One tooltip line per file location
            if (!file.isCategoryArchived()) {
                path = file.getPath();
                // A deleted file is marked deleted even if it is also unreachable. An archived
                // file shows only the preserved text, with no path.
                if (file.isStatusDeleted()) {
                		path = new StringBuffer().append(path)
                        .append(evalContext.get("vg.deleted").toString())
                        .toString();
                }
                else if (!file.isReachable()) {
                    path = new StringBuffer().append(path)
                        .append(evalContext.get("vg.unavailable").toString())
                        .toString();
                }
            }
            else {
                path = evalContext.get("vg.preserved").toString();
            }
            tooltip.append(path);
        } // for

        // Build the combined email tooltip...
        n = emails.length;
        for (int i=0; i < n && lines < MAX_TOOLTIP_LINES; i++, lines++) {
            EmailEntity email = emails[i];
            
            if (tooltip.length() > 0) {
                tooltip.append("\n");
            }
            
            // Received emails show the sender and sent emails the recipient, each through the same
            // fallbacks as the label; the subject or the no-subject text follows.
            if (email.isCategoryReceived()) {
                tooltip.append(evalContext.get("vg.receivedfromconnector").toString());
                tooltip.append(getFromValue(evalContext, email));
            }
            else {
                tooltip.append(evalContext.get("vg.senttoconnector").toString());
                tooltip.append(getToValue(evalContext, email));
            }
            tooltip.append(evalContext.get("vg.subjectconnector").toString());
            if (null != email.getSubjectValue()) {
                tooltip.append(email.getSubjectValue());
            }
            else {
                tooltip.append(evalContext.get("vg.subjectnone").toString());
            }
        }
        // The count compares the total number of copies, not the lines written, so the "more" line
        // appears whenever any copy was left out.
        if ((files.length + emails.length) > MAX_TOOLTIP_LINES) {
            tooltip.append(new StringBuffer().append("\n").append(evalContext.getString("vg.more.lines.in.tooltip")).toString());
        }

        // Generate the link
        String locations = evalContext.get("vg.alsolink").toString();
        // The link targets the whole version node rather than a single copy, and its label is the
        // fixed "also" text.
        evalContext.addLink(ACTION_ID_OPEN_FILE, versionNode, locations, tooltip.toString());
    }

    /**
     * Determines whether the given timestamp falls on today's date.
     */
    private boolean fileCreatedToday(long updateTimeStamp) {
        // The check matches both day of year and year in the default calendar and time zone, so
        // the same date last year matches day of year but fails on year.
        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarUpdate = Calendar.getInstance();
        calendarUpdate.setTimeInMillis(updateTimeStamp);
        
        if (calendarToday.get(Calendar.DAY_OF_YEAR) == calendarUpdate.get(Calendar.DAY_OF_YEAR) &&
            calendarToday.get(Calendar.YEAR) == calendarUpdate.get(Calendar.YEAR)) {
                return true;
        }
        return false;
    }
    
    /**
     * A null To value falls back to the version's author label, or to the unknown-user text when
     * the email has no version.
     */
    private static String getToValue(EvaluationContext evalContext, EmailEntity emailEntity) {
        String toValue = emailEntity.getToValue();
        if (toValue == null) {
            if (null != emailEntity.getVersion()) {
                toValue = emailEntity.getVersion().getAuthorLabel();
            }
            else {
                toValue = evalContext.getString("global.unknownuser");
            }
        }
        return toValue;
    }
    
    /**
     * Same fallback as getToValue, but it starts from the sender value.
     */
    private static String getFromValue(EvaluationContext evalContext, EmailEntity emailEntity) {
        String fromValue = emailEntity.getFromValue();
        if (fromValue == null) {
            if (null != emailEntity.getVersion()) {
                fromValue = emailEntity.getVersion().getAuthorLabel();
            }
            else {
                fromValue = evalContext.getString("global.unknownuser");
            }
        }
        
        return fromValue;
    }

}
