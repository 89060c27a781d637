/*
 * Writes and reads single remotables as their own marshaling type code followed by the body, which
 * RawRemotableMarshalHelper handles. A null remotable is written as a lone NULL tag. One
 * constructor prepares an instance for writing and the other for reading; the reading constructor
 * also keeps the factory map. The unmarshal without a factory picks the factory from the type code
 * on the wire. The other unmarshal is given a factory and expects that factory's type code.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

class TypedRemotableMarshalHelper implements MarshalHelper {
    /**
     * Null in a marshaling instance, so only the reading constructor's instances can run the
     * factory-less unmarshal.
     */
    protected final RemotableFactoryMap unmarshalingFactoryMap;
    protected final RawRemotableMarshalHelper rawRemotableMarshalHelper;

    TypedRemotableMarshalHelper(NestedMarshalerFactory nestedMarshalerFactory) {
        rawRemotableMarshalHelper = new RawRemotableMarshalHelper(nestedMarshalerFactory);
        unmarshalingFactoryMap = null;
    }

    TypedRemotableMarshalHelper(NestedUnmarshalerFactory nestedUnmarshalerFactory, RemotableFactoryMap unmarshalingFactoryMap) {
        rawRemotableMarshalHelper = new RawRemotableMarshalHelper(nestedUnmarshalerFactory);
        this.unmarshalingFactoryMap = unmarshalingFactoryMap;
    }

    /**
     * The remotable's own getMarshalingType is written, so a reader can pick the right factory
     * without knowing the class ahead of time.
     */
    public void marshal(DirectOutput output, Object obj) throws IOException {
        Remotable remotable = (Remotable)obj;
        if (remotable == null) {
            output.writeType(RemotableTypes.NULL);
            return;
        }

        output.writeType(remotable.getMarshalingType());
        rawRemotableMarshalHelper.marshal(output, remotable);
    }

    public Object unmarshal(DirectInput input) throws IOException {
        // OBJECT_TYPE_ANY accepts any type code
        int type = input.readType(RemotableTypes.OBJECT_TYPE_ANY);
        if (type == RemotableTypes.NULL) {
            return null;
        }

        // The type code read from the wire selects the factory, for example the FACTORY entry a
        // RemotableFactoryMapImpl lists for that class.
        RemotableFactory factory = unmarshalingFactoryMap.getFactory(type);
        // The assert is checked only when assertions are enabled. Without them, a null factory
        // goes on to the raw helper.
        assert(factory != null);

        return rawRemotableMarshalHelper.unmarshal(input, factory);
    }

    public Object unmarshal(DirectInput input, RemotableFactory remotableFactory) throws IOException {
        // The caller already knows the class, so the tag must match the factory's marshaling type
        // or be NULL.
        int type = input.readType(remotableFactory.getMarshalingType());
        if (type == RemotableTypes.NULL) {
            return null;
        }

        return rawRemotableMarshalHelper.unmarshal(input, remotableFactory);
    }
}
