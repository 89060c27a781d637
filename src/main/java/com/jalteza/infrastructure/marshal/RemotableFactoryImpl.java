/*
 * Base factory that stores a fixed marshaling type given at construction and returns it from
 * getMarshalingType.
 */
package com.jalteza.infrastructure.marshal;

public abstract class RemotableFactoryImpl implements RemotableFactory {
    private final int marshalingType;

    protected RemotableFactoryImpl(int marshalingType) {
        this.marshalingType = marshalingType;
    }

    public int getMarshalingType() {
        return marshalingType;
    }
}
