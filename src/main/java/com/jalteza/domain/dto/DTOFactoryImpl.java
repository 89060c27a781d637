/*
 * Creates and serializes data transfer objects for one DTO type. A new DTO is built reflectively:
 * the name of getDTOClass() plus "Impl" is loaded as a class, and its public one-Identifier
 * constructor is called with an id from the context's IdentifierFactory. The key side of
 * serialization carries only the identifier. The value side walks the repository's field
 * descriptors in list order and skips primary-key fields, and unmarshalValue reads them back in
 * that same order. The context lookups, the implementation class, its constructor, the names and
 * the schema version are each resolved on first use and then reused.
 */
package com.jalteza.domain.dto;

import com.jalteza.domain.identity.dto.MachineDTO;
import com.jalteza.domain.identity.dto.MachineDTORepository;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.ObjectUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DTOFactoryImpl
		extends ManagedLifeCycleImpl
		implements DTOFactory {

	private static final Logger logger = Logger.getLogger(DTOFactoryImpl.class);

	/**
	 * Signature for the reflective constructor lookup: exactly one parameter, of type Identifier.
	 */
	private static final Class[] dtoIdConstructorParams = {
			Identifier.class
	};

	// passed into constructor
	private DTOContext context;

	// for clearing
	private EventBus eventBus;

	private String dtoPackageName;
	private String dtoName;

	private DTORepository repository;
	private Class dtoImplClass;

	private Constructor dtoIdConstructor;
	private IdentifierFactory idFactory;

	private String schemaVersion;

	/**
	 * Clears only the service and context references; the cached implementation class,
	 * constructor, names and schema version are left set.
	 */
	protected void doDispose() {
		context = null;
		eventBus = null;
		repository = null;
		idFactory = null;

		super.doDispose();
	}

	protected DTOFactoryImpl(DTOContext context) {
		this.context = context;
	}

	protected DTOContext getContext() {
		assert context != null;
		return context;
	}

	/**
	 * getConstructor finds only public constructors. A missing one is reported as a
	 * SystemFailureException, which must be unchecked because no throws clause is declared.
	 */
	protected Constructor getDtoIdConstructor() {
		if (dtoIdConstructor==null) {
			try {
				dtoIdConstructor = getDTOImplClass().getConstructor(
						dtoIdConstructorParams
				);
			} catch (NoSuchMethodException nsme) {
				throw new SystemFailureException(
					"Unable to locate Id constructor for "+getDTOImplClass(), nsme
				);
			}
		}
		return dtoIdConstructor;
	}

	protected Class getDTOImplClass() {
		if (dtoImplClass==null) {
			// For example, a DTO class a.b.Foo resolves to a.b.FooImpl, so the implementation must
			// sit in the same package under that exact name.
			String implClassName = getDTOClass().getName()+"Impl";
			try {
				dtoImplClass = Class.forName( implClassName );
			} catch (ClassNotFoundException cnfe) {
				throw new SystemFailureException(
					"Unable to locate implementation class for "+implClassName
				);
			}
		}
		return dtoImplClass;
	}

	protected IdentifierFactory getIdFactory() {
		if (idFactory==null) {
			idFactory = (IdentifierFactory)context.getService(
					IdentifierFactory.class
			);
		}
		return idFactory;
	}

	/**
	 * Joins the local machine's major, minor and patch parts with dots: 2, 5 and 1 give "2.5.1".
	 */
	protected String getSchemaVersion() {
		if (schemaVersion==null) {
			MachineDTORepository repo = (MachineDTORepository)context.getRepository(
					MachineDTORepository.class
			);
			MachineDTO machine = repo.getLocalMachine();
			if (machine==null)
			{
				// not cached, so a later call can still find the machine
				return "UNKNOWN_SCHEMA_VERSION";
			}
			String version = machine.getSchemaMajorVersion();
			version += '.';
			version += machine.getSchemaMinorVersion();
			version += '.';
			version += machine.getSchemaPatchVersion();
			schemaVersion = version;
		}
		return schemaVersion;
	}

	// ========================================================================


	/**
	 * Same thing as calling instantiate(createId());
	 */
	public DataTransferObject create() {
		return instantiate( createId() );
	}


	public String getDTOName() {
		if (dtoName==null) {
			dtoName = ObjectUtils.getUnqualifiedClassName( getDTOClass() );
		}
		assert dtoName != null;
		return dtoName;
	}


	public String getDTOPackageName() {
		if (dtoPackageName==null) {
			dtoPackageName = ObjectUtils.getPackageName( getDTOClass() );
		}
		assert dtoPackageName != null;
		return dtoPackageName;
	}


	public List getFieldDescriptorList() {
		return getDTORepository().getFieldDescriptorList();
	}


	public void marshalKey(DataTransferObject dto, Marshaler keyMarshaler)
	throws IOException {
		// Only the identifier is written, so unmarshalEmptyDTO can rebuild the object from the key
		// alone.
		keyMarshaler.writeIdentifier( dto.getId() );
	}


	public void marshalValue(DataTransferObject dto, Marshaler valueMarshaler)
	throws IOException {
		// write all non-key fields to the value marshaler
		List descriptors = getFieldDescriptorList();
		// Iteration order is the wire format: unmarshalValue reads the same descriptor list in the
		// same order. Primary-key fields are skipped because they already travel in the key.
		for (int i = 0; i < descriptors.size(); ++i) {
			FieldDescriptor descriptor = (FieldDescriptor)descriptors.get(i);
			if ( !descriptor.isPrimaryKey() ) {
				descriptor.marshal(dto, valueMarshaler);
			}
		}
	}

	// ====================================================================

	public DataTransferObject unmarshalEmptyDTO(Unmarshaler keyUnmarshaler)
	throws IOException {
		// The returned DTO has only its id set; passing it to unmarshalValue fills the remaining
		// fields.
		Identifier id = keyUnmarshaler.readIdentifier();
		assert id != null;

		// instantiate the concrete implementation of the DTO
		return instantiate( id );
	}

	/**
	 * Fills dto in place and returns that same object. Fields are read in descriptor-list order,
	 * matching marshalValue.
	 */
	public DataTransferObject unmarshalValue(
			DataTransferObject dto,
			Unmarshaler unmarshaler
	)
	throws IOException {
		// populate the non-key fields from the unmarshaler
		List descriptors = getFieldDescriptorList();
		for (int i = 0; i < descriptors.size(); ++i) {
			FieldDescriptor fd = (FieldDescriptor)descriptors.get(i);
			if ( !fd.isPrimaryKey() ) {
				fd.setValue(dto, unmarshaler);
			}
		} // for
		return dto;
	}

	// ========================================================================


	/**
	 * Creates an identifier that fits this DTO.
	 */
	public Identifier createId() {
		// The factory comes from the context service and is looked up once, then reused for every
		// later id.
		return getIdFactory().create();
	}

	protected void doPreStart() {
		super.doPreStart();
	}

	protected DTORepository getDTORepository() {
		// Looked up as a service keyed by getRepositoryClass() and cached. The field list used by
		// marshaling comes from this repository.
		if (repository==null) {
			// find the repository
			repository = (DTORepository)context.getService(
					getRepositoryClass()
			);
		}
		return repository;
	}

	/**
	 * Create a data transfer object. The concrete DTO will be created via
	 * reflection on the DTO implementation class
	 * <code><em>DomainName</em>Impl</code>.
	 * @param id Must not be null.
	 */
	protected DataTransferObject instantiate(Identifier id) {
		return instantiate(getDtoIdConstructor(), id);
	}

	/**
	 * Create a data transfer object. The concrete DTO will be created via
	 * reflection on the DTO implementation class
	 * <code><em>DomainName</em>Impl</code>.
	 * @precondition constructor's param type is the type of param
	 */
	protected DataTransferObject instantiate(
			Constructor constructor,
			Object param
	) {
		assert param != null;

		try {
			// Any of the three checked reflective failures is rethrown as a SystemFailureException
			// naming the implementation class. An InvocationTargetException carries whatever the
			// DTO constructor itself threw.
			return (DataTransferObject)constructor.newInstance( param );
		}
		catch (IllegalAccessException iae) {
			throw new SystemFailureException(
				"Exception instantiating DTO: "+getDTOImplClass().getName(), iae
			);
		}
		catch (InvocationTargetException ite) {
			throw new SystemFailureException(
				"Exception instantiating DTO: "+getDTOImplClass().getName(), ite
			);
		}
		catch (InstantiationException ie) {
			throw new SystemFailureException(
				"Exception instantiating DTO: "+getDTOImplClass().getName(), ie
			);
		}
	}


}
