/*
 * Read-only view of one version: its identifier, its predecessor, contributor, successor and
 * contributee links, its ratification state, and its place in a document given by the assigned
 * document and relative sequence number. Helpers compare assignment, identity, succession and
 * predecessor.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Collection;

public interface VersionSnapshot {

    public Identifier getIdentifier();
    public VersionSnapshot getPredecessor();
    public Collection getContributors();
    public Collection getSuccessors();
    public Collection getContributees();
    public boolean isFileRatified();
    public boolean isServerRatified();
    public boolean isRatified();
    public int getRelativeSequenceNumber();
    public boolean isSameAssignment(VersionSnapshot otherVersion);
    public boolean isSameVersion(VersionSnapshot otherVersion);
    public boolean isSuccessorAssignment(VersionSnapshot otherVersion);
    public boolean isPredecessor(VersionSnapshot otherVersion);
    public DocumentSnapshot getAssignedDocument();
    public IdentitySnapshot getAuthor();
    public long getCreationTime();
}
