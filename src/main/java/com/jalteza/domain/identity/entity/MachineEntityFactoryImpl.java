/*
 * Builds MachineEntityImpl objects around MachineDTO state made by a MachineDTOFactory, either
 * fresh or wrapped from an existing DTO with its persistence flag. The label-based creators put
 * this factory's serialized public key into the new DTO and mark the machine UNCONFIRMED.
 * createLocalMachine adds the host name when no name is given, a fixed schema version and the
 * local flag. The DTO factory and the public key are both looked up lazily and cached in fields.
 * doStart looks up the network monitor after the base class has started.
 */
package com.jalteza.domain.identity.entity;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityFactoryImpl;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.dto.MachineDTOFactory;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.NetworkAddressMonitor;
import com.jalteza.infrastructure.security.KeyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Implements a factory for creating instances of MachineEntity and for
 * instantiating instances from persistent state.
 */
public class MachineEntityFactoryImpl
    extends EntityFactoryImpl
    implements MachineEntityFactory
{
    private static final Logger logger =
        Logger.getLogger(MachineEntityFactoryImpl.class);

    private MachineDTOFactory dtoFactory;
    /**
     * Null until doStart looks it up from the context's services.
     */
    private NetworkAddressMonitor networkMonitor;
    /**
     * Null until the first getPublicKey call, then holds the serialized key that every later
     * machine from this factory receives.
     */
    private byte[] publicKey = null;

    public MachineEntityFactoryImpl(EntityContext context) {
        super(context);
    }

    /**
     * Asks the KeyManager service only on the first call; later calls return the cached array
     * without serializing again.
     */
    private byte[] getPublicKey() {
        if (publicKey == null) {
            KeyManager keyManager =
                (KeyManager)getContext().getService(KeyManager.class);
            publicKey = keyManager.serializePublicKey();
        }

        return publicKey;
    }

    @Override
    public Entity create() {
        // A blank, non-persistent machine from the DTO factory's default create; unlike the label
        // overloads, its status is not set here.
        return new MachineEntityImpl(getContext(),
            getMachineDTOFactory().create(), false);
    }

    @Override
    public Entity create(DataTransferObject dto, boolean isPersistent) {
        // Wraps a DTO that already exists, for example one read from storage; isPersistent is
        // passed through unchanged to the entity.
        return new MachineEntityImpl(getContext(), dto, isPersistent);
    }

    public Class getDTOFactoryClass() {
        return MachineDTOFactory.class;
    }

    public Class getEntityClass() {
        return MachineEntity.class;
    }

    public Class getRepositoryClass() {
        return MachineEntityRepository.class;
    }

    /**
     * @inheritDoc
     */
    public MachineEntity create(String label) {
        // The status goes through MachineEntityImpl.setStatus, so a machine returned from here
        // reports isStatusUnconfirmed true and isStatusUnknown false.
        MachineEntity machine = new MachineEntityImpl(getContext(),
            getMachineDTOFactory().create(getPublicKey(), label), false);
        machine.setStatusUnconfirmed();
        return machine;
    }

    /**
     * @inheritDoc
     */
    public MachineEntity create(String label,
                                String schemaMajorVersion,
                                String schemaMinorVerion,
                                String schemaPatchVersion, boolean isLocal) {
        // Same as the label-only overload, but the schema version parts and the local flag are
        // also stored in the new DTO.
        MachineEntity machine = new MachineEntityImpl(getContext(),
            getMachineDTOFactory().create(getPublicKey(), label,
                                          schemaMajorVersion,
                                          schemaMinorVerion,
                                          schemaPatchVersion, isLocal), false);
        machine.setStatusUnconfirmed();
        return machine;
    }

    /**
     * @inheritDoc
     */
    public MachineEntity createLocalMachine() {
        // A null name makes the overload below use the host name.
        return createLocalMachine(null);
    }

    /**
     * @inheritDoc
     */
    public MachineEntity createLocalMachine(String name)
    {
        // A null name means the host name of InetAddress.getLocalHost() is used; if it cannot be
        // resolved, no machine is created and a SystemFailureException carrying the cause is
        // thrown instead.
        String machineName = name;
        if (machineName == null) {
            try {
                machineName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                throw new SystemFailureException("Unable to determine" +
                    " host name while creating the local machine", e);
            }
        }

        // Schema version 1.0.2
        MachineEntity machine = create(machineName,
            "1",
            "0",
            "2", true);

        // Logs the new machine's id in Base64 form at info level.
        logger.info("Initializing local machine: " +
            machine.getId().toBase64String());

        return machine;
    }

    /**
     * @inheritDoc
     */
    public MachineEntity createServerRepresentation(Identifier id,
        byte[] publicKey, String label)
    {
        // Uses the id and public key passed in, not this factory's own key, and still marks the
        // machine UNCONFIRMED.
        MachineEntity machine = new MachineEntityImpl(getContext(),
            getMachineDTOFactory().createServerRepresentation(id, publicKey,
                label), false);
        machine.setStatusUnconfirmed();
        return machine;
    }

    @Override
    public Class getRegistrationKey() {
        // Registers under the MachineEntityFactory interface rather than under this implementation
        // class.
        return MachineEntityFactory.class;
    }

    @Override
    public void doStart()
    {
        // The base class is started first; networkMonitor is assigned only after that returns.
        super.doStart();
        networkMonitor = (NetworkAddressMonitor)getContext().getService(
            NetworkAddressMonitor.class);
    }

    /**
     * Casts the base class's DTO factory once and caches it; a factory of another kind would fail
     * here with a ClassCastException.
     */
    private MachineDTOFactory getMachineDTOFactory() {
        if (dtoFactory == null) {
            dtoFactory = (MachineDTOFactory)getDTOFactory();
        }
        return dtoFactory;
    }

}
