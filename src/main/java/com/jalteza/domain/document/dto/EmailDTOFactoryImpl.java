/*
 * Supplies email DTOs. create builds an EmailDTOImpl with a fresh id from createId. The three
 * class getters load their interface or class by name on the first call, store it in a static
 * field, and return the stored value on later calls.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * A factory for {@link EmailDTO emails}.
 * 
 * @see EmailDTO
 */
public class EmailDTOFactoryImpl extends FileDTOFactoryImpl implements EmailDTOFactory
{
   /**
    * Null until getRegistrationKey first runs; dtoClass and repositoryClass are filled the same
    * way by their own getters.
    */
   static Class factoryInterfaceClass;

   static Class dtoClass;

   static Class repositoryClass;

   public EmailDTOFactoryImpl(final DTOContext context)
   {
      super(context);
   }

   /**
    * @see com.jalteza.domain.dto.DTOFactoryImpl#getRegistrationKey()
    */
   public Class getRegistrationKey()
   {
      // Returns the EmailDTOFactory interface, which is the same class the email repository
      // reports from getFactoryClass.
      return (factoryInterfaceClass == null) ? (factoryInterfaceClass = loadClass("com.jalteza.domain.document.dto.EmailDTOFactory")) : factoryInterfaceClass;
   }

   /**
    * @see com.jalteza.domain.dto.DTOFactoryImpl#getDTOClass()
    */
   public Class getDTOClass()
   {
      return (dtoClass == null) ? (dtoClass = loadClass("com.jalteza.domain.document.dto.EmailDTO")) : dtoClass;
   }

   /**
    * @see com.jalteza.domain.dto.DTOFactoryImpl#getRepositoryClass()
    */
   public Class getRepositoryClass()
   {
      return (repositoryClass == null) ? (repositoryClass = loadClass("com.jalteza.domain.document.dto.EmailDTORepository")) : repositoryClass;
   }

   /**
	      * @see EmailDTOFactory#create
	      */
	   public EmailDTO create(final Identifier versionId,
	           final Identifier documentId, 
	           final String uri,
	           final String folderName,
	           final String folderPath,
	           final String toValue,
	           final String fromValue,
	           final long timestamp,
	           final String subjectValue,
	           final String ccValue,
	           final String bccValue,
	           final String folderNamePath,
	           final String profile,
	           final String attachmentFileName, 
	           final long transitTimeStamp)
	   {
	       // The constructor takes bcc before cc, the reverse of this method's order, so the two
	       // are swapped here. The constructor also rejects a null folderName or folderPath.
	       return new EmailDTOImpl(createId(), versionId, documentId, uri, folderName, folderPath, toValue, fromValue, timestamp, subjectValue, bccValue, ccValue, folderNamePath,profile, attachmentFileName, transitTimeStamp);
	   }

	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (final ClassNotFoundException exception)
		{
			// Rethrows the checked lookup failure as an unchecked error, keeping the original
			// exception as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}
}
