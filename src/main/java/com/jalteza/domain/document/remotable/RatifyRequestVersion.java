/*
 * Holds a request version's id, sequence number, parent id and author id in their full identifier
 * form. It is not itself remotable, and it goes onto the wire only after
 * RatifyRequestDocument.compress replaces it with indexes.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RatifyRequestVersion {

  private final Identifier versionId;
  private final int sequenceNumber;
  private final Identifier parentId;
  private final Identifier authorId;

  public RatifyRequestVersion(Identifier versionId, int sequenceNumber, Identifier parentId, Identifier authorId) {
    this.versionId = versionId;
    this.sequenceNumber = sequenceNumber;
    this.parentId = parentId;
    this.authorId = authorId;
  }

  public Identifier getVersionId() {
    return versionId;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public Identifier getParentId() {
    return parentId;
  }

  public Identifier getAuthorId() {
    return authorId;
  }

  /**
   * Logs a line such as "   Request version D.V.3 {author A}". The parent id is not included.
   */
  public void log(Logger logger, Priority priority, Identifier documentId) {
    logger.log(priority, "   Request version " + documentId + "." + versionId + "." + sequenceNumber + " {author "
     + authorId + "}");
  }

}
