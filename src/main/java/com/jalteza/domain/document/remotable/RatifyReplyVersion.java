/*
 * Carries one version's id, sequence number and parent id as a remotable value, built either from
 * a VersionEntity or from an Unmarshaler. The unmarshaling constructor reads the three fields in
 * the same order that marshal writes them. Equality and hashing look only at the version id.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RatifyReplyVersion implements Remotable {

  /**
   * The factory's type code is what getMarshalingType reports, and its unmarshal method is the
   * only path into the private reading constructor.
   */
  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-22) {

      public Remotable unmarshal(Unmarshaler in) throws IOException {
        return new RatifyReplyVersion(in);
      }

    };

  private final Identifier versionId;
  private final int sequenceNumber;
  private final Identifier parentId;

  public RatifyReplyVersion(VersionEntity version) {
    versionId = version.getId();
    sequenceNumber = version.getSequence();
    parentId = version.getParentId();
  }

  /**
   * The read order (version id, sequence, parent id) must stay in step with marshal, or every
   * field after the first mismatch is read as the wrong value.
   */
  private RatifyReplyVersion(Unmarshaler in) throws IOException {
    versionId = in.readIdentifier();
    sequenceNumber = in.readInt();
    parentId = in.readIdentifier();
  }

  public void marshal(Marshaler out) throws IOException {
    out.writeIdentifier(versionId);
    out.writeInt(sequenceNumber);
    out.writeIdentifier(parentId);
  }

  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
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

  /**
   * The negated conditional is true when both version ids are null or when they are equal, so two
   * replies with the same version id but a different sequence or parent still count as equal.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RatifyReplyVersion)) {
      return false;
    }
    RatifyReplyVersion replyVersion = (RatifyReplyVersion)o;
    if (!(versionId != null ? !versionId.equals(replyVersion.versionId) : replyVersion.versionId != null)) {
      return true;
    }
    return false;

  }

  public int hashCode() {
    return versionId != null ? versionId.hashCode() : 0;
  }

  /**
   * Builds one line such as "   Reply version D.V.3 {author A}", where D and A are the given ids.
   * The author part is left off when authorId is null, and the parent id is never logged.
   */
  public void log(Logger logger, Priority priority, Identifier documentId, Identifier authorId) {
    StringBuffer infoMessage = new StringBuffer("   Reply version ");
    infoMessage.append(documentId).append(".");
    infoMessage.append(versionId).append(".").append(sequenceNumber);
    String authorString = "";
    if (authorId != null) {
      StringBuffer buf = new StringBuffer();
      buf.append(" {author ").append(authorId).append("}");
      authorString = buf.toString();
    }
    infoMessage.append(authorString);
    logger.log(priority, infoMessage.toString());
  }

  public String toLogString() {
    return RemotableTypes.getTypeName(getMarshalingType());
  }

}
