/*
 * Renders a description of one saved version, taken from the version node argument: where it lives
 * (an email link with its addresses, or a file link and its folder), an optional locations popup,
 * the save date and author, and who may edit the document's master. Each piece is appended in
 * order to the evaluation context as plain text or action links, with every label drawn from
 * resource strings. The local identity is fetched once from the identity manager service and kept
 * in a static field shared by all instances, because edit rights are checked against it. Deleted,
 * unreachable and archived entries get plain text with status labels instead of links.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates the &lt;onecopydir&gt; output.  It shows where a version was saved,
 * when and by whom, and who may edit the document.
 */
public class OnecopydirMacro extends ResourceMacro {

  /** The name of this macro.*/
  public static final String NAME = "onecopydir";

  //static cache vars...
  private static IdentityEntity me;

  //action ids
  private static final String ACTION_ID_OPEN_FILE = "open.file";
  /**
   * Action ids are the first argument of every addLink call below; mail.to links carry an address
   * string instead of an entity.
   */
  private static final String ACTION_ID_MAIL_TO = "mail.to";
  private static final String ACTION_ID_OPEN_IN_EXPLORER = "open.in.explorer";

  /** Instantiates a <onecopydir/> macro. */
  public OnecopydirMacro() {
    super(NAME);
  }

