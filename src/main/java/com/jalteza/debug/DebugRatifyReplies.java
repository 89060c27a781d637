/*
 * Formats ratify replies and document-update replies as fixed-column text tables for the debug
 * console. The class offers no lookup, so both find methods and getArrayPrototype throw
 * UnsupportedOperationException. Each toStringSummary overload prints a count header, column
 * headings and one block per document. A block holds the document id, the edit key rendered by
 * Debug.documents, and one line per version. Versions after the first go on continuation lines
 * indented to the Versions column, so the table stays aligned however many versions a document
 * has.
 */
package com.jalteza.debug;

import bsh.Interpreter;

import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateReply;
import com.jalteza.domain.document.remotable.RatifyReply;
import com.jalteza.domain.document.remotable.RatifyReplyDocument;
import com.jalteza.domain.document.remotable.RatifyReplyVersion;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DebugRatifyReplies extends DebugCollection
{
    public DebugRatifyReplies(Context context, Interpreter beanShell)
    {
        super(context, beanShell);
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#find()
     */
    public Object[] find()
    {
        throw new UnsupportedOperationException("DebugRatifyReplies.find() is unsupported");
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#find(com.jalteza.infrastructure.identifier.Identifier)
     */
    public Object find(Identifier id)
    {
        throw new UnsupportedOperationException("DebugRatifyReplies.find(Identifier) is unsupported");
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#getArrayPrototype()
     */
    protected Object[] getArrayPrototype()
    {
        throw new UnsupportedOperationException("DebugRatifyReplies.getArrayPrototype() is unsupported");
    }

    /**
     * Builds the table from the reply documents in the collection's iteration order. Only the
     * version that matches the server-ratified version id gets an author.
     */
    public String toStringSummary(RatifyReply ratifyReply)
    {
        StringBuffer sb = new StringBuffer(200);
        Collection replyDocuments = ratifyReply.getReplyDocuments();
        // The count picks singular or plural: 1 gives "Ratify reply has 1 document", and 3 gives
        // "3 documents".
        sb.append("Ratify reply has ").append(replyDocuments.size()).append(replyDocuments.size() == 1 ? " document\n" : " documents\n");
        sb.append(  "   Document ID            Edit Key                   Versions                   Version Author\n");
        sb.append(  "   ---------------------- -------------------------- -------------------------- ----------------------------------");
        if(replyDocuments.isEmpty()) {
            sb.append("\n   <none>");
        }
        else {
            for(Iterator i=replyDocuments.iterator(); i.hasNext(); ) {
                RatifyReplyDocument replyDocument = (RatifyReplyDocument)i.next();

                // Document ID
                sb.append("\n   ").append(replyDocument.getDocumentId());

                // Edit Key
                String editKeyStr = Debug.documents.editKeyToString(replyDocument.getEditKey(), replyDocument.getEditKeyFingerprint());
                // The edit key is padded to the 26-character width of the Edit Key column so that
                // the Versions column lines up.
                sb.append(' ').append(padRight(editKeyStr, 26));

                // Versions
                Identifier serverRatifiedVersionAuthorId = replyDocument.getServerRatifiedVersionAuthorId();
                Identifier serverRatifiedVersionId = replyDocument.getServerRatifiedVersionId();
                List replyVersions = replyDocument.getRatifiedVersions();
                // The first version shares the document's row after a single space. Every later
                // version starts a new line indented to the Versions column.
                String prefix = " ";
                for(Iterator j=replyVersions.iterator(); j.hasNext(); ) {
                    RatifyReplyVersion replyVersion = (RatifyReplyVersion)j.next();
                    // Each version is shown as its id and sequence number joined by a dot, padded
                    // to the 26-character Versions column.
                    sb.append(prefix).append(padRight(replyVersion.getVersionId() + "." + replyVersion.getSequenceNumber(), 26));
                    // Only the version whose id equals the server-ratified version id gets the
                    // Version Author column. Other version lines end after the version.
                    if(replyVersion.getVersionId().equals(serverRatifiedVersionId)) {
                        // The author is the last column, so trim drops the trailing padding.
                        sb.append(' ').append(padRight(Debug.identities.toStringBrief(serverRatifiedVersionAuthorId), 34).trim());
                    }
                    prefix = "\n                                                     ";
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same layout and "Ratify reply" header for a DocumentUpdateReply. Each VersionUpdate
     * carries its own author id, so here every version line shows an author.
     */
    public String toStringSummary(DocumentUpdateReply updateReply)
    {
        StringBuffer sb = new StringBuffer(200);
        Collection documentUpdates = updateReply.getDocumentUpdates();
        sb.append("Ratify reply has ").append(documentUpdates.size()).append(documentUpdates.size() == 1 ? " document\n" : " documents\n");
        sb.append(  "   Document ID            Edit Key                   Versions                   Version Author\n");
        sb.append(  "   ---------------------- -------------------------- -------------------------- ----------------------------------");
        if(documentUpdates.isEmpty()) {
            sb.append("\n   <none>");
        }
        else {
            for(Iterator i=documentUpdates.iterator(); i.hasNext(); ) {
                DocumentUpdate documentUpdate = (DocumentUpdate)i.next();

                // Document ID
                sb.append("\n   ").append(documentUpdate.getDocumentId());

                // Edit Key
                String editKeyStr = Debug.documents.editKeyToString(documentUpdate.getEditKey(), documentUpdate.getEditKeyFingerprint());
                sb.append(' ').append(padRight(editKeyStr, 26));

                // Versions
                List versionUpdates = documentUpdate.getVersionUpdates();
                String prefix = " ";
                for(Iterator j=versionUpdates.iterator(); j.hasNext(); ) {
                    VersionUpdate versionUpdate = (VersionUpdate)j.next();
                    // VersionUpdate exposes the sequence as getVersionSequence, unlike
                    // getSequenceNumber on reply versions.
                    sb.append(prefix).append(padRight(versionUpdate.getVersionId() + "." + versionUpdate.getVersionSequence(), 26));
                    sb.append(' ').append(padRight(Debug.identities.toStringBrief(versionUpdate.getAuthorId()), 34).trim());
                    // Switched after the first version so that later versions wrap onto indented
                    // lines.
                    prefix = "\n                                                     ";
                }
            }
        }
        return sb.toString();
    }
}
