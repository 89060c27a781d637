/*
 * Holds an ordered pair of document versions, source and destination, each given by a document id,
 * a version id and a positive sequence number, plus a flag that isPredecessor reports. Every field
 * is final and set once in the constructor, which rejects null ids and sequence numbers below 1.
 * Nothing here checks that the two sides are actually related or which one comes first; the flag
 * is stored as given. equals and hashCode cover all seven fields, so two pairs with the same sides
 * but opposite flags are different keys. The getters hand back the stored values unchanged.
 */
package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

/**
 * Class DescriptorVersionPairImpl provides a default implementation of the {@link com.jalteza.domain.registration.DescriptorVersionPair} interface.
 *
 */
public class DescriptorVersionPairImpl implements DescriptorVersionPair
{
    /**
     * Multiplier applied at each step of hashCode.
     */
    private static final int HASH_CODE_ID = 29;

    private final Identifier sourceDocumentId;
    private final Identifier sourceVersionId;
    private final int sourceSequenceNumber;
    private final Identifier destDocumentId;
    private final Identifier destVersionId;
    private final int destSequenceNumber;
    private final boolean isPredecessor;

    /**
     * isPredecessor is accepted without any check, and the source and destination may name the
     * same document.
     */
    public DescriptorVersionPairImpl(Identifier sourceDocumentId, Identifier sourceVersionId, int sourceSequenceNumber,
                                     Identifier destDocumentId, Identifier destVersionId, int destSequenceNumber, boolean isPredecessor)
    {
        Verify.argument(sourceDocumentId != null);
        Verify.argument(sourceVersionId != null);
        Verify.argument(sourceSequenceNumber > 0);
        Verify.argument(destDocumentId != null);
        Verify.argument(destVersionId != null);
        Verify.argument(destSequenceNumber > 0);

        this.sourceDocumentId = sourceDocumentId;
        this.sourceVersionId = sourceVersionId;
        this.sourceSequenceNumber = sourceSequenceNumber;
        this.destDocumentId = destDocumentId;
        this.destVersionId = destVersionId;
        this.destSequenceNumber = destSequenceNumber;
        this.isPredecessor = isPredecessor;
    }

    public Identifier getSourceDocumentId()
    {
        return sourceDocumentId;
    }

    public Identifier getSourceVersionId()
    {
        return sourceVersionId;
    }

    public int getSourceSequenceNumber()
    {
        return sourceSequenceNumber;
    }

    public Identifier getDestDocumentId()
    {
        return destDocumentId;
    }

    public Identifier getDestVersionId()
    {
        return destVersionId;
    }

    public int getDestSequenceNumber()
    {
        return destSequenceNumber;
    }

    public boolean isPredecessor()
    {
        return isPredecessor;
    }

    /**
     * The int fields are compared first because they are the cheapest checks; the identifiers need
     * no null checks because the constructor rejects null.
     */
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }

        if(!(o instanceof DescriptorVersionPairImpl))
        {
            return false;
        }

        final DescriptorVersionPairImpl descriptorVersionPair = (DescriptorVersionPairImpl) o;

        if (destSequenceNumber != descriptorVersionPair.destSequenceNumber) return false;
        if (sourceSequenceNumber != descriptorVersionPair.sourceSequenceNumber) return false;
        if (!destDocumentId.equals(descriptorVersionPair.destDocumentId)) return false;
        if (!destVersionId.equals(descriptorVersionPair.destVersionId)) return false;
        if (!sourceDocumentId.equals(descriptorVersionPair.sourceDocumentId)) return false;
        if (!sourceVersionId.equals(descriptorVersionPair.sourceVersionId)) return false;
        if (isPredecessor != descriptorVersionPair.isPredecessor) return false;

        return true;
    }

    /**
     * The fields are folded in declaration order. For example, if every identifier hashes to 0,
     * with source sequence 1, destination sequence 2 and isPredecessor true, the result goes 0, 0,
     * 1, 29, 841, 24391, and the last step gives 24391 * 29 + 1 = 707340.
     */
    public int hashCode()
    {
        int result;
        final int sourceDocumentKeyHashCode = sourceDocumentId.hashCode();
        result = sourceDocumentKeyHashCode;
        final int sourceVersionHashCode = sourceVersionId.hashCode();
        result = HASH_CODE_ID * result + sourceVersionHashCode;
        result = HASH_CODE_ID * result + sourceSequenceNumber;
        final int destDocumentKeyHashCode = destDocumentId.hashCode();
        result = HASH_CODE_ID * result + destDocumentKeyHashCode;
        final int destVersionHashCode = destVersionId.hashCode();
        result = HASH_CODE_ID * result + destVersionHashCode;
        result = HASH_CODE_ID * result + destSequenceNumber;
        // The flag is added as 1 or 0, so swapping it changes the code while the other fields stay
        // the same.
        return HASH_CODE_ID * result + (isPredecessor ? 1 : 0);
    }

    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("DescriptorVersionPairImpl{");
        sb.append(", sourceDocumentId=").append(sourceDocumentId);
        sb.append(", sourceVersionId=").append(sourceVersionId);
        sb.append(", sourceSequenceNumber=").append(sourceSequenceNumber);
        sb.append(", destDocumentId=").append(destDocumentId);
        sb.append(", destVersionId=").append(destVersionId);
        sb.append(", destSequenceNumber=").append(destSequenceNumber);
        sb.append(", isPredecessor=").append(isPredecessor);
        sb.append('}');
        return sb.toString();
    }
}
