/*
 * Writes and reads collections as a HOMOGENEOUS_ARRAY tag, then one element-type tag, then the raw
 * list body. Every element of the body is encoded with the single element helper chosen from that
 * tag. A null collection is written as a lone NULL tag. Each instance works in one direction only,
 * and its constructor decides which. The marshaling constructor keeps a NestedMarshalerFactory for
 * remotable elements. The unmarshaling constructor keeps a NestedUnmarshalerFactory and a factory
 * map, which turns an element type code into the factory that rebuilds each element. The fields
 * that belong to the other direction stay null.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

class TypedListMarshalHelper implements MarshalHelper {
    /**
     * The NULL element type is used for an empty or all-null list, so this helper is picked on
     * both sides in that case.
     */
    private static final MarshalHelper nullMarshalHelper = new RawNullMarshalHelper();

    /**
     * Raw, untagged helpers: the element type is written once for the whole list, so no element
     * carries its own tag.
     */
    private static final MarshalHelper integerMarshalHelper = new RawIntegerMarshalHelper();
    private static final MarshalHelper stringMarshalHelper = new RawStringMarshalHelper();
    private static final MarshalHelper identifierMarshalHelper = new RawIdentifierMarshalHelper();
    private final RemotableFactoryMap unmarshalingFactoryMap;

    private final NestedUnmarshalerFactory nestedUnmarshalerFactory;
    private final NestedMarshalerFactory nestedMarshalerFactory;

    /**
     * Marshaling-side constructor. Remotable elements later get a RawRemotableMarshalHelper built
     * from this factory.
     */
    TypedListMarshalHelper(NestedMarshalerFactory nestedMarshalerFactory) {
        this.nestedMarshalerFactory = nestedMarshalerFactory;
        this.nestedUnmarshalerFactory = null;
        this.unmarshalingFactoryMap = null;
    }

    /**
     * Unmarshaling-side constructor. The map resolves an object element type code to the factory
     * that rebuilds each element.
     */
    TypedListMarshalHelper(NestedUnmarshalerFactory nestedUnmarshalerFactory, RemotableFactoryMap unmarshalingFactoryMap) {
        this.nestedMarshalerFactory = null;
        this.nestedUnmarshalerFactory = nestedUnmarshalerFactory;
        this.unmarshalingFactoryMap = unmarshalingFactoryMap;
    }

    /**
     * The element type comes from the first non-null element only, so every element must share it.
     * Example: [null, "a", "b"] gives STRING; an empty or all-null list gives NULL.
     */
    private int getElementType(Collection list) {
        if (list.isEmpty()) {
            return RemotableTypes.NULL;
        }
        Iterator iter = list.iterator();
        Object obj = iter.next();
        while (obj == null && iter.hasNext()) {
            obj = iter.next();
        }
        if (obj == null) {
            return RemotableTypes.NULL;
        }
        if (obj instanceof Integer) {
            return RemotableTypes.INT;
        }
        if (obj instanceof String) {
            return RemotableTypes.STRING;
        }
        if (obj instanceof Identifier) {
            return RemotableTypes.IDENTIFIER;
        }
        if (obj instanceof Remotable) {
            return ((Remotable)obj).getMarshalingType();
        }
        throw new IllegalArgumentException("Lists of " + obj.getClass().getName() + " not currently supported for marshaling");
    }

    /**
     * Maps an element type code to the raw helper for that type. The flag tells which direction
     * the helper is for, because the two directions build remotable helpers differently. Codes for
     * NULL, INT, STRING and IDENTIFIER get shared static helpers. Object type codes get a new
     * RawRemotableMarshalHelper on each call. On the read side, that helper is built with the
     * factory looked up for the type. Any other code throws UnknownObjectTypeException.
     */
    private MarshalHelper getListElementMarshalHelper(int type, boolean forMarshaling) throws IOException {
        if (type == RemotableTypes.NULL) {
            return nullMarshalHelper;
        }
        if (type == RemotableTypes.INT) {
            return integerMarshalHelper;
        }
        if (type == RemotableTypes.STRING) {
            return stringMarshalHelper;
        }
        if (type == RemotableTypes.IDENTIFIER) {
            return identifierMarshalHelper;
        }
        if (RemotableTypes.isObjectType(type)) {
            // Marshaling needs only the nested marshaler factory. The unmarshaling-side map and
            // factory are null on that side.
            if (forMarshaling) {
                return new RawRemotableMarshalHelper(nestedMarshalerFactory);
            }
            RemotableFactory remotableFactory = unmarshalingFactoryMap.getFactory(type);
            return new RawRemotableMarshalHelper(nestedUnmarshalerFactory, remotableFactory);
        }
        throw new UnknownObjectTypeException("List element type: " + type + " not currently supported for unmarshaling");
    }

    /**
     * Example: the list ["a", "b"] is written as HOMOGENEOUS_ARRAY, STRING, then the raw list of
     * the two strings. An empty list is written as HOMOGENEOUS_ARRAY, NULL, then the raw list.
     */
    public void marshal(DirectOutput output, Object obj) throws IOException {
        if (obj == null) {
            output.writeType(RemotableTypes.NULL);
            return;
        }

        // The object must be a Collection; anything else fails this cast with ClassCastException.
        Collection list = (Collection)obj;

        output.writeType(RemotableTypes.HOMOGENEOUS_ARRAY);
        // The first non-null element decides the type, so a mixed list either throws from
        // getElementType or is encoded with a helper that does not match later elements.
        int elementType = getElementType(list);
        output.writeType(elementType);

        MarshalHelper elementMarshalHelper = getListElementMarshalHelper(elementType, true);
        MarshalHelper rawListMarshalHelper = new RawListMarshalHelper(elementMarshalHelper);
        rawListMarshalHelper.marshal(output, list);
    }

    public Object unmarshal(DirectInput input) throws IOException {
        // readType is given HOMOGENEOUS_ARRAY and returns the tag it read. That tag is either
        // HOMOGENEOUS_ARRAY or NULL.
        int type = input.readType(RemotableTypes.HOMOGENEOUS_ARRAY);
        // A null list was written as NULL alone, with no element type after it.
        if (type == RemotableTypes.NULL) {
            return null;
        }

        // Element type written by marshal; for an empty list it is NULL, so the null helper is
        // chosen.
        int elementType = input.readType();
        MarshalHelper elementMarshalHelper = getListElementMarshalHelper(elementType, false);
        MarshalHelper rawListMarshalHelper = new RawListMarshalHelper(elementMarshalHelper);
        return rawListMarshalHelper.unmarshal(input);
    }

    /**
     * Lists are read only through the single-argument unmarshal; reading with a given factory is
     * not supported here.
     */
    public Object unmarshal(DirectInput input, RemotableFactory remotableFactory) throws IOException {
        throw new UnsupportedOperationException();
    }
}
