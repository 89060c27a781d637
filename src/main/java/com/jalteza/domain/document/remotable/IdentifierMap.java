/*
 * Assigns compact int indexes to identifiers so other data can refer to an identifier by position.
 * getIndex hands out indexes in first-use order, and only the identifier list is sent. The stream
 * constructor rebuilds the reverse map from list positions, so indexes match on both ends.
 */
package com.jalteza.domain.document.remotable;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Sends identifiers in a list with a int 'index' that can be referenced by other objects.
 *
 *
 */
public class IdentifierMap
    implements Remotable
{
    public static final RemotableFactory FACTORY =
        new RemotableFactoryImpl(-38) {
            public Remotable unmarshal(Unmarshaler unmarshaler)
                throws IOException {
                return new IdentifierMap(unmarshaler);
            }
        };

    private final List idList;
    /**
     * Reverse lookup from an identifier to its position in idList, kept in step with the list by
     * getIndex.
     */
    private final Map idToIndexMap;

    public IdentifierMap()
    {
        this.idList = new ArrayList();
        this.idToIndexMap = new HashMap();
    }

    private IdentifierMap(Unmarshaler unmarshaler)
        throws IOException
    {
        this.idList = unmarshaler.readList();

        // Position i in the received list becomes index i.
        this.idToIndexMap = new HashMap(this.idList.size());
        for (int i=0; i<idList.size(); i++) {
            this.idToIndexMap.put(idList.get(i), new Integer(i));
        }
    }

    public void marshal(Marshaler marshaler)
        throws IOException
    {
        marshaler.writeList(this.idList);
    }

    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

    // ------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------
    public int getIndex(Identifier id)
    {
        // An unknown identifier gets the next index, equal to the current list size, and is
        // appended; e.g. asking for A, B, A returns 0, 1, 0. The method both queries and grows the
        // map.
        Integer value = (Integer)this.idToIndexMap.get(id);
        if (value == null) {
            value = new Integer(idList.size());
            this.idToIndexMap.put(id,value);
            this.idList.add(id);
        }

        return value;
    }

    /**
     * Returns null for an index at or beyond the list size rather than throwing.
     */
    public Identifier getId(int index)
    {
        return (index >= this.idList.size()) ? null : (Identifier)this.idList.get(index);
    }

    /**
     * True for any index below the number of identifiers assigned so far.
     */
    public boolean containsIndex(int index)
    {
        return (index < this.idList.size());
    }

    public String toLogString()
    {
        return RemotableTypes.getTypeName(getMarshalingType());
    }
}
