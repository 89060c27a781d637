/*
 * Lists and formats the documents that a DocumentFileStore reports as open, for a BeanShell
 * debugging console. The constructor looks the store up in the Context once. If that lookup throws
 * IllegalArgumentException, the store stays null and find() returns an empty array instead of
 * failing. find() passes the store's open files through sort(), which orders them by canonical
 * path with COMPARATOR. toStringSynopsis binds the shown array to the interpreter variable "o" so
 * rows can be indexed from the console, while toStringRaw dumps each file with its version
 * descriptor.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.domain.document.documentfile.DocumentFileException;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class DebugOpenFiles extends DebugCollection {
    /**
     * Shared ordering for open files: canonical path first, then compareObject as the tie-break
     * and for null entries.
     */
    public static final Comparator COMPARATOR = new MyComparator();
    private static final DocumentFile[] EMPTY_DOCUMENT_FILE_ARRAY = new DocumentFile[0];

    /**
     * Null when the Context had no DocumentFileStore; find() checks this before every use.
     */
    private final DocumentFileStore fileStore;
    
    public DebugOpenFiles(Context context, Interpreter beanShell)
    {
        super(context, beanShell);
        DocumentFileStore fileStore;
        try {
            // The Class object is cached lazily in the static documentFileStoreClass field. Only
            // IllegalArgumentException from getService is caught here, and it is taken to mean the
            // service is absent.
            fileStore = (DocumentFileStore)context.getService(documentFileStoreClass == null ? (documentFileStoreClass = classForName("com.jalteza.domain.document.documentfile.DocumentFileStore")) : documentFileStoreClass);
        } catch (IllegalArgumentException e) {
            fileStore = null;
            if(beanShell != null) {
                beanShell.println("Context does not contain a DocumentFileStore; debug functionality will be impaired.");
            }
        }
        this.fileStore = fileStore;
    }
    
    public static DocumentFile[] sort(Collection openFileCollection)
    {
        // The zero-length typed prototype makes toArray return a DocumentFile[] of the
        // collection's size, so the cast holds when every element is a DocumentFile.
        DocumentFile[] openFiles = (DocumentFile[])openFileCollection.toArray(EMPTY_DOCUMENT_FILE_ARRAY);
        Arrays.sort(openFiles, COMPARATOR);
        return openFiles;
    }

    public Object[] find()
    {
        // With no store, the typed empty array is returned, so callers still get a DocumentFile[]
        // and format it as an empty listing.
        return fileStore == null ? EMPTY_DOCUMENT_FILE_ARRAY : sort(fileStore.getOpenFiles());
    }

    public Object find(Identifier id)
    {
        if(beanShell != null) {
            beanShell.println("   DebugOpenFiles.find(Identifier) not yet implemented.");
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.jalteza.debug.DebugCollection#getArrayPrototype()
     */
    protected Object[] getArrayPrototype()
    {
        // The same typed empty array that sort() passes to toArray.
        return EMPTY_DOCUMENT_FILE_ARRAY;
    }

    /**
     * Returns detailed information about the specified DocumentFile for the
     * console.  A version descriptor that cannot be read is reported in the
     * text.
     */
    public String toStringRaw(DocumentFile openFile)
    {
        StringBuffer sb = new StringBuffer(200);
        sb.append("Open File:");
        sb.append("\n   canonicalPath:         ").append(openFile.getCanonicalPath());
        sb.append("\n   exists:                ").append(openFile.exists());
        sb.append("\n   file:                  ").append(openFile.getFile());
        sb.append("\n   uri:                   ").append(openFile.getUri());
        // The basic file fields are already appended before this point. A DocumentFileException
        // from reading the descriptor becomes a line of text, so one unreadable file does not
        // abort a whole listing.
        try {
            VersionDescriptor versionDescriptor = openFile.getVersionDescriptor();
            sb.append("\n   vd.author:             ").append(Debug.identities.toStringBrief(versionDescriptor.getAuthorId()));
            sb.append("\n   vd.contributors:       ").append(versionDescriptor.getContributors());
            sb.append("\n   vd.document:           ").append(Debug.documents.toStringBrief(versionDescriptor.getDocumentId()));
            sb.append("\n   vd.label:              ").append(versionDescriptor.getLabel());
            sb.append("\n   vd.masterDoc:          ").append(Debug.documents.toStringBrief(versionDescriptor.getMasterDocId()));
            sb.append("\n   vd.mergedVersions:     ").append(versionDescriptor.getMergedVersions());
            sb.append("\n   vd.sequenceNumber:     ").append(versionDescriptor.getSequenceNumber());
            sb.append("\n   vd.timeStamp:          ").append(versionDescriptor.getTimeStamp());
            // The unratified version collection is resolved through Debug.versions.find before it
            // is formatted in brief.
            sb.append("\n   vd.unratifiedVersions: ").append(Debug.versions.toStringBrief(Debug.versions.find(versionDescriptor.getUnratifiedVersions())));
            sb.append("\n   vd.version:            ").append(Debug.versions.toStringBrief(versionDescriptor.getVersionId()));
        } catch (DocumentFileException e) {
            sb.append("\n   CANNOT READ VERSION DESCRIPTOR: ").append(e);
        }
        return sb.toString();
    }

    /**
     * Returns detailed information about the collection of DocumentFiles for
     * the console, one entry after another.
     */
    public String toStringRaw(DocumentFile[] openFiles)
    {
        StringBuffer sb = new StringBuffer(200);
        // Entries are separated by a single newline with none after the last, so an empty array
        // yields an empty string.
        for(int i=0; i<openFiles.length; i++) {
            if(i>0) {
                sb.append('\n');
            }
            sb.append(toStringRaw(openFiles[i]));
        }
        return sb.toString();
    }

    public String toStringSynopsis(DocumentFile openFile) throws EvalError
    {
        return toStringSynopsis(new DocumentFile[] { openFile });
    }

    public String toStringSynopsis(DocumentFile[] openFiles) throws EvalError
    {
        if(beanShell != null) {
            // The interpreter variable is bound before the text is built, so the o[i] labels
            // printed below index straight into it from the console.
            beanShell.set("o", openFiles);
        }
        StringBuffer sb = new StringBuffer(200);
        sb.append("       Canonical Path\n");
        sb.append("       -----------------------------------------------------------------------------------------------------");
        if(openFiles.length == 0) {
            sb.append("\n       <none>");
        }
        else {
            for(int i=0; i<openFiles.length; i++) {
                DocumentFile openFile = openFiles[i];
                // Each row is labelled with its array index, for example "o[2]" for the third
                // file, padded to width 6 plus a space to sit under the 7-space header indent.
                sb.append('\n').append(padLeft("o[" + i + ']', 6)).append(' ');
                if(openFile == null)
                    sb.append("<none>");
                else
                    sb.append(padRight(openFile.getCanonicalPath(), 101).trim());
            }
        }

        return sb.toString();
    }

    static Class classForName(String name)
    {
        try {
            // A checked ClassNotFoundException is rethrown as NoClassDefFoundError with the
            // original exception kept as its cause.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
    private static class MyComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            DocumentFile f1 = (DocumentFile)o1;
            DocumentFile f2 = (DocumentFile)o2;
            int result = 0;
            // Paths are compared only when both sides are non-null. Null entries and equal paths
            // both fall through to compareObject, which gives the final order.
            if(f1 != null && f2 != null) {
                result = compareString(f1.getCanonicalPath(), f2.getCanonicalPath());
            }
            if(result == 0) {
                result = compareObject(f1, f2);
            }
            return result;
        }
    }
    /**
     * Filled on the first construction and reused afterwards.
     */
    static Class documentFileStoreClass;
}
