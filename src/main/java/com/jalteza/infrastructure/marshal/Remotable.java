package com.jalteza.infrastructure.marshal;

import java.io.IOException;

/**
 * A remotable class is data that can be safely exchanged with a potentially malicious user
 * agent.  Remotables are data records that contain only Java primitive types, Strings, byte
 * arrays and, optionally, other remotables.
 */
public interface Remotable {
    /**
     * A mechanism to determine a specific subclass type for remote marshaling/unmarshaling.
     * All remotables must have a globally unique ID.  This is used by the unmarshaling code
     * to distinguish different subclasses and select the correct unmarshaling logic for the
     * input data.
     *
     * @return remote type
     */
    int getMarshalingType();

    /**
     * Marshals the object, writing all of its data out in a fixed order.  All non-transient
     * fields must be marshaled using the marshaler.
     *
     * @param marshaler marshaler
     * @throws IOException IO failure
     */
    void marshal(Marshaler marshaler) throws IOException;

    /**
     * Returns a string that presents the contents of the object in a safe manner.
     * THE METHOD MUST NOT INCLUDE ANY SENSITIVE (SECURITY INFORMATION IN THE OUTPUT).
     *
     * @return loggable content of the object
     */
    String toLogString();
}
