/*
 * Defines the entity client layer. It is built from a list of sublayer classes and a fixed list of
 * service classes, and both are handed to LayerImpl. The no-argument constructor supplies the
 * default sublayers. The other constructor lets a caller replace only the sublayers, because the
 * service list is always the default one. The services are entity factories, entity repositories
 * and two document stores. createContext supplies an EntityContextImpl, which on start indexes the
 * repository services, and the factory each repository returns, under class keys.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.document.documentemail.DocumentEmailStoreImpl;
import com.jalteza.domain.document.documentfile.DocumentFileStoreImpl;
import com.jalteza.domain.document.entity.DocumentEntityFactoryImpl;
import com.jalteza.domain.document.entity.DocumentEntityRepositoryImpl;
import com.jalteza.domain.document.entity.EmailEntityFactoryImpl;
import com.jalteza.domain.document.entity.EmailEntityRepositoryImpl;
import com.jalteza.domain.document.entity.FileActivityEntityFactoryImpl;
import com.jalteza.domain.document.entity.FileActivityEntityRepositoryImpl;
import com.jalteza.domain.document.entity.OsFileEntityFactoryImpl;
import com.jalteza.domain.document.entity.OsFileEntityRepositoryImpl;
import com.jalteza.domain.document.entity.RelatedVersionEntityFactoryImpl;
import com.jalteza.domain.document.entity.RelatedVersionEntityRepositoryImpl;
import com.jalteza.domain.document.entity.VersionEntityFactoryImpl;
import com.jalteza.domain.document.entity.VersionEntityRepositoryImpl;
import com.jalteza.domain.dto.DTOClientLayerImpl;
import com.jalteza.domain.footer.entity.FooterEntityFactoryImpl;
import com.jalteza.domain.footer.entity.FooterEntityRepositoryImpl;
import com.jalteza.domain.group.entity.GroupEntityFactoryImpl;
import com.jalteza.domain.group.entity.GroupEntityRepositoryImpl;
import com.jalteza.domain.group.entity.MemberEntityFactoryImpl;
import com.jalteza.domain.group.entity.MemberEntityRepositoryImpl;
import com.jalteza.domain.identity.entity.IdentityEntityFactoryImpl;
import com.jalteza.domain.identity.entity.IdentityEntityRepositoryImpl;
import com.jalteza.domain.identity.entity.MachineEntityFactoryImpl;
import com.jalteza.domain.identity.entity.MachineEntityRepositoryImpl;
import com.jalteza.domain.persistence.berkeley.PersistenceBDBClientLayerImpl;
import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

public class EntityClientLayerImpl extends LayerImpl implements EntityLayer {

    //##################################################
    //# constructor
    //##################################################
    public EntityClientLayerImpl() {
        // Delegates to the array constructor with the default sublayers, so both constructors end
        // in the same super call.
        this(EntityClientLayerImpl.getDefaultSublayerClasses());
    }

    //##################################################
    //# constructor
    //##################################################
    public EntityClientLayerImpl(Class[] sublayers) {
        // The sublayers come from the caller, but the services are always the default list, so a
        // caller cannot add or drop a service through this constructor.
        super(sublayers, EntityClientLayerImpl.getDefaultServiceClasses());
    }

    //##################################################
    //# getDefaultSublayerClasses
    //##################################################
    public static Class[] getDefaultSublayerClasses() {
        // A new array is built on each call, so a caller can edit the result before passing it to
        // the constructor without changing the defaults seen by later calls.
        return new Class[]{
            DTOClientLayerImpl.class,
            PersistenceBDBClientLayerImpl.class,
            InfrastructureClientLayerImpl.class
        };
    }

    //##################################################
    //# getDefaultServiceClasses
    //##################################################
    public static Class[] getDefaultServiceClasses() {
        // Factories and repositories come in pairs. EntityContextImpl.doStart indexes only the
        // services that are EntityRepository instances and reaches each factory through
        // repository.getFactory(), so a factory can be looked up by key only when its repository
        // is listed here. The two store classes are indexed only if they implement
        // EntityRepository.
        return new Class[]{
            IdentityEntityFactoryImpl.class,
            IdentityEntityRepositoryImpl.class,
            DocumentEntityFactoryImpl.class,
            DocumentEntityRepositoryImpl.class,
            MachineEntityFactoryImpl.class,
            MachineEntityRepositoryImpl.class,
            RelatedVersionEntityFactoryImpl.class,
            RelatedVersionEntityRepositoryImpl.class,
            VersionEntityFactoryImpl.class,
            VersionEntityRepositoryImpl.class,
            OsFileEntityFactoryImpl.class,
            OsFileEntityRepositoryImpl.class,
            EmailEntityFactoryImpl.class,
            EmailEntityRepositoryImpl.class,
            FooterEntityFactoryImpl.class,
            FooterEntityRepositoryImpl.class,
            DocumentFileStoreImpl.class,
            DocumentEmailStoreImpl.class,
            GroupEntityFactoryImpl.class,
            GroupEntityRepositoryImpl.class,
            MemberEntityFactoryImpl.class,
            MemberEntityRepositoryImpl.class,
            FileActivityEntityFactoryImpl.class,
            FileActivityEntityRepositoryImpl.class
        };
    }

    //##################################################
    //# createContext
    //##################################################
    protected Context createContext(Layer owningLayer) {
        // Gives this layer an EntityContextImpl, whose registries answer the getFactory and
        // getRepository lookups for the services listed above.
        return new EntityContextImpl(owningLayer);
    }

}
