package com.jalteza.domain.document.documentfile;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Object which contains the contributor ids and contributor version ids
 * when contributing a document to a derived document.
 * Note: 
 *    contributor version is the source version = document contributed
 *    derived version is the destination version = document recieving
 */
public class VersionLink
{
  private static final char SEPARATOR = '|';
  
  private static final int HASH_FACTOR = 29;
  
  /**
   * Both versions start empty, so the getters and setters never meet a null Version.
   */
  private Version source = new Version();
  private Version dest = new Version();
  
  /** regexp to deserialize */
  private static Pattern deserializePattern =
    Pattern.compile("(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)\\" + SEPARATOR + "(.*?)");

  /**
   * Only for use by the repository. This simply constructs an empty
   * VersionLink object.
   */
  public VersionLink()
  {
  }

  /**
   * Creates a version link object. All fields are mandatory and the
   * ids must not be null and the sequence numbers must be greater than 0.
   */
  public VersionLink(
      Identifier contributorDocId, Identifier contributorVerId,
      int contributorSeqNo, Identifier destDocId,
      Identifier destVerId, int destSeqNo)
  {
    this();
    
    Verify.argument(contributorDocId != null);
    Verify.argument(contributorVerId != null);
    // Zero is rejected here, while Version alone allows it.
    Verify.argument(contributorSeqNo > 0);
    
    Verify.argument(destDocId != null);
    Verify.argument(destVerId != null);
    Verify.argument(destSeqNo > 0);
    
    source.setDocumentId(contributorDocId);
    source.setVersionId(contributorVerId);
    source.setSequenceNumber(contributorSeqNo);
    
    dest.setDocumentId(destDocId);
    dest.setVersionId(destVerId);
    dest.setSequenceNumber(destSeqNo);
  }
  
  
  /**
   * Constructs a VersionLink object from a RelatedVersionEntity.
   */
  public VersionLink(RelatedVersionEntity entity)
  {
    // Sequence numbers are checked here only for being non-negative, through
    // Version.setSequenceNumber.
    VersionEntity sourceVer = entity.getContributorVersion();
      
    Verify.argument(sourceVer.getDocumentId() != null);
    Verify.argument(sourceVer.getId() != null);
    
    source.setDocumentId(entity.getContributorDocumentId());
    source.setVersionId(sourceVer.getId());
    source.setSequenceNumber(sourceVer.getSequence());
    
    VersionEntity destVer = entity.getDerivedVersion();
    
    Verify.argument(destVer.getDocumentId() != null);
    Verify.argument(destVer.getId() != null);
    
    dest.setDocumentId(entity.getDerivedDocumentId());
    dest.setVersionId(destVer.getId());
    dest.setSequenceNumber(destVer.getSequence());
  }

  
  /**
   * Copy contructor.
   */
  public VersionLink(VersionLink x)
  {
    // Both versions are copied, so changes to this link never reach x.
    source = new Version(x.source);
    dest = new Version(x.dest);
  }
  

  /**
   * Parses data to a version link object. Numbers are assumed and not
   * verified.
   */
  VersionLink(String serializedData) throws EncodingException
  {
    Matcher matcher = deserializePattern.matcher(serializedData);
    
    if (!matcher.matches())
      throw new IllegalArgumentException("'data' isn't formatted correctly");
    
    // Field order per side: document id, version id, an unused id, sequence number.
    int grp = 1;
    
    source.setDocumentId(Version.parseIdentifier(matcher.group(grp++)));
    source.setVersionId(Version.parseIdentifier(matcher.group(grp++)));
    // The third field is checked for valid encoding and then discarded. serialize always writes it
    // empty.
    Version.parseIdentifier(matcher.group(grp++));
    // A non-numeric field throws NumberFormatException.
    source.setSequenceNumber(Version.parseInt(matcher.group(grp++)));
    
    dest.setDocumentId(Version.parseIdentifier(matcher.group(grp++)));
    dest.setVersionId(Version.parseIdentifier(matcher.group(grp++)));
    Version.parseIdentifier(matcher.group(grp++));
    dest.setSequenceNumber(Version.parseInt(matcher.group(grp)));
    
    // ensure versions are valid 
    Verify.argument(
        source.isValidContributorVersion(),
        "invalid source version in versionlink"  + source);
    
    Verify.argument(
        dest.isValidContributorVersion(),
        "invalid dest version in versionlink" + dest);
  }

  
  /**
   * Returns serialized data using a '|' as separator. Fields are
   * contributorId, contributorVerId, an empty field, contributorSeqNo,
   * destId, destVerId, an empty field and destSeqNo.
   */
  public String serialize()
  {
    // Example: ids A, B, C, D with sequences 3 and 5 give "A|B||3|C|D||5". Null ids leave empty
    // fields, which the String constructor will reject.
    StringBuffer buf = new StringBuffer();

    // build buffer
    if (source.getDocumentId() != null)
      buf.append(source.getDocumentId().toBase64String());
    buf.append(SEPARATOR);
    if (source.getVersionId() != null)
      buf.append(source.getVersionId().toBase64String());
    buf.append(SEPARATOR);
    // The second separator produces the empty third field the pattern expects.
    buf.append(SEPARATOR);
    buf.append(Integer.toString(source.getSequenceNumber()));

    buf.append(SEPARATOR);
    if (dest.getDocumentId() != null)
      buf.append(dest.getDocumentId().toBase64String());
    buf.append(SEPARATOR);
    if (dest.getVersionId() != null)
      buf.append(dest.getVersionId().toBase64String());
    buf.append(SEPARATOR);
    buf.append(SEPARATOR);
    buf.append(Integer.toString(dest.getSequenceNumber()));
    
    return buf.toString();
  }

  
  /**
   * @return Returns the contributorDocId.
   */
  public Identifier getSrcDocumentId()
  {
    return source.getDocumentId();
  }

