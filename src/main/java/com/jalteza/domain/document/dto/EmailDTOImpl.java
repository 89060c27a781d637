package com.jalteza.domain.document.dto;

import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableDTOFactory;
import com.jalteza.infrastructure.marshal.RemotableDTOFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The default implementation of an email.
 * 
 * @see EmailDTO
 * @see EmailDTOFactory
 */
public class EmailDTOImpl extends FileDTOImpl implements EmailDTO
{
   /**
    * emailDTOImplClass has no initializer, so it is still null when this runs, and this line fills
    * it. Giving that field an initializer would reset it after this line, because it is declared
    * later.
    */
   private static final Logger  logger  = Logger.getLogger(EmailDTOImpl.emailDTOImplClass == null ? (EmailDTOImpl.emailDTOImplClass = loadClass("com.jalteza.domain.document.dto.EmailDTOImpl")) : EmailDTOImpl.emailDTOImplClass);

   /**
    * A factory for creating {@link EmailDTO email} objects.
    * 
    * @see EmailDTO
    * @see EmailDTOFactory
    */
   public static final RemotableDTOFactory FACTORY = new RemotableDTOFactoryImpl(-144)
                                                   {
                                                      // This path uses the full EmailDTO.FIELD_DESCRIPTORS
                                                      // list, which matches what marshal() writes.
                                                      public Remotable unmarshal(final Unmarshaler unmarshaler) throws IOException
                                                      {
                                                         return new EmailDTOImpl(unmarshaler, EmailDTO.FIELD_DESCRIPTORS);
                                                      }

                                                      // This path reads only the fields the caller lists.
                                                      // Email fields left out keep their defaults: null,
                                                      // or 0 for transitTimestamp.
                                                      public DataTransferObject unmarshal(final Unmarshaler unmarshaler, final FieldDescriptor[] fields) throws IOException
                                                      {
                                                         return new EmailDTOImpl(unmarshaler, fields);
                                                      }
                                                   };

   /**
    * The subject is not stored here. It lives in the inherited label.
    */
   private String             toValue;

   private String             fromValue;

   private String             ccValue;

   private String             bccValue;

   private String             folderName;

   private String             folderIDPath;

   private String             folderNamePath;

   private String             profile;

   private String             attachmentFileName;

   private long               transitTimestamp;

   static Class emailDTOImplClass;

   /**
    * This constructor sets only the id. folderName and folderIDPath stay null, because it skips
    * the non-null checks of the full constructor.
    */
   public EmailDTOImpl(final Identifier id)
   {
      super(id);
   }

   /**
    * Creates an email from a stream.
    * 
    * @param unmarshaler the marshaling stream
    * @param fields the fields to unmarshal
    * @throws IOException if the email cannot be created
    */
   protected EmailDTOImpl(final Unmarshaler unmarshaler, final FieldDescriptor[] fields) throws IOException
   {
      // The superclass reads all the listed fields. This constructor does not run the folder
      // non-null checks.
      super(unmarshaler, fields);
   }

   /**
    * Creates an email.
    *
    * @param id the identifier of the email
    * @param versionId the version of the email to add
    * @param documentId the document of the email to add
    * @param uri the storage id of the version
    * @param folderName the folder name
    * @param folderPath the folder id path
    * @param toValue     the sent to address.
    * @param fromValue     the received from address.
    * @param timestamp     the Sent/Received Date and Time of the email
    * @param subjectValue     the email subject.
    * @param bccValue the bcc address
    * @param ccValue the cc address
    * @param folderNamePath the folder name path
    * @param profile the profile
    * @param attachmentFileName the attachment file name
    * @param transitTimestamp the transit timestamp
    */
   public EmailDTOImpl(final Identifier id,
           final Identifier versionId,
           final Identifier documentId,
           final String uri,
           final String folderName,
           final String folderPath,
           final String toValue,
           final String fromValue,
           final long timestamp,
           final String subjectValue,
           final String bccValue,
           final String ccValue,
           final String folderNamePath,
           final String profile,
           final String attachmentFileName, final long transitTimestamp)
   {
	  super(id, versionId, documentId, uri, timestamp);
      // folderName and folderPath are required. Every other string may be null.
      Verify.argument(folderName != null);
      Verify.argument(folderPath != null);
      this.toValue = toValue;
      this.fromValue = fromValue;
      this.ccValue = ccValue;
      this.bccValue = bccValue;
      this.folderName = folderName;
      this.folderIDPath = folderPath;
      this.folderNamePath = folderNamePath;
      this.profile = profile;
      this.attachmentFileName = attachmentFileName;
      this.transitTimestamp = transitTimestamp;
      // The subject is stored through setLabel, so it and the label are the same value.
      setSubjectValue(subjectValue);   
      setTimestamp(timestamp);
      
      // The guard avoids building Date objects and message strings when debug logging is off. A
      // timestamp of 0 would log as the epoch.
      if(logger.isDebugEnabled())
      {
    	  logger.debug("Email attachment TimeStamp "+ new Date(this.getTimestamp()));
    	  logger.debug("Transit TimeStamp "+ new Date(transitTimestamp));
      }

   }

