package com.jalteza.domain.document.entity;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.dto.EmailDTO;
import com.jalteza.domain.document.event.EmailEntityChangedEvent;
import com.jalteza.domain.document.event.EmailEntityCreatedEvent;
import com.jalteza.domain.document.event.EmailEntityDeletedEvent;
import com.jalteza.domain.document.event.EmailRepositoryModifiedEvent;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.work.Workable;
import com.jalteza.util.ArrayUtils;
import com.jalteza.util.CompositeException;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Email Entity repository.
 */
public class EmailEntityRepositoryImpl extends FileEntityRepositoryImpl
    implements EmailEntityRepository
{
    private final EntityContext context;
    private static final Logger logger =
        Logger.getLogger(EmailEntityRepositoryImpl.emailEntityRepositoryImplClass == null
            ? (EmailEntityRepositoryImpl.emailEntityRepositoryImplClass = classForName(
                "com.jalteza.domain.document.entity.EmailEntityRepositoryImpl"))
            : EmailEntityRepositoryImpl.emailEntityRepositoryImplClass);

    // <editor-fold defaultstate="collapsed" desc="generated constructor">
    /**
     * Constructs a new instance of <code>EmailEntityRepositoryImpl</code>.
     * @param context this objects entity context.
     */
    public EmailEntityRepositoryImpl(EntityContext context) {
        super(context);
        // Kept here because every query below is built against this context.
        this.context = context;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="findById">
    /**
     * Get the clazz that identifies the the email DTO repository used by
     * this entity repository.
     */
    public Class getDTORepositoryClass() {
        return emailDTORepositoryClass == null
            ? (emailDTORepositoryClass = classForName(
                "com.jalteza.domain.document.dto.EmailDTORepository"))
            : emailDTORepositoryClass;
    }

    /**
     * Get the default email entity factory class.
     */
    public Class getFactoryClass() {
        return emailEntityFactoryClass == null
            ? (emailEntityFactoryClass = classForName(
                "com.jalteza.domain.document.EmailEntityFactory"))
            : emailEntityFactoryClass;
    }
    private static Class emailEntityRepositoryImplClass;
    private static Class emailDTORepositoryClass;
    private static Class emailEntityFactoryClass;

    /**
     * Finds an email by id.
     */
    public EmailEntity find(Identifier id){
        Verify.argument(id != null, "Attempt to find a email with a"
                + " null id.");
        return (EmailEntity)findById(id);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="findByUri">
    // Find by uri
    /**
     * Find all emails identified by the specified absolute uri.
     */
    public List findByUri(String uri){
        // Matches the stored uri string exactly. The result may hold zero or more entities.
        Query query = new EntityQuery(context, EmailDTO.URI, "=", uri);
        return query.executeImmediate();
    }

    /**
     * Find first email with the specified uri.
     */
    private EmailEntity findFirstByUri(String uri)
    {
        Query query = new EntityQuery(context, EmailDTO.URI, "=", uri);
        List emails = query.executeImmediate();
        // More than one match fails the state check. With no match, the first element of the empty
        // list is returned.
        Verify.state(emails.size() <= 1, "Multiple emails listed at same "
            + "location: " + uri);
        return (EmailEntity)ArrayUtils.getFirst(emails);
    }

    /**
     * Finds all email entities at the specified email. Usually this will only
     * be one or no entities. If an incorrect uri scheme is provided an
     * illegal argument exception is thrown.
     */
    public List findByUri(URI uri)
    {
        // Only "email" scheme URIs pass. The returned list holds at most one entity.
        Verify.argument("email".equals(uri.getScheme()), "EmailEntityRepository"
            + " can only find email entities with email URI schemes");
        List emails = new ArrayList();
        EmailEntity emailEntity = findFirstByUri(uri.toString());
        if(emailEntity != null){
            emails.add(emailEntity);
        }
        return emails;
    }

    /**
     * Finds the email at the specified location.
     */
    public EmailEntity findByUri(File email)
    {
        try {
            // The lookup key is the canonical uri of the file, so stored uris must use the same
            // canonical form.
            return findFirstByUri(IoUtils.getCanonicalUri(email));
        } catch (IOException exception) {
            // An IOException during canonicalization is logged and the method returns null, the
            // same as when nothing is found. Callers must handle null.
            logger.error("Error finding email by uri "
                + email.getAbsolutePath(), exception);
        }
        return null;
    }

    /**
     * Finds the email at the specified location.
     */
    public EmailEntity find(File email) {
        return findByUri(email);
    }

    /**
     * Find all the Emails in the version with the specified category.
     */
    public List findByCategory(VersionEntity version, String category)
    {
        Verify.argument(version != null, "Attempt to find emails with a"
            + " null version.");
        Verify.argument(category != null, "Attempt to find emails with a"
            + " null category.");
        // The two filters below are pushed first, then andFilterTerms combines them. Only emails
        // matching both the version id and the category are returned, for example "SENT" or
        // "RECEIVED".
        Query query = new EntityQuery(context, emailDTOClass == null
            ? (emailDTOClass = classForName(
                "com.jalteza.domain.document.dto.EmailDTO"))
            : emailDTOClass);
        query.pushFilterTerm(EmailDTO.VERSION_ID, "=", version.getId());
        query.pushFilterTerm(EmailDTO.CATEGORY, "=", category);
        query.andFilterTerms();
        return query.executeImmediate();
    }

    /**
     * Find all the emails in the version.
     */
    public List find(VersionEntity version)
    {
        Verify.argument(version != null, "Attempt to find emails with a"
            + " null version.");
        Query query = new EntityQuery(
            context, EmailDTO.VERSION_ID, "=", version.getId());
        return query.executeImmediate();
    }

    /**
     * Find all the emails owned by the document.
     */
    public List find(DocumentEntity document)
    {
        Verify.argument(document != null, "Attempt to find emails with a"
            + " null document.");
        Query query = new EntityQuery(
            context, EmailDTO.DOCUMENT_ID, "=", document.getId());
        return query.executeImmediate();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Generated methods">
    /**
     * Get the clazz this registration key object is associated with. Always
     * provide the email entity repository interface class.
     */
    public Class getRegistrationKey() {
        // Registration is keyed by the EmailEntityRepository interface, so lookups by that
        // interface find this repository.
        return emailEntityRepositoryClass == null
            ? (emailEntityRepositoryClass = classForName(
                "com.jalteza.domain.document.EmailEntityRepository"))
            : emailEntityRepositoryClass;
    }
    private static Class emailDTOClass;
    private static Class emailEntityRepositoryClass;

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="fireEntityCreated, Changed, Deleted, RepositoryModifiedEvent">
    /**
     * Fires a email entity created event.
     */
    protected void fireEntityCreatedEvent(Workable workingObject)
    {
        // The working object must be an EmailEntity, or the cast throws ClassCastException. The
        // created, changed and deleted events are dispatched asynchronously.
        EmailEntity email = (EmailEntity)workingObject;
        new EmailEntityCreatedEvent(context, email).dispatchAsynchronously();
    }

    /**
     * Fires a email entity changed event.
     */
    protected void fireEntityChangedEvent(Workable workingObject)
    {
        EmailEntity email = (EmailEntity)workingObject;
        new EmailEntityChangedEvent(context, email).dispatchAsynchronously();
    }

    /**
     * Fires a email entity deleted event.
     */
    protected void fireEntityDeletedEvent(Workable workingObject)
    {
        EmailEntity email = (EmailEntity)workingObject;
        new EmailEntityDeletedEvent(context, email).dispatchAsynchronously();
    }

    protected void fireRepositoryModifiedEvent(Workable workingObject)
        throws CompositeException
    {
        // Unlike the other events, this one is dispatched immediately, so listener failures reach
        // the caller as a CompositeException.
        EmailEntity email = (EmailEntity)workingObject;
        new EmailRepositoryModifiedEvent(context, email)
                .dispatchImmediately();
    }

    // </editor-fold>
    static Class classForName(String className) {
        // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its
        // cause.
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
