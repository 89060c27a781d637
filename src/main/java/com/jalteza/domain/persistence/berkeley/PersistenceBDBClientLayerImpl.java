/*
 * Configures the Berkeley DB form of the persistence layer. The constructor hands LayerImpl the
 * sublayer classes (by default the infrastructure client layer) and a fixed list of services and
 * repositories. createContext builds a PersistenceContextImpl for the owning layer. The layer
 * reports itself as BDB, and with assertions enabled it refuses to construct or create a context
 * when the use_jdbc system property is set.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.persistence.PersistenceContextImpl;
import com.jalteza.domain.persistence.PersistenceLayer;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

import org.apache.log4j.Logger;

public class PersistenceBDBClientLayerImpl
	extends LayerImpl
	implements PersistenceLayer
{
	private static final Logger logger = Logger.getLogger(PersistenceBDBClientLayerImpl.class);

	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property use_jdbc
	 * equals "true", ignoring case.
	 */
	private static final boolean IS_JDBC = Boolean.getBoolean("use_jdbc");

	public PersistenceBDBClientLayerImpl()
	{
		this(getDefaultSublayerClasses());
	}

	public PersistenceBDBClientLayerImpl(Class[] sublayers)
	{
		super(sublayers, getDefaultServiceClasses());

		// This layer only runs in Berkeley DB mode
		assert IS_JDBC == isJDBC() : this + " attempting to run in JDBC mode";

		logger.info("Persistence Layer Configured");
	}

	public static Class[] getDefaultSublayerClasses()
	{
		return new Class[] {
			com.jalteza.infrastructure.InfrastructureClientLayerImpl.class
		};
	}

	/**
	 * These are the persistence service, one repository per entity type and the database version
	 * verifier.
	 */
	public static Class[] getDefaultServiceClasses()
	{
		return new Class[] {
			com.jalteza.domain.persistence.berkeley.BDBPersistenceServiceImpl.class,
			com.jalteza.domain.persistence.berkeley.identity.IdentityBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.document.DocumentBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.environment.MachineBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.document.RelatedVersionBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.document.VersionBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.document.OsFileBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.document.EmailBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.footer.FooterBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.group.GroupBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.group.MemberBDBRepository.class,
                        com.jalteza.domain.persistence.berkeley.document.FileActivityBDBRepository.class,
			com.jalteza.domain.persistence.berkeley.BDBDatabaseVersionVerifier.class
		};
	}

	protected Context createContext(Layer owningLayer)
	{
		// This layer only runs in Berkeley DB mode
		assert IS_JDBC == isJDBC() : this + " attempting to run in JDBC mode";

		return new PersistenceContextImpl(owningLayer);
	}

	public boolean isJDBC()
	{
		return false;
	}

	public boolean isBDB()
	{
		return !isJDBC();
	}
}
