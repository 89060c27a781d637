/*
 * Renders a document's pending alternates as text and links in an evaluation context. evaluate
 * finds the document, either directly or through a version argument, and passes each alternate
 * that has a latest known version to addString. addString picks one of three layouts: a remote
 * version with no file, an email, or any other file. Widths are measured with the context's
 * TextMetrics against the notification.dlg.detail_width resource, overlong names are shortened,
 * and each line is padded with spaces. The evalContext field is set first in evaluate and then
 * read by addString, getCurrentVersionString and addIncorporateLink.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.EntityUtilities;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.TextMetrics;

import java.util.Iterator;
import java.util.List;

public class NewAlternatesMacro extends FileEntityMacro {
    private static final String ACTION_OPEN_FILE = "open.file";
    private static final String ACTION_OPEN_NEW_EMAIL = "mail.to";
    private static final String ACTION_INCORPORATE_ALTERNATE = "incorporate.into.master";
    private static final String ACTION_VIEW_VERSION_GRAPH = "show.version.graph";
    private static final String NEWLINE = "\n";
    private static final String EMPTY_STRING = "";
    private static final String SPACE = " ";

    public final static String NAME = "newalternates";

    /**
     * Holds the context of the latest evaluate call, so the private helpers can use it without
     * taking it as a parameter.
     */
    private EvaluationContext evalContext;

    public NewAlternatesMacro() {
        super(NAME);
    }

    public void evaluate(EvaluationContext evalContext) throws EvaluationException {
        this.evalContext = evalContext;
        // get args
        VersionEntity version = null;
        DocumentEntity document;
        if (evalContext.getEvalArg() instanceof DocumentEntity) {
            document = (DocumentEntity)evalContext.getEvalArg();
        } else {
            version = EvalUtils.getEvalArgAsVersion(evalContext);
            document = version.getDocument();
        }
        List alternates = document.getAlternatesTodo();
        // With no pending alternates, the output is only the no-alternates message followed by the
        // version-history resource string.
        if ( alternates.size() < 1 ) {
            evalContext.addText(evalContext.getString("macro.alternates.noalternates"));
            evalContext.addResourceString(evalContext.get("macro.viewversionhistory"));
            return;
        }
        Iterator iterator = alternates.iterator();
        while (iterator.hasNext()) {
            DocumentEntity alternate = (DocumentEntity)iterator.next();
            VersionEntity latestKnownVersion = alternate.getLatestKnownVersion();
            // An alternate without a latest known version produces no line at all.
            if (latestKnownVersion != null) {
                FileEntity fileEntity = latestKnownVersion.getFileEntityForDisplay();
                addString(fileEntity, latestKnownVersion, version);
                // The newline is written only while the iterator has more entries, so none follows
                // the last element.
                if (iterator.hasNext()) {
                    evalContext.addText(NEWLINE);
                }
            }
        }
    }


    /**
     * Writes one alternate's line. A null fileEntity means only a remote version is known, so just
     * the author is shown; an email shows its sender; other files show the file name and the
     * author. Each branch rebuilds the visible text in line so that addIncorporateLink can pad it.
     */
    private void addString(FileEntity fileEntity, VersionEntity latestKnownVersion, VersionEntity currentVersion) {
        TextMetrics textMetrics = evalContext.getTextMetrics();
        // The author comes from the file's own version when there is a file, and otherwise from
        // the latest known version.
        VersionEntity version = fileEntity == null ? latestKnownVersion : fileEntity.getVersion();
        String padding = SPACE;
        String author = getAuthor(version);
        // An author that matches either placeholder label is printed as plain text instead of as a
        // mail link.
        boolean authorIsUnknown = author.equals(evalContext.getString("global.nextpage.user")) || author.equals(evalContext.getString("global.straggler"));
        String thisVersion = getCurrentVersionString(fileEntity, currentVersion);
        // if we have no file for this alternate, remote version
        if (fileEntity == null) {
            String by;
            // The remote line shows the short author label, and the full label becomes the link
            // tooltip.
            author = getAuthorShortName(latestKnownVersion);
            by = evalContext.getString("macro.alternates.by");
            String line = by+author;
            evalContext.addText(by);
            if (!authorIsUnknown) {
                evalContext.addLink(ACTION_OPEN_NEW_EMAIL, getAuthorEmail(latestKnownVersion), author, getAuthor(latestKnownVersion));
            } else {
                evalContext.addText(author);
            }
            addIncorporateLink(latestKnownVersion, line, textMetrics);
        }
        else if (fileEntity.isEmail()) { // if we have a file and it's an email:
            // availableWidth is measured with the text metrics
            int availableWidth = Resources.getInt("notification.dlg.detail_width");
            EmailEntity emailEntity = (EmailEntity)fileEntity;
            // An unknown author reads as "from" the sender, and a known one as "by" them.
            String preposition =  authorIsUnknown?  evalContext.getString("macro.alternates.from") : evalContext.getString("macro.alternates.by");
            String none = evalContext.getString("macro.alternates.none");
            String to = (emailEntity.getToValue() == null ? none : emailEntity.getToValue());
            String from = (emailEntity.getFromValue() == null ? none : emailEntity.getFromValue());
            // Keeps the untruncated sender for the tooltip.
            String fullFrom = from;
            String subject = (emailEntity.getSubjectValue() == null ? none : emailEntity.getSubjectValue());
            // truncate from field, if necessary
            String line = thisVersion+preposition+from+padding;
            int textWidth = textMetrics.computeWidth(line);
            // Only the sender is shortened. With a limit of 300 and a prefix, preposition and
            // padding measuring 100, the sender is cut to fit within 200.
            if (textWidth > availableWidth) {
                int adjustableWidth = availableWidth
                    - textMetrics.computeWidth(thisVersion+preposition+padding);
                // shorten sender
                from = shortenStringAsNeeded(evalContext.getTextMetrics(), from, adjustableWidth);
            }
            // add link to open the file
            String toolTip = evalContext.getString("macro.alternates.email.tooltip.to") + to
                + evalContext.getString("macro.alternates.email.tooltip.from") + fullFrom
                    + evalContext.getString("macro.alternates.email.tooltip.subject") + subject;
            // A deleted email stays visible as plain text but gets no open link.
            addLinkOptionally(evalContext, ACTION_OPEN_FILE, emailEntity, thisVersion+preposition+from, toolTip, !emailEntity.isStatusDeleted());
            // Measured again with the shortened sender, so the padding matches what was printed.
            line = thisVersion+preposition+from+padding;
            addIncorporateLink(fileEntity.getVersion(), line, textMetrics);
        }
        else { // otherwise have file and it's not email
            int availableWidth = Resources.getInt("notification.dlg.detail_width");
            String by = evalContext.getString("macro.alternates.by2");
            String fileName = getFilenameForEntity(evalContext, fileEntity);
            String line = thisVersion+fileName+by+author+padding;
            int textWidth = textMetrics.computeWidth(line);
            // The file name and the author share the space left after the prefix, the by-text and
            // the padding, and truncate splits that space between them.
            if (textWidth > availableWidth) {
                int adjustableWidth = availableWidth
                    - textMetrics.computeWidth(thisVersion+by+padding);
                StringBuffer authorBuf = new StringBuffer(author);
                StringBuffer fileNameBuf = new StringBuffer(fileName);
                truncate(textMetrics, fileNameBuf, authorBuf, adjustableWidth);
                author = authorBuf.toString();
                fileName = fileNameBuf.toString();
            }
            // A deleted file gets plain text; otherwise the link tooltip is the file's path name.
            addLinkOptionally(evalContext, ACTION_OPEN_FILE, fileEntity, thisVersion+fileName, EntityUtilities.getPathName(fileEntity), !fileEntity.isStatusDeleted());
            evalContext.addText(by);
            if (authorIsUnknown) {
                evalContext.addText(author);
            } else {
                evalContext.addLink(ACTION_OPEN_NEW_EMAIL, getAuthorEmail(fileEntity.getVersion()), author, getAuthor(fileEntity.getVersion()));
            }
            line = thisVersion+fileName+by+author+padding;
            addIncorporateLink(fileEntity.getVersion(), line, textMetrics);
        }
    }

    /**
     * Returns the current-version marker only when the alternate's file belongs to the version
     * being evaluated; without a file the result is empty.
     */
    private String getCurrentVersionString(FileEntity fileEntity, VersionEntity currentVersion) {
        // can only be current if alternate has a file
        if (fileEntity == null) return EMPTY_STRING;
        // if alternate has a file, determine if it is current or not.
        return fileEntity.getVersion().equals(currentVersion) ? evalContext.getString("macro.alternates.currentversion") : EMPTY_STRING;
    }

    /**
     * add spaces to make the whole line more readable
     */
    private StringBuffer appendSpaces(TextMetrics textMetrics, String line, int availableWidth) {
        // Adds spaces until the measured width reaches availableWidth minus 5, then adds one more.
        // With a limit of 300, the loop stops at the first width of 295 or more.
        int textWidth = textMetrics.computeWidth(line);
        StringBuffer columnBuffer = new StringBuffer();
        while (textWidth < availableWidth - 5) {
            columnBuffer.append(SPACE);
            line += SPACE;
            textWidth = textMetrics.computeWidth(line);
        }
        columnBuffer.append(SPACE);
        if (textWidth < availableWidth - 5)
            columnBuffer.append('\t');
        return columnBuffer;
    }

    /**
     * Needs the version to have an author identity; a null author throws NullPointerException
     * here.
     */
    private String getAuthorEmail(VersionEntity version) {
        IdentityEntity identity = version.getAuthor();
        return identity.getEmail();

    }

    private String getAuthor(VersionEntity version) {
        return version.getAuthorLabel();
    }

    private String getAuthorShortName(VersionEntity version) {
        return version.getAuthorShortLabel();
    }

    /**
     * Pads the current line toward the dialog width by appending the spaces from appendSpaces as
     * plain text. The text passed in must match what was just written, or the padding will not
     * line up.
     */
    private void addIncorporateLink(VersionEntity version, String text, TextMetrics textMetrics) {
        int availableWidth = Resources.getInt("notification.dlg.detail_width");
        // add spaces to make everything look better
        StringBuffer columnBuffer = appendSpaces(textMetrics, text, availableWidth);
        evalContext.addText(columnBuffer.toString());
    }


    /**
     * Fits two strings together into availableWidth minus 3, which is kept for the ellipsis. Each
     * string first gets half of the space; if one ends up narrower than half, the other is recut
     * to use the remainder. Example: 203 becomes 200 and each string is cut to 100; if the file
     * name measures 60, the author is recut to fit 140.
     */
    private void truncate(TextMetrics textMetrics, StringBuffer buf1, StringBuffer buf2, int availableWidth) {
        availableWidth = availableWidth - 3;   // for the "...", which is how much will be added in truncation
        String s1 = buf1.toString();
        String s2 = buf2.toString();
        int totalWidth = textMetrics.computeWidth((new StringBuffer())
            .append(s1).append(s2).toString());
        // When both strings already fit together, the buffers are left unchanged.
        if (totalWidth > availableWidth) {
            // take a quick swipe at it...
            String s1Shortened = shortenStringAsNeeded(textMetrics, s1, availableWidth
                / 2);
            String s2Shortened = shortenStringAsNeeded(textMetrics, s2, availableWidth
                / 2);
            // now, careful calculations
            // first, does s1 need truncating?
            if (textMetrics.computeWidth(s1Shortened) < availableWidth / 2) {
                s2Shortened = shortenStringAsNeeded(textMetrics, s2, availableWidth
                    - textMetrics.computeWidth(s1Shortened));
            }
            // now, does s2 need truncating?
            if (textMetrics.computeWidth(s2Shortened) < availableWidth / 2) {
                s1Shortened = shortenStringAsNeeded(textMetrics, s1, availableWidth
                    - textMetrics.computeWidth(s2Shortened));
            }
            // Writes the results back through the buffers, which is how the caller receives both
            // shortened strings.
            buf1.setLength(s1Shortened.length());
            buf1.replace(0, s1Shortened.length(), s1Shortened);
            buf2.setLength(s2Shortened.length());
            buf2.replace(0, s2Shortened.length(), s2Shortened);
        }
    }



    private void addLinkOptionally(EvaluationContext evalContext, String action, Object linkArg,
        String text, String toolTip, boolean addAsLink) {
        if (addAsLink) {
            evalContext.addLink(action, linkArg, text, toolTip);
        } else {
            evalContext.addText(text);
        }
    }
}
