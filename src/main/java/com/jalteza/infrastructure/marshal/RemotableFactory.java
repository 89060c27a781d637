package com.jalteza.infrastructure.marshal;

import java.io.IOException;

/**
 * The marshaling type is the factory's key in RemotableFactoryMap; a later factory with the same
 * type replaces an earlier one there.
 */
public interface RemotableFactory {
    /**
     * Returns the type of remotable object produced by this factory.
     *
     * @return object type
     */
    int getMarshalingType();

    /**
     * Constructs and unmarshals a remotable object from the unmarshaler's input data.
     *
     * @param unmarshaler unmarshaler
     * @return remotable object unmarshaled from the input data.
     * @throws IOException Unmarshaling error
     */
    Remotable unmarshal(Unmarshaler unmarshaler) throws IOException;
}
