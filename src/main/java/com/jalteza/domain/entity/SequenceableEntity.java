package com.jalteza.domain.entity;

/**
 * Represents an Entity that can be sequenced.
 */
public interface SequenceableEntity extends Entity {

    /**
     * Return this Entity's sequence number.
     * @return sequence number
     */
    public int getSequenceNumber();
}