  /**
   * Evaluate this macro. Uses the version node argument of the evaluation
   * context to display information about the version.
   *
   * @param evalContext The current evaluation context.
   * @throws com.jalteza.infrastructure.resource.EvaluationException To report errors.
   */
  public void evaluate(EvaluationContext evalContext)
    throws EvaluationException {

    // First get the version entity argument from the macro context.
    VersionNode versionNode = EvalUtils.getEvalArgAsVersionNode(evalContext);
    VersionEntity version = versionNode.getVersion();
    // Kept now and only used at the end, as milliseconds for the saved-on date.
    long timeStamp = version.getSortTimestamp();

    // Filled on the first evaluation only and reused by every later call and instance; it is never
    // refreshed afterwards.
    if (null == me) {
      IdentityManager identityManager = (IdentityManager) evalContext.getContext().getService(
          IdentityManager.class );
      me = identityManager.getLocalIdentity();
    }

    FileEntity fileToDisplay = version.getOSFileEntityForDisplay();
    FileEntity emailToDisplay = version.getEmailEntityForDisplay();

    // An email stands in when there is no display file or that file is temporary, so an email is
    // shown only when no lasting file exists; with neither, the whole location section is skipped.
    if ((null == fileToDisplay || fileToDisplay.isTemporary())
        && null != emailToDisplay) {

      fileToDisplay = emailToDisplay;
    }

    String savedLabelPrefix = "";

    if (null != fileToDisplay) {
      if (fileToDisplay.isEmail()) {
        EmailEntity emailEntity = (EmailEntity) fileToDisplay;
        String toEmailAddress = getToValue(evalContext, emailEntity);
        String fromEmailAddress = getFromValue(evalContext, emailEntity);

        evalContext.addText(evalContext.getString( "macro.onecopydir.in.prefix"));

        String toConnector = evalContext.getString("macro.onecopydir.to.connector");
        // When the recipient equals one of these three placeholder labels it is shown as plain
        // text instead of a mail link.
        boolean toEmailIsUnknown = (toEmailAddress.equals(evalContext.getString("global.nextpage.user")) ||
                                    toEmailAddress.equals(evalContext.getString("global.straggler")) ||
                                    toEmailAddress.equals(evalContext.getString("global.unknownuser")));

        String sentSeparator = evalContext.getString("macro.onecopydir.sent.separator");
        // Each present header adds its connector and value, and the separator goes only between
        // present parts. With to and bcc set and cc null the result is prefix + to connector + to
        // + separator + bcc connector + bcc. The to part is checked against the raw header, so a
        // fallback recipient label never enters the tooltip.
        String toToolTip = evalContext.getString("macro.onecopydir.sent.prefix") +
                    ((null == emailEntity.getToValue()) ? "" :
                      evalContext.getString("macro.onecopydir.to.connector") + toEmailAddress +
                         ((null == emailEntity.getCcValue() && null == emailEntity.getBccValue()) ? "" :
                           sentSeparator))  +
                    ((null == emailEntity.getCcValue()) ? "" :
                      evalContext.getString("macro.onecopydir.cc.connector") + emailEntity.getCcValue() +
                        ((null == emailEntity.getBccValue()) ? "" : sentSeparator))  +
                    ((null == emailEntity.getBccValue()) ? "" :
                      evalContext.getString("macro.onecopydir.bcc.connector") + emailEntity.getBccValue());

        String subject = emailEntity.getSubjectValue();

        if (null == subject)
          subject = evalContext.getString("macro.onecopydir.subject.none");

        // Received mail is described by its sender; sent mail by its to, cc and bcc recipients.
        if (emailEntity.isCategoryReceived()) {
          String fromConnector = evalContext.getString("macro.onecopydir.from.connector.no.leading.space");

          if (!emailEntity.isStatusDeleted() && emailEntity.isReachable()) {
            String subjectPrefix = evalContext.getString("macro.onecopydir.subject.prefix");
            String receivedPrefix = evalContext.getString("macro.onecopydir.received.prefix");

            // The visible text is the folder name; the subject, or the no-subject label, goes in
            // the last argument.
            evalContext.addLink(ACTION_ID_OPEN_FILE, emailEntity, emailEntity.getFolderName(), subjectPrefix + subject);
            evalContext.addText(evalContext.getString("macro.onecopydir.openparen"));
            evalContext.addText(fromConnector);
            // Only a real from header becomes a mail link; a fallback author or unknown label is
            // written as plain text.
            if (null != emailEntity.getFromValue()) {
              evalContext.addLink(ACTION_ID_MAIL_TO, fromEmailAddress, fromEmailAddress, receivedPrefix + fromConnector + fromEmailAddress);
            } else {
              evalContext.addText(fromEmailAddress);
            }
            evalContext.addText(evalContext.getString("macro.onecopydir.closeparen"));

          }
          // Else if the file is deleted or unavailable, then show "[deleted]"
          // or "[unavailable]".
          else {
            // Deleted takes priority over unavailable, and neither case produces any link.
            if (emailEntity.isStatusDeleted()) {
              evalContext.addText(emailEntity.getFolderName());
              evalContext.addText(fromConnector);
              evalContext.addText(fromEmailAddress + evalContext.getString("vg.deleted"));
            } else {
              evalContext.addText(emailEntity.getFolderName());
              evalContext.addText(fromConnector);
              evalContext.addText(fromEmailAddress + evalContext.getString("vg.unavailable"));
            }
          }
        }
        else {
          // If the email is not deleted or unavailable, then show the email
          // link.

          if (!emailEntity.isStatusDeleted() && emailEntity.isReachable()) {
            String subjectPrefix = evalContext.getString("macro.onecopydir.subject.prefix");
            evalContext.addLink(ACTION_ID_OPEN_FILE, emailEntity, emailEntity.getFolderName(), subjectPrefix + subject);
            evalContext.addText(evalContext.getString("macro.onecopydir.openparen"));

            evalContext.addText(toConnector);
            if (false == toEmailIsUnknown) {
              evalContext.addLink(ACTION_ID_MAIL_TO, toEmailAddress, toEmailAddress, toToolTip);
            } else {
              evalContext.addText(toEmailAddress);
            }
            // Cc and bcc links each reuse the full tooltip built above, and each gets its own
            // separator and connector first.
            if (null != emailEntity.getCcValue()) {
              evalContext.addText(sentSeparator + evalContext.getString("macro.onecopydir.cc.connector"));
              evalContext.addLink(ACTION_ID_MAIL_TO, emailEntity.getCcValue(), emailEntity.getCcValue(), toToolTip);
            }

            if (null != emailEntity.getBccValue()) {
              evalContext.addText(sentSeparator + evalContext.getString("macro.onecopydir.bcc.connector"));
              evalContext.addLink(ACTION_ID_MAIL_TO, emailEntity.getBccValue(), emailEntity.getBccValue(), toToolTip);
            }

            evalContext.addText(evalContext.getString("macro.onecopydir.closeparen"));
          }
          // Else if the file is deleted or unavailable, then show "[deleted]"
          // or "[unavailable]".
          else {
            if (emailEntity.isStatusDeleted()) {
              evalContext.addText(emailEntity.getFolderName());
              evalContext.addText(toConnector);
              evalContext.addText(toEmailAddress + evalContext.getString("vg.deleted"));
            } else {
              evalContext.addText(emailEntity.getFolderName());
              evalContext.addText(toConnector);
              evalContext.addText(toEmailAddress + evalContext.getString("vg.unavailable"));
            }
          }
        }
      }
      else {
        FileEntity fileEntity = fileToDisplay;

        String filePath = null;
        String enclosingFolder = null;
        String fileName;

        // Generate the one copy name label.
        if (fileToDisplay.isCategoryArchived()) {
          fileName = evalContext.getString("macro.onecopydir.preserved");
        }
        else {
          fileName = fileEntity.getName();
          filePath = DirMacro.getDirectoryPath(fileEntity);
          enclosingFolder=DirMacro.getEnclosingDirectoryPath(fileEntity);
          if (fileEntity.isStatusDeleted()) {
            fileName += evalContext.getString("vg.deleted");
          }
          else if (!fileEntity.isReachable()) {
            fileName += evalContext.getString("vg.unavailable");
          }
        }


        // An archived file that is deleted or unreachable still falls to plain text here, but its
        // label carries no status suffix.
        if (fileEntity.isStatusDeleted() || !fileEntity.isReachable()) {
          // If the file isn't available just write the one copy name out.
          evalContext.addText(fileName);
        }
        else {
          evalContext.addLink(ACTION_ID_OPEN_FILE, fileEntity, fileName, fileName);
        }

        // If the file is in an archived category we don't display where the
        // file is being saved.
        if (!fileToDisplay.isCategoryArchived()) {
          evalContext.addText(evalContext.getString("macro.onecopydir.in.connector"));
          // The visible text is the enclosing folder and the full directory path is passed last,
          // the same order used for subject and folder name above.
          evalContext.addLink(ACTION_ID_OPEN_IN_EXPLORER, fileEntity, enclosingFolder, filePath);
        }
      }

      // Appended only when a location was written, so a version with no file or email starts
      // directly at the saved line.
      evalContext.addText(evalContext.getString( "macro.onecopydir.savedlabel.prefix"));
    }

    // The saved line reads like: on <date> by <author> [saved]

    boolean isVersionPreserved = false;
    FileEntity[] files = versionNode.getFiles();
    EmailEntity[] emails = versionNode.getEmails();
    // A single archived file is enough to mark the version preserved; this only adds the closing
    // notice at the end.
    for (int i = 0; i < files.length; i++) {
      FileEntity file = files[i];
      if (file.isCategoryArchived()) {
        isVersionPreserved = true;
        break;
      }
    }

    // create the locations popup
    if (files.length + emails.length >= 2 || files.length >= 2 || emails.length >= 2) {
      VgiconlabelMacro.generateLocationsMacro(evalContext, versionNode, files, emails);
    }

    evalContext.addText("\n");
    final String savedOnCon = evalContext.getString("macro.onecopydir.savedon.connector");
    final String savetimeFormat = evalContext.getString("macro.onecopydir.savetime.format");
    // The date pattern comes from resources, so the saved date follows the active resource bundle;
    // a new formatter is built per evaluation.
    SimpleDateFormat format = new SimpleDateFormat(savetimeFormat);
    Date revisedDate = new Date(timeStamp);

    String savedLabel = savedLabelPrefix +
         savedOnCon + format.format(revisedDate);
    evalContext.addText(savedLabel);
    evalContext.addText(evalContext.getString("macro.onecopydir.by.connector"));

    IdentityEntity author = version.getAuthor();

    // A mail link needs an author with an email; the display name falls back to that email, and
    // without either the version's author label is written as text.
    if (null != author && null != author.getEmail()) {
      String authorName = author.getDisplayName();

      if (null == authorName) {
        authorName = author.getEmail();
      }

      evalContext.addLink(ACTION_ID_MAIL_TO, author.getEmail(), authorName, authorName);
    }
    else {
      evalContext.addText(version.getAuthorLabel());
    }

    evalContext.addText(evalContext.getString("macro.onecopydir.savedlabel.prefix") + " ");

    String editRights;
    // Edit rights are always judged on the master of the version's document, not on the version
    // itself.
    DocumentEntity document = version.getDocument().getMaster();

    // If everyone can edit the master....
    if (document.canEveryoneEdit()) {
      editRights = evalContext.getString("macro.onecopydir.edit.anyone");
    }
    // Else if you can edit it....
    else if (document.canEdit(me)) {
      editRights = evalContext.getString("macro.onecopydir.edit.you");
    }
    // Else look up who holds the edit key....
    else {
      Identifier editKey = document.getEditKey();
      IdentityEntity editIdentity;

      // A missing key holder and a lookup failure both end as the unknown label; only the failure
      // is logged.
      try {
        IdentityManager identityManager = (IdentityManager) evalContext.getContext().getService(
            IdentityManager.class );
        editIdentity = identityManager.findIdentity(editKey);

        if (null != editIdentity) {
          editRights = evalContext.getString("macro.onecopydir.edit.other");
        }
        else {
          editRights = evalContext.getString("macro.onecopydir.edit.unknown");
        }

      } catch (ApplicationException e) {
        logger.error("Exception looking edit key identity: ", e);
        editRights = evalContext.getString("macro.onecopydir.edit.unknown");
      }
    }

    evalContext.addText(editRights);

    // Goes on its own line after the edit rights, and only when some file of this version is
    // archived.
    if (isVersionPreserved) {
      evalContext.addText("\n");
      evalContext.addText(evalContext.getString("macro.onecopydir.you.have.preserved"));
    }
  }

  /**
   * Falls back from the from header to the version's author label, then to the unknown-user label
   * when the email has no version. The nested else belongs to the inner if, so a present header is
   * returned unchanged.
   */
  private String getFromValue(EvaluationContext evalContext, EmailEntity emailEntity) {
    String fromEmailAddress = emailEntity.getFromValue();

    if (fromEmailAddress == null)
      if (null != emailEntity.getVersion())
        fromEmailAddress = emailEntity.getVersion().getAuthorLabel();
      else
        fromEmailAddress = evalContext.getString("global.unknownuser");
    return fromEmailAddress;
  }

  /**
   * Same fallback order as getFromValue, applied to the to header; the unknown-user result is one
   * of the placeholders tested for links above.
   */
  private String getToValue(EvaluationContext evalContext, EmailEntity emailEntity) {
    String toEmailAddress = emailEntity.getToValue();

    if (toEmailAddress == null)
      if (null != emailEntity.getVersion())
        toEmailAddress = emailEntity.getVersion().getAuthorLabel();
      else
        toEmailAddress = evalContext.getString("global.unknownuser");
    return toEmailAddress;
  }

}
