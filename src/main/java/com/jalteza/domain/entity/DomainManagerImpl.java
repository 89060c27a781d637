/*
 * Base for domain managers that hands out the factories, repositories and services an entity
 * domain needs, all looked up through the DomainContext given at construction. The manager's own
 * factory and repository come from the EntityContext, keyed by the subclass's getEntityClass().
 * The shared identity, document, version, email, OS file, archive, file store and key services
 * come from getService, keyed by interface classes loaded by name. Each such getter resolves
 * lazily on first call and caches the result in an instance field, while the class keys are cached
 * in static fields shared by all managers.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.document.DocumentEntityFactory;
import com.jalteza.domain.document.DocumentEntityRepository;
import com.jalteza.domain.document.EmailEntityFactory;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.OsFileEntityFactory;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.RelatedVersionEntityFactory;
import com.jalteza.domain.document.RelatedVersionEntityRepository;
import com.jalteza.domain.document.VersionEntityFactory;
import com.jalteza.domain.document.VersionEntityRepository;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.filearchive.FileArchiveService;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.util.Verify;

public abstract class DomainManagerImpl extends ManagedLifeCycleImpl implements DomainManager 
{
    /**
     * Protected so subclasses can reach the DomainContext directly; the constructor verifies it is
     * non-null before storing it.
     */
    protected DomainContext context;
    /**
     * Resolved from the context on the first getEntityContext() call and reused afterwards.
     */
    private EntityContext entityContext;
    /**
     * Both keyed by getEntityClass() and cached on first use, so a later change in what
     * getEntityClass() returns is not reflected here.
     */
    private EntityFactory entityFactory;
    private EntityRepository entityRepository;
    /**
     * Each service reference below starts null and is filled by its getter on first use; a null
     * result from getService leaves the field null, so the lookup is retried on the next call.
     */
    private FileArchiveService archiveService;
    private DocumentFileStore documentFileStore;
    private OsFileEntityFactory osFileFactory;
    private OsFileEntityRepository osFileRepository;
    private EmailEntityFactory emailFactory;
    private EmailEntityRepository emailRepository;
    private IdentityManager identityManager;
    private KeyManager keyManager;
    private RelatedVersionEntityFactory relatedFactory;
    private RelatedVersionEntityRepository relatedRepository;
    private DocumentEntityFactory documentFactory;
    private DocumentEntityRepository documentRepository;
    private VersionEntityFactory versionFactory;
    private VersionEntityRepository versionRepository;
    private IdentityEntityFactory identityFactory;
    private IdentityEntityRepository identityRepository;
    
    // Cached class references, loaded lazily by name
    static Class entityContextClass;
    /**
     * Package-private and static, so a class loaded once by any manager instance or subclass is
     * reused by all of them; each is assigned inside its getter's conditional expression the first
     * time it is null.
     */
    static Class identityEntityFactoryClass;
    static Class identityEntityRepositoryClass;
    static Class fileArchiveServiceClass;
    static Class documentFileStoreClass;
    static Class osFileEntityFactoryClass;
    static Class osFileEntityRepositoryClass;
    static Class emailEntityFactoryClass;
    static Class emailEntityRepositoryClass;
    static Class identityManagerClass;
    static Class keyManagerClass;
    static Class relatedVersionEntityFactoryClass;
    static Class relatedVersionEntityRepositoryClass;
    static Class documentEntityFactoryClass;
    static Class documentEntityRepositoryClass;
    static Class versionEntityFactoryClass;
    static Class versionEntityRepositoryClass;

    /**
     * Subclasses must pass a non-null DomainContext; Verify.argument is given a message naming
     * this manager for the null case.
     */
    protected DomainManagerImpl(DomainContext context)
    {
        super();
        Verify.argument(context != null, "Cannot create " + this + " with a null context");
        this.context = context;
    }

    /**
     * Return the context associated with this manager.
     * @return domain context
     */
    public DomainContext getContext()
    {
        return context;
    }
    
    /**
     * Return the entity context associated with this manager.
     * @return <code>EntityContext</code> instance
     */
    protected EntityContext getEntityContext()
    {
        if (entityContext == null)
            entityContext = (EntityContext)context.getContext(entityContextClass == null ? (entityContextClass = loadClass("com.jalteza.domain.entity.EntityContext")) : entityContextClass);
        return entityContext;
    }
    
    /**
     * {@inheritDoc}
     */
    public EntityFactory getEntityFactory()
    {
        if (entityFactory == null)
            entityFactory = getEntityContext().getFactory(getEntityClass());
        return entityFactory;
    }

    /**
     * {@inheritDoc}
     */
    public EntityRepository getEntityRepository()
    {
        if (entityRepository == null)
            entityRepository = getEntityContext().getRepository(getEntityClass());
        return entityRepository;
    }

    /**
     * Return the factory associated with the given key.
     * @param key The key for the factory (usually an entity class).
     * @return <code>EntityFactory</code> instance
     */
    public EntityFactory getFactory(Class key)
    {
        // Not cached: each call asks the entity context again, since the key varies per caller.
        return getEntityContext().getFactory(key);
    }
    
    /**
     * Return the repository associated with the given key.
     * @param key The key for the repository (usually an entity class).
     * @return <code>EntityRepository</code> instance
     */
    public EntityRepository getRepository(Class key)
    {
        // Also uncached, for the same reason as getFactory.
        return getEntityContext().getRepository(key);
    }
    
    /**
     * Get the identity factory.
     * @return Identity factory
     */
    public IdentityEntityFactory getIdentityFactory()
    {
        if (identityFactory == null)
            identityFactory = (IdentityEntityFactory)getContext().getService(identityEntityFactoryClass == null ? (identityEntityFactoryClass = loadClass("com.jalteza.domain.identity.IdentityEntityFactory")) : identityEntityFactoryClass);
        return identityFactory;
    }

    /**
     * Get the identity repository.
     * @return Identity repository
     */
    public IdentityEntityRepository getIdentityRepository()
    {
        if (identityRepository == null)
            identityRepository = (IdentityEntityRepository)getContext().getService(identityEntityRepositoryClass == null ? (identityEntityRepositoryClass = loadClass("com.jalteza.domain.identity.IdentityEntityRepository")) : identityEntityRepositoryClass);
        return identityRepository;
    }
    
    /**
     * Get the file archive service.
     * @return File archive service
     */
    public FileArchiveService getArchiveService()
    {
        if (archiveService == null)
            archiveService = (FileArchiveService)getContext().getService(fileArchiveServiceClass == null ? (fileArchiveServiceClass = loadClass("com.jalteza.domain.filearchive.FileArchiveService")) : fileArchiveServiceClass);
        return archiveService;
    }

    /**
     * Get the document file store.
     * @return the document file store
     */
    public DocumentFileStore getDocumentFileStore()
    {
        if (documentFileStore == null)
            documentFileStore = (DocumentFileStore)getContext().getService(documentFileStoreClass == null ? (documentFileStoreClass = loadClass("com.jalteza.domain.document.documentfile.DocumentFileStore")) : documentFileStoreClass);
        return documentFileStore;
    }
    
    /**
     * Get the OS file factory.
     * @return OS file factory
     */
    public OsFileEntityFactory getOsFileFactory()
    {
        if (osFileFactory == null)
            osFileFactory = (OsFileEntityFactory)getContext().getService(osFileEntityFactoryClass == null ? (osFileEntityFactoryClass = loadClass("com.jalteza.domain.document.OsFileEntityFactory")) : osFileEntityFactoryClass);
        return osFileFactory;
    }

    /**
     * Get the OS file repository.
     * @return OS file repository
     */
    public OsFileEntityRepository getOsFileRepository()
    {
        if (osFileRepository == null)
            osFileRepository = (OsFileEntityRepository)getContext().getService(osFileEntityRepositoryClass == null ? (osFileEntityRepositoryClass = loadClass("com.jalteza.domain.document.OsFileEntityRepository")) : osFileEntityRepositoryClass);
        return osFileRepository;
    }
    
    /**
     * Get the email factory.
     * @return Email factory
     */
    public EmailEntityFactory getEmailFactory()
    {
        if (emailFactory == null)
            emailFactory = (EmailEntityFactory)getContext().getService(emailEntityFactoryClass == null ? (emailEntityFactoryClass = loadClass("com.jalteza.domain.document.EmailEntityFactory")) : emailEntityFactoryClass);
        return emailFactory;
    }

    /**
     * Get the email repository.
     * @return Email repository
     */
    public EmailEntityRepository getEmailRepository()
    {
        if (emailRepository == null)
            emailRepository = (EmailEntityRepository)getContext().getService(emailEntityRepositoryClass == null ? (emailEntityRepositoryClass = loadClass("com.jalteza.domain.document.EmailEntityRepository")) : emailEntityRepositoryClass);
        return emailRepository;
    }
    
    /**
     * Get the identity manager.
     * @return the identity manager
     */
    public IdentityManager getIdentityManager()
    {
        if (identityManager == null)
            identityManager = (IdentityManager)getContext().getService(identityManagerClass == null ? (identityManagerClass = loadClass("com.jalteza.domain.identity.IdentityManager")) : identityManagerClass);
        return identityManager;
    }

    /**
     * Get the key manager.
     * @return the key manager
     */
    public KeyManager getKeyManager()
    {
        if (keyManager == null)
            keyManager = (KeyManager)getContext().getService(keyManagerClass == null ? (keyManagerClass = loadClass("com.jalteza.infrastructure.security.KeyManager")) : keyManagerClass);
        return keyManager;
    }

    /**
     * @return the relatedFactory
     */
    public RelatedVersionEntityFactory getRelatedFactory()
    {
        if (relatedFactory == null)
            relatedFactory = (RelatedVersionEntityFactory)getContext().getService(relatedVersionEntityFactoryClass == null ? (relatedVersionEntityFactoryClass = loadClass("com.jalteza.domain.document.RelatedVersionEntityFactory")) : relatedVersionEntityFactoryClass);
        return relatedFactory;
    }

    /**
     * @return the relatedRepository
     */
    public RelatedVersionEntityRepository getRelatedRepository()
    {
        if (relatedRepository == null)
            relatedRepository = (RelatedVersionEntityRepository)getContext().getService(relatedVersionEntityRepositoryClass == null ? (relatedVersionEntityRepositoryClass = loadClass("com.jalteza.domain.document.RelatedVersionEntityRepository")) : relatedVersionEntityRepositoryClass);
        return relatedRepository;
    }
    
    /**
     * @return the documentFactory
     */
    public DocumentEntityFactory getDocumentFactory()
    {
        if (documentFactory == null)
            documentFactory = (DocumentEntityFactory)getContext().getService(documentEntityFactoryClass == null ? (documentEntityFactoryClass = loadClass("com.jalteza.domain.document.DocumentEntityFactory")) : documentEntityFactoryClass);
        return documentFactory;
    }
    
    /**
     * @return the documentRepository
     */
    public DocumentEntityRepository getDocumentRepository()
    {
        if (documentRepository == null)
            documentRepository = (DocumentEntityRepository)getContext().getService(documentEntityRepositoryClass == null ? (documentEntityRepositoryClass = loadClass("com.jalteza.domain.document.DocumentEntityRepository")) : documentEntityRepositoryClass);
        return documentRepository;
    }
    
    /**
     * @return the versionFactory
     */
    public VersionEntityFactory getVersionFactory()
    {
        if (versionFactory == null)
            versionFactory = (VersionEntityFactory)getContext().getService(versionEntityFactoryClass == null ? (versionEntityFactoryClass = loadClass("com.jalteza.domain.document.VersionEntityFactory")) : versionEntityFactoryClass);
        return versionFactory;
    }
    
    /**
     * @return the versionRepository
     */
    public VersionEntityRepository getVersionRepository()
    {
        if (versionRepository == null)
            versionRepository = (VersionEntityRepository)getContext().getService(versionEntityRepositoryClass == null ? (versionEntityRepositoryClass = loadClass("com.jalteza.domain.document.VersionEntityRepository")) : versionEntityRepositoryClass);
        return versionRepository;
    }
    
    /**
     * Get the event bus.
     * @return Event bus
     */
    public EventBus getEventBus()
    {
        // Not cached: the event bus is read from the context on every call.
        return context.getEventBus();
    }

    /**
     * Shared by every lazy getter; resolves a fully qualified name with Class.forName, which uses
     * the class loader that defined DomainManagerImpl and initializes the class.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // ClassNotFoundException is rethrown as NoClassDefFoundError with the original
            // exception as its cause; because this is an unchecked Error, the getters need no
            // throws clause, and a missing interface surfaces on the first use of that getter.
            throw((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
        }
    }
}
