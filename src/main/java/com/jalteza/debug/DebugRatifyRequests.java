/*
 * Formats ratify requests and document-update requests as fixed-column text tables for the debug
 * console. Like the reply formatter, it supports no lookup: both find methods and
 * getArrayPrototype throw UnsupportedOperationException. The header names the sending machine
 * through Debug.machines, the document count and the default edit key. Each document row shows its
 * id, its edit key and the server's last ratified version, tagged "<last ratified>". Each
 * requested version follows on its own line, indented to the Versions column, with its author.
 */
package com.jalteza.debug;

import bsh.Interpreter;

import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateRequest;
import com.jalteza.domain.document.remotable.RatifyRequest;
import com.jalteza.domain.document.remotable.RatifyRequestDocument;
import com.jalteza.domain.document.remotable.RatifyRequestVersion;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DebugRatifyRequests extends DebugCollection
{
    public DebugRatifyRequests(Context context, Interpreter beanShell)
    {
        super(context, beanShell);
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#find()
     */
    public Object[] find()
    {
        throw new UnsupportedOperationException("DebugRatifyRequests.find() is unsupported");
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#find(com.jalteza.infrastructure.identifier.Identifier)
     */
    public Object find(Identifier id)
    {
        throw new UnsupportedOperationException("DebugRatifyRequests.find(Identifier) is unsupported");
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#getArrayPrototype()
     */
    protected Object[] getArrayPrototype()
    {
        throw new UnsupportedOperationException("DebugRatifyRequests.getArrayPrototype() is unsupported");
    }

    /**
     * Shared helpers in Debug render the machine, identity, document and version values, so these
     * tables show the same brief forms as the other debug listings.
     */
    public String toStringSummary(RatifyRequest ratifyRequest)
    {
        StringBuffer sb = new StringBuffer(200);
        Collection requestDocuments = ratifyRequest.getRequestDocuments();
        // The machine id is rendered in brief by Debug.machines, on the same header line as the
        // count and the default edit key.
        sb.append("Ratify request from machine ").append(Debug.machines.toStringBrief(ratifyRequest.getMachineId()));
        // The count picks singular or plural: 1 gives "for 1 document", and 2 gives "for 2
        // documents".
        sb.append(" for ").append(requestDocuments.size()).append(requestDocuments.size() == 1 ? " document" : " documents");
        // The newline ends the header line, so the column headings start on their own line.
        sb.append(" defaultEditKey=").append(Debug.identities.toStringBrief(ratifyRequest.getDefaultEditKey())).append('\n');
        sb.append(  "   Document ID            Edit Key                   Versions                   Version Author\n");
        sb.append(  "   ---------------------- -------------------------- -------------------------- ----------------------------------");
        if(requestDocuments.isEmpty()) {
            sb.append("\n   <none>");
        }
        else {
            for(Iterator i=requestDocuments.iterator(); i.hasNext(); ) {
                RatifyRequestDocument requestDocument = (RatifyRequestDocument)i.next();

                // Document ID
                sb.append("\n   ").append(requestDocument.getDocumentId());

                // Edit Key
                String editKeyStr = Debug.documents.editKeyToString(requestDocument.getEditKey(), requestDocument.getEditKeyFingerprint());
                sb.append(' ').append(padRight(editKeyStr, 26));
                // The last ratified version takes the Versions slot on the document's own row.
                // Because of this, requested versions always start on the next line, unlike the
                // reply tables, where the first version shares the row.
                sb.append(' ').append(padRight(Debug.versions.toStringBrief(requestDocument.getServerRatifiedVersionId()), 26));
                sb.append(" <last ratified>");

                // Versions
                List requestVersions = requestDocument.getRequestVersions();
                for(Iterator j=requestVersions.iterator(); j.hasNext(); ) {
                    RatifyRequestVersion requestVersion = (RatifyRequestVersion)j.next();
                    // Every requested version starts a new line indented to the Versions column,
                    // including the first one.
                    sb.append("\n                                                     ");
                    // Each version is shown as its id and sequence number joined by a dot, padded
                    // to the 26-character column.
                    sb.append(padRight(requestVersion.getVersionId() + "." + requestVersion.getSequenceNumber(), 26));
                    // The author is the last column, so trim removes the padding that would
                    // otherwise trail the line.
                    sb.append(' ').append(padRight(Debug.identities.toStringBrief(requestVersion.getAuthorId()), 34).trim());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same layout for a DocumentUpdateRequest. Versions come from getVersionUpdates and
     * their sequence from getVersionSequence.
     */
    public String toStringSummary(DocumentUpdateRequest updateRequest)
    {
        StringBuffer sb = new StringBuffer(200);
        Collection documentUpdates = updateRequest.getDocumentUpdates();
        sb.append("Ratify request from machine ").append(Debug.machines.toStringBrief(updateRequest.getMachineId()));
        sb.append(" for ").append(documentUpdates.size()).append(documentUpdates.size() == 1 ? " document" : " documents");
        sb.append(" defaultEditKey=").append(Debug.identities.toStringBrief(updateRequest.getDefaultEditKey())).append('\n');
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
                // The server's last ratified version is read from the DocumentUpdate itself and
                // placed on the document's row.
                sb.append(' ').append(padRight(Debug.versions.toStringBrief(documentUpdate.getServerRatifiedVersionId()), 26));
                sb.append(" <last ratified>");

                // Versions
                List versionUpdates = documentUpdate.getVersionUpdates();
                for(Iterator j=versionUpdates.iterator(); j.hasNext(); ) {
                    VersionUpdate versionUpdate = (VersionUpdate)j.next();
                    // The indent reaches the Versions column so that requested versions line up
                    // under the last ratified one.
                    sb.append("\n                                                     ");
                    sb.append(padRight(versionUpdate.getVersionId() + "." + versionUpdate.getVersionSequence(), 26));
                    sb.append(' ').append(padRight(Debug.identities.toStringBrief(versionUpdate.getAuthorId()), 34).trim());
                }
            }
        }
        return sb.toString();
    }
}