  /**
   * @param contributorDocId The contributorDocId to set.
   */
  public void setSrcDocumentId(Identifier contributorDocId)
  {
    source.setDocumentId(contributorDocId);
  }

  /**
   * @return Returns the contributorVerId.
   */
  public Identifier getSrcVersionId()
  {
    return source.getVersionId();
  }

  /**
   * @param contributorVersionId The contributorVerId to set.
   */
  public void setSrcVersionId(Identifier contributorVersionId)
  {
    source.setVersionId(contributorVersionId);
  }

  /**
   * @return Returns the contributorSeqNo.
   */
  public int getSrcSequenceNumber()
  {
    return source.getSequenceNumber();
  }

  /**
   * @param contributorSeqNo The contributorSeqNo to set.
   */
  public void setSrcSequenceNumber(int contributorSeqNo)
  {
    // Accepts 0, unlike the validating constructors. A link holding 0 still serializes but will
    // not parse back.
    source.setSequenceNumber(contributorSeqNo);
  }

  /**
   * @return Returns the destDocId.
   */
  public Identifier getDestDocumentId()
  {
    return dest.getDocumentId();
  }

  /**
   * @param destDocId The destDocId to set.
   */
  public void setDestDocumentId(Identifier destDocId)
  {
    dest.setDocumentId(destDocId);
  }

  /**
   * @return Returns the destVerId.
   */
  public Identifier getDestVersionId()
  {
    return dest.getVersionId();
  }

  /**
   * @param destVerId The destVerId to set.
   */
  public void setDestVersionId(Identifier destVerId)
  {
    dest.setVersionId(destVerId);
  }

  /**
   * @return Returns the destSeqNo.
   */
  public int getDestSequenceNumber()
  {
    return dest.getSequenceNumber();
  }

  /**
   * @param destSeqNo The destSeqNo to set.
   */
  public void setDestSequenceNumber(int destSeqNo)
  {
    dest.setSequenceNumber(destSeqNo);
  }

  /**
   * Checks if the source and destination versions are equal. Returns
   * false if the passed argument is null or not a VersionLink.
   */
  public boolean equals(Object rhs)
  {
    if (this == rhs)
      return true;
    
    if (!(rhs instanceof VersionLink))
      return false;
    
    VersionLink  rhsVerLink = (VersionLink)rhs;
    
    // Compares only document id, version id and sequence number of each side, following
    // Version.equals.
    return ObjectUtils.equals(dest, rhsVerLink.dest) 
      && ObjectUtils.equals(source, rhsVerLink.source);
  }

  
  /**
   * Hashcode computed on the attributes of this object.
   */
  public int hashCode()
  {
    // Order matters: a link with source and dest swapped generally hashes differently.
    int result = source.hashCode();
    result = HASH_FACTOR * result + dest.hashCode();
    return result;
  }
  
  
  public String toString()
  {
    return new StringBuffer()
      .append("Contrib Source ").append(source)
      .append("\n\tContrib Dest ").append(dest)
      .toString();
  }

}
