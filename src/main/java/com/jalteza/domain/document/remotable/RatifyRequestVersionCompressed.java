/*
 * The wire form of a request version, in which the version, parent and author identifiers are
 * replaced by int indexes into the IdentifierMap shared by the enclosing request. The sequence
 * number is kept as it is. Marshal writes the four ints in the same order that the private
 * constructor reads them.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

public class RatifyRequestVersionCompressed implements Remotable {

  /**
   * The unmarshal method builds instances through the private reading constructor and is the only
   * path into it.
   */
  public static final RemotableFactory FACTORY = new RemotableFactoryImpl(-19) {

      public Remotable unmarshal(Unmarshaler in) throws IOException {
        return new RatifyRequestVersionCompressed(in);
      }

    };

  private final int versionIndex;
  private final int sequenceNumber;
  private final int parentIndex;
  private final int authorIndex;

  /**
   * The indexes mean something only against the IdentifierMap that produced them.
   * RatifyRequestDocument.decompress turns them back into identifiers.
   */
  public RatifyRequestVersionCompressed(int versionIndex, int sequenceNumber, int parentIndex, int authorIndex) {
    this.versionIndex = versionIndex;
    this.sequenceNumber = sequenceNumber;
    this.parentIndex = parentIndex;
    this.authorIndex = authorIndex;
  }

  /**
   * The read order (version, sequence, parent, author) must match marshal exactly.
   */
  private RatifyRequestVersionCompressed(Unmarshaler in) throws IOException {
    versionIndex = in.readInt();
    sequenceNumber = in.readInt();
    parentIndex = in.readInt();
    authorIndex = in.readInt();
  }

  public void marshal(Marshaler out) throws IOException {
    out.writeInt(versionIndex);
    out.writeInt(sequenceNumber);
    out.writeInt(parentIndex);
    out.writeInt(authorIndex);
  }

  public int getMarshalingType() {
    return FACTORY.getMarshalingType();
  }

  public int getVersionIndex() {
    return versionIndex;
  }

  public int getSequenceNumber() {
    return sequenceNumber;
  }

  public int getParentIndex() {
    return parentIndex;
  }

  public int getAuthorIndex() {
    return authorIndex;
  }

  /**
   * Gives only the type name and none of the index values.
   */
  public String toLogString() {
    return RemotableTypes.getTypeName(getMarshalingType());
  }

}
