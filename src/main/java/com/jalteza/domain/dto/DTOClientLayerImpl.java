/*
 * Builds a client-side DTO layer by handing its superclass two arrays of classes. The sublayer
 * array holds a berkeley-package persistence client layer and an infrastructure client layer. The
 * service array holds factory/repository pairs for identity, document, machine, related version,
 * version, OS file, email, footer, group, member and file activity DTOs. Each class is resolved by
 * name through loadClass the first time an array is built and kept in a static field, so later
 * constructions reuse the cached Class objects. The createContext override makes this layer's
 * context a DTOContextImpl.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

/**
 * Standard NextPage client DTO layer.
 * 
 */
public class DTOClientLayerImpl extends LayerImpl implements DTOLayer {

	/*
	 * Constructors
	 */

	/**
	 * Constructs a LayerImpl with all default sublayers.
	 */
	public DTOClientLayerImpl() {
		// The default sublayer array is built before the chained constructor runs. The no-argument
		// form therefore needs both sublayer classes to resolve, and a missing one surfaces as
		// NoClassDefFoundError from loadClass.
		this(getDefaultSublayerClasses());
	}

	/**
	 * Constructs a LayerImpl with default services but with a specific
	 * sublayer collection.
	 */
	public DTOClientLayerImpl(Class[] sublayerClasses) {
		// Only the sublayers are chosen by the caller; the service array here is always the
		// default set of pairs. The given sublayerClasses array is passed to the superclass as is.
		super(sublayerClasses, getDefaultServiceClasses());
	}

	/**
	 * Returns default sublayer classes array.
	 * The layer classes are loaded by name on first use and cached.
	 */
	private static Class[] getDefaultSublayerClasses() {
		// Each entry uses the same check-then-assign pattern. If the static cache is null, the
		// class is loaded by name and stored, and the assignment expression yields that new value;
		// otherwise the cached value is used. A new array is returned on every call, so changing a
		// returned array does not change the cached fields.
		return new Class[] {
			// Client level
			persistenceBDBClientLayerImplClass==null ? (persistenceBDBClientLayerImplClass=loadClass("com.jalteza.domain.persistence.berkeley.PersistenceBDBClientLayerImpl")) : persistenceBDBClientLayerImplClass,
			infrastructureClientLayerImplClass==null ? (infrastructureClientLayerImplClass=loadClass("com.jalteza.infrastructure.InfrastructureClientLayerImpl")) : infrastructureClientLayerImplClass,
		};
	}

