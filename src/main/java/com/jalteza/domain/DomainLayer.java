package com.jalteza.domain;

import com.jalteza.infrastructure.layer.Layer;

/**
 * The domain layer contains the domain objects and their data access through its persistence layer.
 * 
 */
public interface DomainLayer extends Layer {
	// no interface methods
}