   /**
    * Marshal.
    * 
    * @param marshaler the marshaling stream
    * @throws IOException if the email cannot be marshaled
    */
   public void marshal(final Marshaler marshaler) throws IOException
   {
      // This always writes the full descriptor list, which is the counterpart of
      // FACTORY.unmarshal(Unmarshaler).
      marshal(marshaler, EmailDTO.FIELD_DESCRIPTORS);
   }

   /**
    * @see com.jalteza.infrastructure.dto.DataTransferObject#getMarshalingType()
    */
   public int getMarshalingType()
   {
      // This is the type of FACTORY, so the type written with the object selects the factory that
      // reads it back.
      return FACTORY.getMarshalingType();
   }

   /**
    * Get the folder name.
    * @return the folder name
    */
   public String getFolderName()
   {
       return folderName;
   }

   /**
    * Set the folder name.
    * 
    * @param folderName the folder name
    */
   public void setFolderName(final String folderName)
   {
       // Unlike the constructor, this setter accepts null.
       this.folderName = folderName;
   }

   /**
    * Get the folder id path.
    * @return the folder id path
    */
   public String getFolderIdPath()
   {
       return folderIDPath;
   }

   /**
    * Set the folder id path.
    * 
    * @param folderPath the folder id path
    */
   public void setFolderIdPath(final String folderPath)
   {
       // Unlike the constructor, this setter accepts null.
       this.folderIDPath = folderPath;
   }

   public String getToValue()
   {
      return toValue;
   }

   public void setToValue(final String toValue)
   {
      this.toValue = toValue;
   }

   public String getFromValue()
   {
      return fromValue;
   }

   public void setFromValue(final String fromValue)
   {
      this.fromValue = fromValue;
   }

   public String getBccValue()
   {
      return bccValue;
   }

   public void setBccValue(final String bccValue)
   {
      this.bccValue = bccValue;
   }

   public String getCcValue()
   {
      return ccValue;
   }

   public void setCcValue(final String ccValue)
   {
      this.ccValue = ccValue;
   }

   public String getSubjectValue()
   {
      // This reads the label, so a label set directly is returned here as the subject.
      return getLabel();
   }

   public void setSubjectValue(String subjectValue)
   {
      // This overwrites the label.
      setLabel(subjectValue);
   }

   public String getFolderNamePath()
   {
      return folderNamePath;
   }

   public void setFolderNamePath(String folderNamePath)
   {
      this.folderNamePath = folderNamePath;
   }

   public String getProfile()
   {
      return profile;
   }

   public void setProfile(String profile)
   {
      this.profile = profile;
   }

   public String getAttachmentFileName()
   {
      return attachmentFileName;
   }

   public void setAttachmentFileName(String attachmentFileName)
   {
      this.attachmentFileName = attachmentFileName;
   }

   /**
    * Gets the transitTimestamp
    *
    * @return the transitTimestamp
    */
	public long getTransitTimestamp() 
	{
		return this.transitTimestamp;
	}

	/**
	 * Sets the transitTimestamp
	 *
	 * @param time the transitTimestamp
	 */
	public void setTransitTimestamp(final long time) 
	{
		transitTimestamp = time;
	}

	/**
	 * This is the same conversion as in EmailDTOFactoryImpl, in which a missing class raises
	 * NoClassDefFoundError with the ClassNotFoundException as its cause.
	 */
	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException exception)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}

}
