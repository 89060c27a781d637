/*
 * Holds a fixed copy of one file activity's fields for sending inside a DocumentUpdate. The public
 * constructor copies them from a FileActivityEntity, and marshal writes the six fields in a fixed
 * order. The private constructor, reached through FACTORY, reads them back in that same order.
 * After construction nothing changes them.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;
import com.jalteza.util.Verify;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 *
 * A FileActivityUpdate object carries one file activity of a document.
 *
 *
 */
public class FileActivityUpdate
    implements Remotable
{
    public static final RemotableFactory FACTORY =
        new RemotableFactoryImpl(-45) {
            public Remotable unmarshal(Unmarshaler unmarshaler)
                throws IOException {
                return new FileActivityUpdate(unmarshaler);
            }
        };

    private final Identifier machineId;
    private final Identifier identityId;
    private final Identifier versionId;
    private final int activityType;
    /**
     * Sent as a long and passed through unchanged from FileActivityEntity.
     */
    private final long activityTimestamp;
    /**
     * Generation number of this single activity; DocumentUpdate separately carries its document's
     * generation number.
     */
    private final int generationNumber;

    /**
     * Copies field values at this moment; the entity itself is not kept, so later changes to it
     * are not reflected.
     */
    public FileActivityUpdate(FileActivityEntity fileActivity)
    {
        Verify.argumentNotNull(fileActivity);
        this.machineId = fileActivity.getMachineId();
        this.identityId = fileActivity.getIdentityId();
        this.versionId = fileActivity.getVersionId();
        this.activityType = fileActivity.getActivityType();
        this.activityTimestamp = fileActivity.getActivityTimestamp();
        this.generationNumber = fileActivity.getGenerationNumber();
    }

    /**
     * Field order and widths (three identifiers, then an int, a long and an int) must match
     * marshal exactly; reading the timestamp as an int, for example, would shift every later
     * field.
     */
    private FileActivityUpdate(Unmarshaler unmarshaler)
        throws IOException
    {
        Verify.argumentNotNull(unmarshaler);

        this.machineId = unmarshaler.readIdentifier();
        this.identityId = unmarshaler.readIdentifier();
        this.versionId = unmarshaler.readIdentifier();
        this.activityType = unmarshaler.readInt();
        this.activityTimestamp = unmarshaler.readLong();
        this.generationNumber = unmarshaler.readInt();
    }

    /**
     * Writes the same sequence the stream constructor reads.
     */
    public void marshal(Marshaler marshaler)
        throws IOException
    {
        Verify.argumentNotNull(marshaler);
        marshaler.writeIdentifier(machineId);
        marshaler.writeIdentifier(identityId);
        marshaler.writeIdentifier(versionId);
        marshaler.writeInt(activityType);
        marshaler.writeLong(activityTimestamp);
        marshaler.writeInt(generationNumber);
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    // ------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------
    public Identifier getMachineId()
    {
        return this.machineId;
    }

    public Identifier getIdentityId()
    {
        return this.identityId;
    }

    public int getActivityType()
    {
        return this.activityType;
    }

    public long getActivityTimestamp()
    {
        return this.activityTimestamp;
    }

    public Identifier getVersionId()
    {
        return this.versionId;
    }

    public int getGenerationNumber()
    {
        return generationNumber;
    }

    /**
     * Prints one indented line that nests under its DocumentUpdate's log output; the activity type
     * is printed as its raw number.
     */
    public void log(Logger logger, Priority priority)
    {
        logger.log(priority, "      activity: machine=" + this.machineId + " identity=" + this.identityId +
                             " version=" + this.versionId +
                             " type=" + this.activityType +
                             " time=" + this.activityTimestamp + " gen=" + this.generationNumber);
    }

    public String toLogString()
    {
        return RemotableTypes.getTypeName(getMarshalingType());
    }
}
