/*
 * Read-only view of a document: its identifier, its versions reached as earliest, latest or by
 * relative sequence number, its place in a master-and-alternates group, its ratifying server and
 * its unratified versions.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;
import java.util.Set;

public interface DocumentSnapshot {

    public Identifier getIdentifier();
    public void removeVersion(VersionSnapshot version);
    public VersionSnapshot getLatestVersion();
    public VersionSnapshot getEarliestVersion();
    public VersionSnapshot getAssignedVersion(int relativeSequenceNumber);
    public DocumentSnapshot getMasterDocument();
    public boolean isMaster();
    public Set getAlternateDocuments(); // set of DocumentSnapshots
    public int getMinimumAssignedSequenceNumber();
    public int getMaximumAssignedSequenceNumber();
    public Identifier getRatifyingServerId();
    public List getUnratifiedVersions();
}
