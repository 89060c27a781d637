/*
 * Configures a persistence layer backed by JDBC: the constructor hands the base layer a sublayer
 * list (by default only the infrastructure client layer) and a fixed list of service classes,
 * namely the JDBC connection service, the JDBC persistence service and eleven JDBC repositories.
 * Contexts created for this layer are PersistenceContextImpl instances bound to the owning layer.
 * The constructor and createContext both assert that the "use_jdbc" system property agrees with
 * isJDBC().
 */
package com.jalteza.domain.persistence.jdbc;

import com.jalteza.domain.persistence.PersistenceContextImpl;
import com.jalteza.domain.persistence.PersistenceLayer;
import com.jalteza.domain.persistence.jdbc.connection.JDBCConnectionServiceImpl;
import com.jalteza.domain.persistence.jdbc.document.DocumentJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.EmailJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.FileActivityJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.FooterJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.OsFileJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.RelatedVersionJDBCRepository;
import com.jalteza.domain.persistence.jdbc.document.VersionJDBCRepository;
import com.jalteza.domain.persistence.jdbc.environment.MachineJDBCRepository;
import com.jalteza.domain.persistence.jdbc.group.GroupJDBCRepository;
import com.jalteza.domain.persistence.jdbc.group.MemberJDBCRepository;
import com.jalteza.domain.persistence.jdbc.identity.IdentityJDBCRepository;
import com.jalteza.infrastructure.InfrastructureClientLayerImpl;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

import org.apache.log4j.Logger;

/**
 * Defines the client layer and sublayer classes to
 * be used when configuring the return of this client layer.
 */
public class PersistenceJDBCClientLayerImpl extends LayerImpl implements PersistenceLayer
{
    /**
     * Boolean.getBoolean is true only when the system property "use_jdbc" equals "true", ignoring
     * case; an absent property gives false. It is read once, at class load.
     */
    private static final boolean IS_JDBC = Boolean.getBoolean("use_jdbc");

    private static final Logger logger = Logger
        .getLogger(PersistenceJDBCClientLayerImpl.class);

    /** Constructor */
    public PersistenceJDBCClientLayerImpl()
    {
        // Delegates so that a layer built without arguments gets the default sublayer list.
        this(getDefaultSublayerClasses());
    }

    /**
     * Constructor for layer init.
     */
    public PersistenceJDBCClientLayerImpl(Class[] sublayers)
    {
        super(sublayers, getDefaultServiceClasses());

        // Checked only when assertions are enabled; since isJDBC() returns true here, it fails
        // whenever the JVM was not started with use_jdbc=true.
        assert IS_JDBC == isJDBC() : this + " attempting to run in Berkeley mode";

        logger.info("Persistence Layer Configured");
    }

    public static Class[] getDefaultSublayerClasses()
    {
        return new Class[]
            {
                InfrastructureClientLayerImpl.class
            };
    }

    public static Class[] getDefaultServiceClasses()
    {
        // A new array is built on each call, so callers changing the returned array do not affect
        // later layers.
        return new Class[]
            {
                // Connection Service
                JDBCConnectionServiceImpl.class,

                // Persistence Service
                JDBCPersistenceServiceImpl.class,

                // Repositories
                IdentityJDBCRepository.class,
                DocumentJDBCRepository.class,
                MachineJDBCRepository.class,
                RelatedVersionJDBCRepository.class,
                VersionJDBCRepository.class,
                OsFileJDBCRepository.class,
                EmailJDBCRepository.class,
                FooterJDBCRepository.class,
                GroupJDBCRepository.class,
                MemberJDBCRepository.class,
                FileActivityJDBCRepository.class
            };
    }

    /**
     * Create a new PersistenceContextImpl for this layer.
     *
     * @see LayerImpl#createContext
     */
    protected Context createContext(Layer owningLayer)
    {
        // Repeats the constructor check so that each new context also enforces the use_jdbc
        // setting.
        assert IS_JDBC == isJDBC() : this + " attempting to run in Berkeley mode";

        return new PersistenceContextImpl(owningLayer);
    }

    /**
     * Indicate whether the PersistenceService is a JDBC type
     *
     * @return True 
     */
    public boolean isJDBC()
    {
        return true;
    }

    /**
     * Indicate whether the PersistenceService is a BDB type
     *
     * @return False 
     */
    public boolean isBDB()
    {
        // Derived from isJDBC(), so a subclass that overrides isJDBC() flips both answers, and the
        // assertions then compare against the overridden value.
        return !isJDBC();
    }
}
