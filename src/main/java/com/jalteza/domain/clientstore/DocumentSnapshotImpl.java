/*
 * Holds one document's versions sorted by relative sequence number and places the document in a
 * group led by a master. VersionSnapshotImpl.setAssignedDocument drives addVersion and
 * removeVersion, so a version joins this set only after it points here. setMasterDocument makes a
 * master that has no master point to itself, then registers this document with it. Only the master
 * keeps the alternate set, and non-masters forward both adding and reading alternates to it.
 * Equality and hashing use the identifier alone.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DocumentSnapshotImpl implements WritableDocumentSnapshot {

    private Identifier identifier = null;
    /**
     * Sorted by VersionComparator, so two versions with the same sequence number count as one:
     * adding a second version numbered 3 leaves the set unchanged, and removal also matches by
     * number rather than by identifier.
     */
    private TreeSet versions = null;
    /**
     * Null until setMasterDocument; while null, isMaster is false because equals(null) returns
     * false.
     */
    private WritableDocumentSnapshot masterDocument = null;
    private Set alternateDocuments = new HashSet();
    private Identifier ratifyingServerId = null;
    
    public DocumentSnapshotImpl(Identifier id) {
        Verify.argument(id != null);
        this.identifier = id;

        this.versions = new TreeSet(new VersionComparator());
    }

    
    public Identifier getIdentifier() {
        return this.identifier;
    }

    public DocumentSnapshot getMasterDocument() {
        return this.masterDocument;
    }

    public WritableDocumentSnapshot getWritableMasterDocument() {
        return this.masterDocument;
    }
    
    /**
     * The master must point to itself before addAlternateDocument runs, since that method requires
     * a master and tests isMaster. Example: with a fresh A, B.setMasterDocument(A) makes A its own
     * master, then A adds B to its alternates; A.setMasterDocument(A) sets the field, and the add
     * returns early because A is a master.
     */
    public void setMasterDocument(WritableDocumentSnapshot masterDocument) {
        this.masterDocument = masterDocument;
        
        if ( masterDocument.getMasterDocument() == null ) {
            masterDocument.setMasterDocument(masterDocument);
        }

        //update the master to know about this doc
        masterDocument.addAlternateDocument(this);
    }

    public void addAlternateDocument(DocumentSnapshot document) {
        if ( document.isMaster() ) {
            // Nothing to do here.
            return;
        }

        Verify.argument(getMasterDocument() != null);
        
        //if this is the master, then we can add the alt doc to ourself
        if ( this.isMaster() ) {
            // An alternate may only join the master it names.
            Verify.argument(document.getMasterDocument().equals(this));
            this.alternateDocuments.add(document);
        }
        //if this isn't the master, but we have a master, then ask
        //the master to add the document
        else {
            this.getWritableMasterDocument().addAlternateDocument(document);
        }
    }

    /**
     * Non-masters return the master's own set, so every document in a group sees the same live
     * collection, which never holds a master.
     */
    public Set getAlternateDocuments() {
        if ( this.isMaster() ) {
            return this.alternateDocuments;
        }
        else {
            return this.getMasterDocument().getAlternateDocuments();
        }
    }

    public boolean isMaster() {
        return this.equals(this.getMasterDocument());
    }
    
    public int getMinimumAssignedSequenceNumber() {
        // The versions on a document are ordered by their relative
        // sequence number, so the value of the smallest relative sequence
        // number on a document is the relative sequence number of 
        // the first version.
        return this.getEarliestVersion().getRelativeSequenceNumber();
    }


    public int getMaximumAssignedSequenceNumber() {
        return this.getLatestVersion().getRelativeSequenceNumber();
    }


    public void setRatifyingServerId(Identifier serverId) {
        this.ratifyingServerId = serverId;
    }


    public Identifier getRatifyingServerId() {
        return this.ratifyingServerId;
    }
    

    public void removeVersion(VersionSnapshot version) {
        versions.remove(version);
    }
    

    /**
     * Callers must set the version's document first and give it a positive number, so the default
     * -1 of an unnumbered VersionSnapshotImpl is rejected.
     */
    public void addVersion(VersionSnapshot version) {
        Verify.argument(version.getAssignedDocument().equals(this));
        int sequenceNumber = version.getRelativeSequenceNumber();

        Verify.state(sequenceNumber > 0);

        this.versions.add(version);
    }

    /**
     * TreeSet.first() and last() throw NoSuchElementException when no version has been added.
     */
    public VersionSnapshot getLatestVersion() {
        return (VersionSnapshot) this.versions.last();
    }

    public WritableVersionSnapshot getWritableLatestVersion() {
        return (WritableVersionSnapshot) this.versions.last();
    }
    
    public VersionSnapshot getEarliestVersion() {
        return (VersionSnapshot) this.versions.first();
    }
    
    /**
     * Linear scan in ascending order; returns null when no version carries the number.
     */
    public VersionSnapshot getAssignedVersion(int relativeSequenceNumber) {
        Iterator iter = this.versions.iterator();
        
        while (iter.hasNext()) {
            VersionSnapshot version = (VersionSnapshot) iter.next();
            
            if (version.getRelativeSequenceNumber() == relativeSequenceNumber) {
                return version;
            }
        }

        return null;
    }
    
    /**
     * Builds a new list in ascending sequence order; it is empty when every version is ratified or
     * none exist.
     */
    public List getUnratifiedVersions() {
        List unratifiedVersions = new ArrayList();
        
        Iterator iter = versions.iterator();
        while ( iter.hasNext() ) {
            VersionSnapshot version = (VersionSnapshot) iter.next();
            
            if ( ! version.isRatified() ) {
                unratifiedVersions.add(version);
            }
        }
        
        return unratifiedVersions;
    }

    
    /**
     * Two document snapshots are equal iff their identifiers are equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Accepts any DocumentSnapshot implementation, and hashCode uses the same identifier,
        // which keeps hash sets consistent.
        if (obj instanceof DocumentSnapshot) {
            return this.getIdentifier().equals(((DocumentSnapshot) obj).getIdentifier());
        }
        else {
            return false;
        }
    }
    
    public String toString() {
        return super.toString();
    }
    
    public int hashCode() {
      return this.getIdentifier().hashCode();
    }
    

    /**
     * Orders by subtracting sequence numbers, so 2 against 5 gives -3 and 2 sorts first;
     * identifiers play no part.
     */
    private static class VersionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            assert (o1 instanceof VersionSnapshot);
            assert (o2 instanceof VersionSnapshot);
            
            VersionSnapshot version1 = (VersionSnapshot) o1;
            VersionSnapshot version2 = (VersionSnapshot) o2;
            
            int relativeSequenceNumber1 = version1.getRelativeSequenceNumber();
            int relativeSequenceNumber2 = version2.getRelativeSequenceNumber();
            
            return (relativeSequenceNumber1 - relativeSequenceNumber2);
        }
    }
}
