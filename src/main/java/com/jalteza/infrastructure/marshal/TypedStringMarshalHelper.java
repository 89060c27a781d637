package com.jalteza.infrastructure.marshal;

class TypedStringMarshalHelper extends TypedMarshalHelper {
    TypedStringMarshalHelper() {
        super(new RawStringMarshalHelper());
    }

    protected int getType() {
        return 11;
    }
}
