/*
 * Describes one version as a remotable value: its id, sequence, parent (taken from the version's
 * predecessor), author and the ids of its contributor versions other than the parent. It is built
 * either from a VersionEntity or from an Unmarshaler. Marshal writes the fields in the same order
 * that the reading constructor reads them.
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
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class VersionUpdate implements Remotable {

  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-44) {

      public Remotable unmarshal(Unmarshaler in) throws IOException {
        return new VersionUpdate(in);
      }

    };

  //
  // instance fields
  //
  private final Identifier versionId;

  private final int versionSequence;

  /**
   * Filled from getPredecessorId, not getParentId.
   */
  private final Identifier parentId;

  private final Identifier authorId;

  /**
   * Holds no duplicates and never the parent id. Its order is whatever the HashSet iteration
   * gives.
   */
  private final List contributorIds;

  /**
   * Example: contributors A, B, A with predecessor B give contributorIds [A]. An empty contributor
   * list shares Collections.EMPTY_LIST instead of allocating a new list.
   */
  public VersionUpdate(VersionEntity version) {
    Verify.argumentNotNull(version);
    versionId = version.getId();
    versionSequence = version.getSequence();
    parentId = version.getPredecessorId();
    authorId = version.getAuthorId();
    List contributors = version.getContributorVersions();
    if (contributors.isEmpty()) {
      contributorIds = Collections.EMPTY_LIST;
    } else {
      Set contributorIdSet = new HashSet(contributors.size());
      for (int i = 0; i < contributors.size(); i++) {
        VersionEntity contributor = (VersionEntity)contributors.get(i);
        contributorIdSet.add(contributor.getId());
      }
      // the parent is not listed among the contributors
      contributorIdSet.remove(parentId);
      contributorIds = new ArrayList(contributorIdSet);
    }
  }

  /**
   * Reads version id, sequence, parent, author and contributor list, matching marshal.
   */
  private VersionUpdate(Unmarshaler in) throws IOException {
    Verify.argumentNotNull(in);
    versionId = in.readIdentifier();
    versionSequence = in.readInt();
    parentId = in.readIdentifier();
    authorId = in.readIdentifier();
    contributorIds = in.readList();
  }

  public void marshal(Marshaler out) throws IOException {
    Verify.argumentNotNull(out);
    out.writeIdentifier(versionId);
    out.writeInt(versionSequence);
    out.writeIdentifier(parentId);
    out.writeIdentifier(authorId);
    out.writeList(contributorIds);
  }

  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
  }

  public Identifier getVersionId() {
    return versionId;
  }

  public int getVersionSequence() {
    return versionSequence;
  }

  public Identifier getParentId() {
    return parentId;
  }

  public Identifier getAuthorId() {
    return authorId;
  }

  /**
   * A read-only view, so callers cannot change the ids that marshal will send.
   */
  public List getContributorIds() {
    return Collections.unmodifiableList(contributorIds);
  }

  /**
   * Logs a line such as "      version=V.3 parent=P author=A contributors=[C]".
   */
  public void log(Logger logger, Priority priority, Identifier documentId) {
    StringBuffer infoBuf = new StringBuffer("      version=");
    infoBuf.append(versionId).append(".").append(versionSequence);
    infoBuf.append(" parent=").append(parentId);
    infoBuf.append(" author=").append(authorId);
    infoBuf.append(" contributors=").append(contributorIds);
    logger.log(priority, infoBuf.toString());
  }

  public String toLogString() {
    return RemotableTypes.getTypeName(getMarshalingType());
  }

}
