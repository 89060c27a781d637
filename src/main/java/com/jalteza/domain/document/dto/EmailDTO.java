package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;

/**
 * An email.
 * 
 * @see EmailDTOFactory
 */
public interface EmailDTO extends FileDTO {

    /**
     * Category values must fit the 20-character CATEGORY column; "SENT" is 4 characters and
     * "RECEIVED" is 8.
     */
    public static final String CATEGORY_SENT = "SENT";
    public static final String CATEGORY_RECEIVED = "RECEIVED";

    /**
     * Each descriptor is a single shared instance, and these same objects are the entries placed
     * in FIELD_DESCRIPTORS below.
     */
    public static final PrimaryKeyFieldDescriptor ID = new PrimaryKeyFieldDescriptor();
    public static final SequenceFieldDescriptor SEQUENCE_NUMBER =
            new SequenceFieldDescriptor();
    public static final ForeignKeyFieldDescriptor CREATED_IDENTITY_ID =
            new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID =
            new ForeignKeyFieldDescriptor(IdentityDTO.class);
    public static final LongFieldDescriptor CREATED_TIMESTAMP =
            new LongFieldDescriptor();
    public static final LongFieldDescriptor CHANGED_TIMESTAMP =
            new LongFieldDescriptor();
    public static final StringFieldDescriptor STATUS =
            new StringFieldDescriptor(20);
    public static final StringFieldDescriptor CATEGORY =
            new StringFieldDescriptor(20);
    /**
     * The email subject has no descriptor of its own. EmailDTOImpl keeps it in the label, so a
     * subject is limited to the 256 characters of LABEL.
     */
    public static final StringFieldDescriptor LABEL =
            new StringFieldDescriptor(256);
    public static final ForeignKeyFieldDescriptor ANCHOR_DOCUMENT_ID =
            new ForeignKeyFieldDescriptor(DocumentDTO.class);
    public static final ForeignKeyFieldDescriptor DOCUMENT_ID =
            new ForeignKeyFieldDescriptor(DocumentDTO.class);
    public static final ForeignKeyFieldDescriptor VERSION_ID =
            new ForeignKeyFieldDescriptor(VersionDTO.class);
    /**
     * The storage id is indexed but not unique, so several emails can refer to the same URI.
     */
    public static final StringFieldDescriptor URI =
            new StringFieldDescriptor(IndexDescriptor.NON_UNIQUE,
                    259);
    /**
     * This is the sent or received time in milliseconds since the epoch. EmailDTOImpl logs it as a
     * java.util.Date.
     */
    public static final LongFieldDescriptor TIMESTAMP =
            new LongFieldDescriptor();
    public static final StringFieldDescriptor FOLDER_NAME =
            new StringFieldDescriptor(256);
    public static final BooleanFieldDescriptor IS_TEMPORARY =
            new BooleanFieldDescriptor();
    public static final StringFieldDescriptor FOLDER_ID_PATH =
            new StringFieldDescriptor(256);
    /**
     * All recipients of one header share a single string of at most 256 characters. The same limit
     * applies to FROM, BCC and CC.
     */
    public static final StringFieldDescriptor TO_VALUE =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor FROM_VALUE =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor BCC_VALUE =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor CC_VALUE =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor FOLDER_NAME_PATH =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor PROFILE =
            new StringFieldDescriptor(256);
    public static final StringFieldDescriptor ATTACHMENT_FILE_NAME =
            new StringFieldDescriptor(256);
    /**
     * This is also milliseconds since the epoch, and it is logged as a Date. The id-only and
     * stream constructors leave it at 0 unless they set it.
     */
    public static final LongFieldDescriptor TRANSIT_TIMESTAMP =
            new LongFieldDescriptor();

    /**
     * marshal and the default FACTORY unmarshal both read this array, so its order is the order of
     * the stream. IS_TEMPORARY comes before FOLDER_NAME here, unlike the declarations above, and
     * only the array order counts. Adding, removing or reordering entries changes both what is
     * written and what is expected when reading.
     */
    public static final FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[] {
            ID, SEQUENCE_NUMBER, CREATED_IDENTITY_ID, CHANGED_IDENTITY_ID, CREATED_TIMESTAMP,
            CHANGED_TIMESTAMP, STATUS, CATEGORY, LABEL, ANCHOR_DOCUMENT_ID, DOCUMENT_ID,
            VERSION_ID, URI, TIMESTAMP, IS_TEMPORARY, FOLDER_NAME, FOLDER_ID_PATH,
            TO_VALUE, FROM_VALUE, BCC_VALUE, CC_VALUE, FOLDER_NAME_PATH, PROFILE,
            ATTACHMENT_FILE_NAME,TRANSIT_TIMESTAMP };

    /**
     * Get the folder name.
     * @return the folder name
     */
    public String getFolderName();

    /**
     * Set the folder name
     * @param folderName the folder name
     */
    public void setFolderName(String folderName);

    /**
     * Get the folder id path.
     * @return the folder id path
     */
    public String getFolderIdPath();

    /**
     * Set the folder id path
     * @param folderPath the folder id path
     */
    public void setFolderIdPath(String folderPath);

    /**
    * Gets to value.
    *
    * @return the to value
    */
   public String getToValue();

   /**
    * Sets to value.
    *
    * @param toValue                the to value
    */
   public void setToValue(final String toValue);

   /**
    * Gets from value.
    *
    * @return the from value
    */
   public String getFromValue();

   /**
    * Sets from value.
    *
    * @param fromValue                the from value
    */
   public void setFromValue(final String fromValue);

   /**
    * Gets bcc value.
    *
    * @return the bcc value
    */
   public String getBccValue();

   /**
    * Sets bcc value.
    *
    * @param bccValue                the bcc value
    */
   public void setBccValue(final String bccValue );

   /**
    * Gets cc value.
    *
    * @return the cc value
    */
   public String getCcValue();

   /**
    * Sets cc value.
    *
    * @param ccValue                the cc value
    */
   public void setCcValue( final String ccValue );

   /**
    * Gets Subject value.
    *
    * @return the Subject value
    */
   public String getSubjectValue();

   /**
    * Sets subjectValue value.
    *
    * @param subjectValue                the subjectValue value
    */
   public void setSubjectValue(final String subjectValue);

   /**
    * Gets the folder ByName Path
    *
    * @return the  folder ByName Path
    */
   public String getFolderNamePath();

   /**
    * Sets the folder ByName Path
    *
    * @param folderNamePath the  folder ByName Path
    */

   public void setFolderNamePath(final String folderNamePath);

   /**
    * Gets Profile value.
    *
    * @return the profile value
    */
   public String getProfile();

   /**
    * Sets profile.
    *
    * @param profile				the profile value
    */
   public void setProfile(final String profile);

   /**
    * Gets Attachment File Name value.
    *
    * @return the Attachment File Name value
    */
   public String getAttachmentFileName();

   /**
    * Sets Attachment File Name.
    *
    * @param attachmentFileName				the Attachment File Name value
    */
   public void setAttachmentFileName(final String attachmentFileName);

   /**
	 * Gets the transitTimestamp
	 *
	 * @return the transitTimestamp
	 */
	public long getTransitTimestamp();

	/**
	 * Sets the transitTimestamp
	 *
	 * @param time the transitTimestamp
	 */
	public void setTransitTimestamp(final long time);
}
