/*
 * Adds the mutators that link versions: predecessor and successor, contributor and contributee,
 * and document assignment. Each forward setter pairs with a reverse add method.
 */
package com.jalteza.domain.clientstore;

public interface WritableVersionSnapshot extends VersionSnapshot {

    public void setPredecessor(WritableVersionSnapshot predecessor);
    public void addSuccessor(VersionSnapshot successor);

    public void addContributor(WritableVersionSnapshot contributor);
    public void addContributee(VersionSnapshot contributee);

    public void setAssignedDocument(WritableDocumentSnapshot document);
    
    public WritableDocumentSnapshot getWritableAssignedDocument();
}
