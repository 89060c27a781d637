package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityFactory;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.dto.EmailDTOFactory;
import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;

import org.apache.log4j.Logger;

/**
 * Instantiates and registers instances of email entity. In addition, when the
 * context calls the create method this factory will only instantiate the
 * email, but it will be transient until it sets the persistence layer specific
 * values and calls persist through the email Entity Repository.
 */
public class EmailEntityFactoryImpl extends FileEntityFactoryImpl
    implements EmailEntityFactory
{
    private EmailDTOFactory dtoFactory = null;
    private VersionEntityRepository versionRepository = null;
    /**
     * Qualified names let this static initializer read a static field declared further down; a
     * simple name there would be an illegal forward reference. The field starts as null, so the
     * first class load fills the cache.
     */
    private static final Logger logger =
        Logger.getLogger(EmailEntityFactoryImpl.emailEntityFactoryImplClass == null
            ? (EmailEntityFactoryImpl.emailEntityFactoryImplClass = classForName(
                "com.jalteza.domain.document.entity.EmailEntityFactoryImpl"))
            : EmailEntityFactoryImpl.emailEntityFactoryImplClass);

    // <editor-fold defaultstate="collapsed" desc="generated constructor">
    /**
     * Constructs a new instance of <code>EmailEntityFactoryImpl</code>.
     * @param context this objects entity context.
     */
    public EmailEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Create methods">

    public Entity create() {
        // Builds an empty DTO and wraps it as a transient entity (isPersistent false); nothing is
        // stored until the repository persists it.
        DataTransferObject dto = getEmailDTOFactory().create();
        return new EmailEntityImpl(getContext(), dto, false);
    }

    /**
     * Wraps the given data transfer object in a new email entity.
     */
    public Entity create(DataTransferObject dto, boolean isPersistent) {
        // The DTO is wrapped as given. Pass true only when it already carries
        // persistence-initialized values.
        return new EmailEntityImpl(getContext(), dto, isPersistent);
    }

    /**
     * Get the clazz that identifies the emailDTOFactory interface class 
     * object.
     */
    public Class getDTOFactoryClass() {
        return emailDTOFactoryClass == null
            ? (emailDTOFactoryClass = classForName(
                "com.jalteza.domain.document.dto.EmailDTOFactory"))
            : emailDTOFactoryClass;
    }

    /**
     * Get the clazz that identifies the emailEntity interface class object.
     */
    public Class getEntityClass() {
        return emailEntityClass == null
            ? (emailEntityClass = classForName(
                "com.jalteza.domain.document.EmailEntity"))
            : emailEntityClass;
    }

    /**
     * Get the clazz that identifies the emailEntityRepository interface class 
     * object.
     */
    public Class getRepositoryClass() {
        return emailEntityRepositoryClass == null
            ? (emailEntityRepositoryClass = classForName(
                "com.jalteza.domain.document.EmailEntityRepository"))
            : emailEntityRepositoryClass;
    }

    /**
     * Get the clazz this registration key object is associated with. Always
     * provide the email entity factory interface class.
     */
    public Class getRegistrationKey() {
        // Registration is keyed by the interface class, not this implementation, so lookups by
        // EmailEntityFactory find this factory.
        return emailEntityFactoryClass == null
            ? (emailEntityFactoryClass = classForName(
                "com.jalteza.domain.document.EmailEntityFactory"))
            : emailEntityFactoryClass;
    }
    private static Class emailEntityFactoryImplClass;
    private static Class emailDTOFactoryClass;
    private static Class emailEntityClass;
    private static Class emailEntityRepositoryClass;
    private static Class emailEntityFactoryClass;

    /**
     * Fetched once and cached on first use. The registered DTO factory must implement
     * EmailDTOFactory, or the cast throws ClassCastException.
     */
    private EmailDTOFactory getEmailDTOFactory() {
        if (dtoFactory == null) {
            dtoFactory = (EmailDTOFactory)getDTOFactory();
        }
        return dtoFactory;
    }

    // </editor-fold>
    /**
     * Creates a new Email entity that we have just sent.
     */
    public EmailEntity createSent(
        Identifier versionId, Identifier documentId, String uri,
        String folderName, String folderPath, String toValue,
        String fromValue, long lastModified, String subjectValue, 
        String ccValue, String bccValue, String folderNamePath, String profile,
        String attachmentName, long transitTimestamp)
    {
        DataTransferObject dto = getEmailDTOFactory().create(
            versionId, documentId, uri, 
            folderName, folderPath, toValue,
            fromValue, lastModified, subjectValue,
            ccValue, bccValue,
            folderNamePath, profile, attachmentName, transitTimestamp);

        // The entity starts transient. The category is set after construction and passes the
        // SENT/RECEIVED check in EmailEntityImpl.setCategory.
        EmailEntity email = new EmailEntityImpl(getContext(), dto, false);
        email.setCategorySent();

        return email;
    }

    /**
     * Creates a new Email entity that we have received from the outlook server.
     */
    public EmailEntity createReceived(
        Identifier versionId, Identifier documentId, String uri,
        String folderName, String folderPath, String toValue,
        String fromValue, long lastModified, String subjectValue,
        String ccValue, String bccValue,
        String folderNamePath, String profile, 
        String attachmentName, long transitTimestamp)
    {
        DataTransferObject dto = getEmailDTOFactory().create(
            versionId, documentId, uri, 
            folderName, folderPath, toValue,
            fromValue, lastModified, subjectValue,
            ccValue, bccValue,
            folderNamePath, profile, attachmentName, transitTimestamp);

        // Same steps as createSent; only the category differs.
        EmailEntity email = new EmailEntityImpl(getContext(), dto, false);
        email.setCategoryReceived();

        return email;
    }

    /**
     * Resolves a class by name for the lazily filled static caches. A missing class becomes a
     * NoClassDefFoundError with the ClassNotFoundException as its cause, so callers need no
     * checked handling. Concurrent first calls may each look the class up, which only repeats the
     * work.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw wrapException(exception, new NoClassDefFoundError());
        }
    }

    private static Error wrapException(Throwable cause, Error result) {
        result.initCause(cause);
        return result;
    }
}
