package com.jalteza.domain.document.documentfile;

import com.jalteza.infrastructure.identifier.Base64;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.util.Map;
import java.util.Properties;

/**
 * A class to represent a version.
 */
class Version
{
  
  /**
   * Multiplier for combining the field hashes in hashCode.
   */
  private static final int HASH_FACTOR = 29;
  
  private Identifier versionId = null;
  private Identifier documentId = null;
  private int sequenceNumber = 0;
  private Identifier extendedVersionId = null;
  
  
  Version()
  {
    this.versionId = null;
    this.documentId = null;
    this.extendedVersionId = null;
  }
  
  /**
   * Goes through the three-argument constructor, so the identifiers are copied with copyIdentifier
   * rather than shared with source.
   */
  Version(Version source)
  {
    this(source.versionId, source.documentId, source.sequenceNumber);
    this.extendedVersionId = copyIdentifier(source.extendedVersionId);
  }
  
  Version(Identifier versionId, Identifier documentId, int sequenceNumber)
  {
    // Zero is accepted here, though isValidContributorVersion requires a sequence number above 0.
    Verify.argument(sequenceNumber >= 0, "'sequenceNumber' can't be negative");
    this.versionId = copyIdentifier(versionId);
    this.documentId = copyIdentifier(documentId);
    this.sequenceNumber = sequenceNumber;
  }

  
  public String toString()
  {
    return new StringBuffer()
      .append("doc.ver.seq    ")
      .append(documentId)
      .append(" . ")
      .append(versionId)
      .append(" . ")
      .append(sequenceNumber)
      .toString();
  }
  

  /**
   *  Construct from properties. Properties should be keyed with entries from
   * StampKeys.
   */
  Version(Map stampProperties) throws EncodingException
  {
    this(stampProperties, (String)null);
  }
  
  
  /**
   *  Construct from properties. Properties should be keyed with keys defined in
   * StampKeys. This constructor accepts an override for extendedVersionId
   */
  protected Version(Map stampProperties, String base64ExtendedVersionId)
    throws EncodingException
  {
    Verify.argument(stampProperties != null);
    
    // Only a null override falls back to the map's "NextPage ExtendedVersionId" entry. An empty
    // override is used as given and leaves every field unset.
    if (base64ExtendedVersionId == null)
    {
      base64ExtendedVersionId =
        (String)stampProperties.get("NextPage ExtendedVersionId");
    }
    
    // With no extended id, no keys can be derived, so the version stays empty and isEmpty()
    // returns true.
    if (base64ExtendedVersionId != null && base64ExtendedVersionId.length() > 0)
    {
      // The keys for the other entries are derived from the extended id, so the same id must be
      // used here and in getAsProperties.
      StampKeys keys = new StampKeys(base64ExtendedVersionId);
      
      extendedVersionId = parseIdentifier(base64ExtendedVersionId);
      documentId = parseIdentifier((String)stampProperties.get(keys.documentIdKey()));
      versionId = parseIdentifier((String)stampProperties.get(keys.versionIdKey()));
      // A missing or empty entry reads as 0. A non-numeric entry throws NumberFormatException, not
      // EncodingException.
      sequenceNumber = parseInt((String)stampProperties.get(keys.sequencenumberKey()));
    }
  }


  /**
   *  Returns the version as properties. Empty properties will be returned if
   * the properties of the version are not defined
   * @returns Properties representation of this version
   */
  Properties getAsProperties()
  {
    Properties properties = new Properties();
    
    // Without an extended id no keys exist, so nothing is written even when the other fields are
    // set.
    if (extendedVersionId != null)
    {
      // generate keys
      StampKeys keys = new StampKeys(extendedVersionId.toBase64String());
      
      setIdProperty(properties, "NextPage ExtendedVersionId", extendedVersionId);
      // Null ids and a sequence number of 0 are left out. They read back as null and 0, so the
      // fields still survive a round trip.
      setIdProperty(properties, keys.documentIdKey(), getDocumentId());
      setIdProperty(properties, keys.versionIdKey(), getVersionId());
      setNumberProperty(properties, keys.sequencenumberKey(), getSequenceNumber());
    }
    
    return properties;  
  }


  /**
   * @return Returns the versionId.
   */
  public Identifier getVersionId()
  {
    return versionId;
  }
  
