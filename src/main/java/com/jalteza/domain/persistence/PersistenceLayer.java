package com.jalteza.domain.persistence;

import com.jalteza.infrastructure.layer.Layer;

/**
 * This interface provides the contract for any layer that identifies the use of persistence
 * services. It is the anchor point for service registration. The layer provides boolean
 * determinations of some of the key types of persistence management. These values should be set
 * in the properties file associated with the layer.
 */
public interface PersistenceLayer extends Layer {

    /**
     * Report whether persistence is managed via JDBC.
     * 
     * @return true if JDBC based, otherwise false.
     */
    boolean isJDBC();

    /**
     * Report whether JDBC or file system managed persistence is managed via Oracle Berkley db.
     * 
     * @return true if BDB based, otherwise false.
     */
    boolean isBDB();
}
