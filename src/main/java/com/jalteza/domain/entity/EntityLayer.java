package com.jalteza.domain.entity;

import com.jalteza.infrastructure.layer.Layer;

/**
 * Domain layer for entity management.
 */
public interface EntityLayer
        extends Layer {

}
