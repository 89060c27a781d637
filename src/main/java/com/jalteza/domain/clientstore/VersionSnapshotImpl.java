/*
 * Mutable version node that links to one predecessor, to any number of contributors and to one
 * assigned document, with the reverse links kept on the other side. Each setter stores its own
 * field first and then calls the partner's add method, which checks that the forward link already
 * exists, so that order is required. Equality and hashing use the identifier alone. isRatified
 * reduces to the stored flag because isServerRatified returns false.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class VersionSnapshotImpl implements WritableVersionSnapshot {
    
    private Identifier identifier = null;
    private VersionSnapshot predecessor = null;
    private Set contributors = new HashSet();
    private Set successors = new HashSet();
    private Set contributees = new HashSet();
    private boolean ratified = false;
    /**
     * -1 marks an unset number: the constructor accepts any value, while the setter and the
     * document's addVersion accept only positive ones.
     */
    private int relativeSequenceNumber = -1;
    private WritableDocumentSnapshot document = null;
    private IdentitySnapshot author = null;
    private long creationTime = 0;
    
    
    public VersionSnapshotImpl(Identifier identifier,
                               boolean ratified,
                               int relativeSequenceNumber,
                               IdentitySnapshot author,
                               long creationTime) {
        
        Verify.argument(identifier != null);

        this.identifier = identifier;
        this.ratified = ratified;
        this.relativeSequenceNumber = relativeSequenceNumber;
        this.author = author;
        this.creationTime = creationTime;
    }
    
    /**
     * Copies only the scalar fields, with a fresh author object; predecessor, contributors and
     * document are not linked, and the flag is taken from src.isRatified() rather than
     * isFileRatified().
     */
    public VersionSnapshotImpl(VersionSnapshot src) {
        this(src.getIdentifier(),
             src.isRatified(),
             src.getRelativeSequenceNumber(),
             new IdentitySnapshotImpl(src.getAuthor()),
             src.getCreationTime());
    }

    public Identifier getIdentifier() {
        return this.identifier;
    }

    /**
     * Detaches from the old document, then sets the field before addVersion, because addVersion
     * requires the version to report the new document as assigned.
     */
    public void setAssignedDocument(WritableDocumentSnapshot document) {
        DocumentSnapshot oldDocument = this.getAssignedDocument();
        
        if ( oldDocument != null ) {
            oldDocument.removeVersion(this);
        }
        
        this.document = document;
        
        this.document.addVersion(this);
    }

    public void setPredecessor(WritableVersionSnapshot predecessor) {
        VersionSnapshot oldPredecessor = this.predecessor;
        
        // Setting the same predecessor again skips removal and re-adds to a HashSet, so the
        // successor set stays unchanged.
        if ( oldPredecessor != null && !oldPredecessor.equals(predecessor) ) {
            oldPredecessor.getSuccessors().remove(this);
        }
        
        this.predecessor = predecessor;
        // addSuccessor checks that this version's predecessor is the receiver, which holds only
        // because the field was set just above.
        predecessor.addSuccessor(this);
    }
    
    /**
     * Adding here first lets the contains check in addContributee pass.
     */
    public void addContributor(WritableVersionSnapshot contributor) {
        this.contributors.add(contributor);
        contributor.addContributee(this);
    }

    public VersionSnapshot getPredecessor() {
        return this.predecessor;
    }

    /**
     * Returns the live set; adding to it directly skips the contributee back-link.
     */
    public Collection getContributors() {
        return this.contributors;
    }

    /**
     * Precondition: the successor's predecessor must already be this version, as setPredecessor
     * arranges.
     */
    public void addSuccessor(VersionSnapshot successor) {
        Verify.argument(successor.getPredecessor().equals(this));
        this.successors.add(successor);
    }
    
    public Collection getSuccessors() {
        return this.successors;
    }
    
    /**
     * Precondition: this version must already be among the contributee's contributors, as
     * addContributor arranges.
     */
    public void addContributee(VersionSnapshot contributee) {
        Verify.argument(contributee.getContributors().contains(this));
        this.contributees.add(contributee);
    }

    public Collection getContributees() {
        return this.contributees;
    }

    public void setRatified(boolean ratified) {
        this.ratified = ratified;
    }
    
    public boolean isFileRatified() {
        return ratified;
    }
    
    public boolean isServerRatified() {
        //TODO: add server ratification here
        return false;
    }
    
    public boolean isRatified() {
        return this.isFileRatified() || this.isServerRatified();
    }
    
    /**
     * Rejects zero and negatives; a document's sorted set places a version when it is added, so
     * changing the number afterwards does not reorder it.
     */
    public void setRelativeSequenceNumber(int number) {
        Verify.argument(number > 0);
        this.relativeSequenceNumber = number;
    }
    
    public int getRelativeSequenceNumber() {
        // The assert runs only with assertions enabled; otherwise an unset number returns -1.
        assert relativeSequenceNumber != -1;
        return relativeSequenceNumber;
    }
    
    /**
     * True when both versions sit in documents with the same identifier at the same sequence
     * number, even if their own identifiers differ, for example two versions numbered 3 in one
     * document. With assertions disabled, a missing document yields false.
     */
    public boolean isSameAssignment(VersionSnapshot otherVersion) {
        DocumentSnapshot thisDocument = this.getAssignedDocument();
        DocumentSnapshot otherDocument = otherVersion.getAssignedDocument();

        assert thisDocument != null;
        assert otherDocument != null;
        
        boolean returnValue = false;
        if ( (thisDocument != null) && 
             (otherDocument != null) &&
             this.document.getIdentifier().equals(otherDocument.getIdentifier()) &&
             (this.getRelativeSequenceNumber() ==
             otherVersion.getRelativeSequenceNumber()) ) {
            returnValue = true;
        }
        return returnValue;
    }
    
    public boolean isSameVersion(VersionSnapshot otherVersion) {
        return this.equals(otherVersion);
    }
    
    /**
     * Checks direct successors only, matched by identifier.
     */
    public boolean isSuccessorAssignment(VersionSnapshot otherVersion) {
        return (this.successors.contains(otherVersion));
    }
    
    public boolean isPredecessor(VersionSnapshot otherVersion) {
        return (this.predecessor != null && this.predecessor.equals(otherVersion));
    }

    public DocumentSnapshot getAssignedDocument() {
        return this.document;
    }
    
    public WritableDocumentSnapshot getWritableAssignedDocument() {
        return this.document;
    }
    
    public void setAuthor(IdentitySnapshot author) {
        this.author = author;
    }

    public IdentitySnapshot getAuthor() {
        return this.author;
    }
    
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }
    
    public long getCreationTime() {
        return this.creationTime;
    }
    
    /**
     * Two version snapshots are equal iff their identifiers are equal.
     */
    public boolean equals(Object obj) {
        if ( obj == null ) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof VersionSnapshot) {
            return this.getIdentifier().equals(((VersionSnapshot) obj).getIdentifier());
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
}
