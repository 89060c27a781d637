/*
 * Declares how machine records are built: local machines, server representations with an
 * identifier and public key, and generic instances. It also holds the current schema version
 * constants.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MachineEntityFactory extends EntityFactory
{
    public final static String UNKNOWN_MACHINE = "UNKNOWN MACHINE";
    public final static String SCHEMA_MAJOR_VERSION = "1";
    public final static String SCHEMA_MINOR_VERSION = "0";
    public final static String SCHEMA_PATCH_VERSION = "2";
    /**
     * A compile-time constant, "1.0.2", inlined into code that reads it.
     */
    public final static String SCHEMA_VERSION_STRING = SCHEMA_MAJOR_VERSION + "." + SCHEMA_MINOR_VERSION + "." + SCHEMA_PATCH_VERSION;

    public abstract MachineEntity createLocalMachine();

    public abstract MachineEntity createLocalMachine(String alias);

    public abstract MachineEntity create(String alias, String majorVersion, String minorVersion, String patchVersion, boolean isLocal);

    public abstract MachineEntity createServerRepresentation(Identifier identifier, byte[] publicKey, String alias);

    public abstract MachineEntity create(String alias);
}
