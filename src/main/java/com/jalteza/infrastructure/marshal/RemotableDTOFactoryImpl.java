/*
 * Base class for DTO factories that stores their marshaling type through RemotableFactoryImpl.
 */
package com.jalteza.infrastructure.marshal;

public abstract class RemotableDTOFactoryImpl
    extends RemotableFactoryImpl
    implements RemotableDTOFactory
{
    protected RemotableDTOFactoryImpl(int objectType) {
        super(objectType);
    }
}