	/**
	 * Services are listed in factory/repository pairs, each factory directly before its
	 * repository. The superclass receives them in this order.
	 */
	private static Class[] getDefaultServiceClasses() {
		return new Class[] {
			// Identity related
			identityDTOFactoryImplClass==null ? (identityDTOFactoryImplClass=loadClass("com.jalteza.domain.identity.dto.IdentityDTOFactoryImpl")) : identityDTOFactoryImplClass,
			identityDTORepositoryImplClass==null ? (identityDTORepositoryImplClass=loadClass("com.jalteza.domain.identity.dto.IdentityDTORepositoryImpl")) : identityDTORepositoryImplClass,

			// Document related
			documentDTOFactoryImplClass==null ? (documentDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.DocumentDTOFactoryImpl")) : documentDTOFactoryImplClass,
			documentDTORepositoryImplClass==null ? (documentDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.DocumentDTORepositoryImpl")) : documentDTORepositoryImplClass,
			machineDTOFactoryImplClass==null ? (machineDTOFactoryImplClass=loadClass("com.jalteza.domain.identity.dto.MachineDTOFactoryImpl")) : machineDTOFactoryImplClass,
			machineDTORepositoryImplClass==null ? (machineDTORepositoryImplClass=loadClass("com.jalteza.domain.identity.dto.MachineDTORepositoryImpl")) : machineDTORepositoryImplClass,
			relatedVersionDTOFactoryImplClass==null ? (relatedVersionDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.RelatedVersionDTOFactoryImpl")) : relatedVersionDTOFactoryImplClass,
			relatedVersionDTORepositoryImplClass==null ? (relatedVersionDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.RelatedVersionDTORepositoryImpl")) : relatedVersionDTORepositoryImplClass,
			versionDTOFactoryImplClass==null ? (versionDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.VersionDTOFactoryImpl")) : versionDTOFactoryImplClass,
			versionDTORepositoryImplClass==null ? (versionDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.VersionDTORepositoryImpl")) : versionDTORepositoryImplClass,
			osFileDTOFactoryImplClass==null ? (osFileDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.OsFileDTOFactoryImpl")) : osFileDTOFactoryImplClass,
			osFileDTORepositoryImplClass==null ? (osFileDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.OsFileDTORepositoryImpl")) : osFileDTORepositoryImplClass,
			emailDTOFactoryImplClass==null ? (emailDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.EmailDTOFactoryImpl")) : emailDTOFactoryImplClass,
			emailDTORepositoryImplClass==null ? (emailDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.EmailDTORepositoryImpl")) : emailDTORepositoryImplClass,

			footerDTOFactoryImplClass==null ? (footerDTOFactoryImplClass=loadClass("com.jalteza.domain.footer.dto.FooterDTOFactoryImpl")) : footerDTOFactoryImplClass,
			footerDTORepositoryImplClass==null ? (footerDTORepositoryImplClass=loadClass("com.jalteza.domain.footer.dto.FooterDTORepositoryImpl")) : footerDTORepositoryImplClass,

			groupDTOFactoryImplClass==null ? (groupDTOFactoryImplClass=loadClass("com.jalteza.domain.group.dto.GroupDTOFactoryImpl")) : groupDTOFactoryImplClass,
			groupDTORepositoryImplClass==null ? (groupDTORepositoryImplClass=loadClass("com.jalteza.domain.group.dto.GroupDTORepositoryImpl")) : groupDTORepositoryImplClass,

			memberDTOFactoryImplClass==null ? (memberDTOFactoryImplClass=loadClass("com.jalteza.domain.group.dto.MemberDTOFactoryImpl")) : memberDTOFactoryImplClass,
			memberDTORepositoryImplClass==null ? (memberDTORepositoryImplClass=loadClass("com.jalteza.domain.group.dto.MemberDTORepositoryImpl")) : memberDTORepositoryImplClass,

			fileActivityDTOFactoryImplClass==null ? (fileActivityDTOFactoryImplClass=loadClass("com.jalteza.domain.document.dto.FileActivityDTOFactoryImpl")) : fileActivityDTOFactoryImplClass,
			fileActivityDTORepositoryImplClass==null ? (fileActivityDTORepositoryImplClass=loadClass("com.jalteza.domain.document.dto.FileActivityDTORepositoryImpl")) : fileActivityDTORepositoryImplClass,
		};
	}

	/*
	 * Overridden methods
	 */

	/**
	 * Factory method for context allocation.
	 */
	protected Context createContext(Layer layer) {
		return new DTOContextImpl(layer);
	}

	/**
	 * Loads a class from a given class name.
	 * @param name class name
	 * @return new Class object
	 * @throws NoClassDefFoundError if class could not be found
	 */
	static Class loadClass(String name) {
		try {
			// Class.forName(String) loads through the class loader of this class and initializes
			// the loaded class.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError
			// that keeps the original as its cause. The cast is needed because initCause returns
			// Throwable.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	/*
	 * Cached classes
	 */

	static Class persistenceBDBClientLayerImplClass;
	/**
	 * This field and the one above start as null and are filled by getDefaultSublayerClasses on
	 * first use; they cache the two sublayer classes.
	 */
	static Class infrastructureClientLayerImplClass;

	/**
	 * Service class caches, one per entry in getDefaultServiceClasses. The fields are
	 * package-private and not final, so a non-null value set elsewhere in the package is returned
	 * instead of loading the class by name.
	 */
	static Class identityDTOFactoryImplClass;
	static Class identityDTORepositoryImplClass;

	static Class documentDTOFactoryImplClass;
	static Class documentDTORepositoryImplClass;
	static Class machineDTOFactoryImplClass;
	static Class machineDTORepositoryImplClass;
	static Class relatedVersionDTOFactoryImplClass;
	static Class relatedVersionDTORepositoryImplClass;
	static Class versionDTOFactoryImplClass;
	static Class versionDTORepositoryImplClass;
	static Class osFileDTOFactoryImplClass;
	static Class osFileDTORepositoryImplClass;
	static Class emailDTOFactoryImplClass;
	static Class emailDTORepositoryImplClass;

	static Class footerDTOFactoryImplClass;
	static Class footerDTORepositoryImplClass;

	static Class groupDTOFactoryImplClass;
	static Class groupDTORepositoryImplClass;

	static Class memberDTOFactoryImplClass;
	static Class memberDTORepositoryImplClass;

	static Class fileActivityDTOFactoryImplClass;
	static Class fileActivityDTORepositoryImplClass;
}