  /**
   * @param versionId The versionId to set.
   */
  public void setVersionId(Identifier versionId)
  {
    this.versionId = versionId;
  }
  
  
  /**
   * @return Returns the documentId.
   */
  public Identifier getDocumentId()
  {
    return documentId;
  }


  /**
   * @param documentId The documentId to set.
   */
  public void setDocumentId(Identifier documentId)
  {
    this.documentId = documentId;
  }


  /**
   * @return Returns the sequenceNumber.
   */
  public int getSequenceNumber()
  {
    return sequenceNumber;
  }


  /**
   * @param sequenceNumber The sequenceNumber to set.
   */
  public void setSequenceNumber(int sequenceNumber)
  {
    Verify.argument(sequenceNumber >= 0, "'sequenceNumber' can't be negative");
    this.sequenceNumber = sequenceNumber;
  }

  
  /**
   * @return Returns the extendedVersionId.
   */
  protected Identifier getExtendedVersionId()
  {
    return extendedVersionId;
  }


  /**
   * @param extededVersionId The extendedVersionId to set.
   */
  protected void setExtendededVersionId(Identifier extededVersionId)
  {
    this.extendedVersionId = extededVersionId;
  }

  
  /**
   * Copies an identifier. Returns null if source is null.
   */
  protected final Identifier copyIdentifier(Identifier source)
  {
    if (source == null)
      return null;

    return new IdentifierImpl(source);
  }

  
  /**
   * Parse an identifier and validate it. Returns null if the passed value is null
   * or 0 length.
   * @throws EncodingException if the value is not valid Base64
   */
  protected static Identifier parseIdentifier(String idString)
    throws EncodingException
  {
    if (idString == null || idString.length() == 0)
      return null;
          
    // Malformed text is rejected before IdentifierImpl is built, so callers get an
    // EncodingException instead.
    if (!Base64.isValidEncoding(idString))
    {  
      throw new EncodingException(
          "Identifier is not correctly encoded: " + idString);
    }
    
    return new IdentifierImpl(idString);
  }
  
  
  /**
   * Parse the version number from properties.  Format is integer. Null or
   * 0 length string is treated as value 0.
   */
  protected static int parseInt(String sequenceString)
  {
    if (sequenceString == null || sequenceString.length() == 0)
      return 0;
    
    return Integer.parseInt(sequenceString);
  }
  

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof Version))
      return false;
    Version rhs = (Version)obj;
    
    // extendedVersionId plays no part in equals or hashCode, so versions differing only in it are
    // equal.
    return ObjectUtils.equals(documentId, rhs.documentId)
      && ObjectUtils.equals(versionId, rhs.versionId)
      && sequenceNumber == rhs.sequenceNumber;
  }
  

  public int hashCode()
  {
    // Example: both ids null and sequenceNumber 3 gives 29 * (29 * 0 + 0) + 3 = 3.
    int result = (versionId != null ? versionId.hashCode() : 0);
    result = HASH_FACTOR * result + (documentId != null ? documentId.hashCode() : 0);
    result = HASH_FACTOR * result + sequenceNumber;
    return result;
  }

  
  /**
   * Helper method to set an Identifier as a property. No change is done if the
   * value is null.
   */
  protected void setIdProperty(Properties properties, String key, Identifier value)
  {
    if (value != null)
      properties.setProperty(key, value.toBase64String());
  }
  

  /**
   * Helper method to set a number property. The property is not set if the
   * value is 0 or less.
   */
  protected void setNumberProperty(Properties properties, String key, int value)
  {
    // Leaving out 0 is lossless, because parseInt reads a missing value back as 0.
    if (value > 0)
    {
      String valueString = Integer.toString(value);
      properties.setProperty(key, valueString);
    }
  }
  

  /**
   * Returns true if no version information is set. Note: this is not the
   * same as a valid version.
   */
  public boolean isEmpty()
  {
    // extendedVersionId is not considered.
    return this.versionId == null
      && this.documentId == null
      && this.sequenceNumber == 0;
  }
  
  
  /**
   * Returns true if the version id, documentId are set and sequenceNumber is
   * greater than 0. false otherwise.
   */
  public boolean isValidContributorVersion()
  {
    // Stricter than !isEmpty(): both ids must be set and the sequence number must be at least 1.
    return this.versionId != null
      && this.documentId != null
      && this.sequenceNumber > 0;
  }

}
