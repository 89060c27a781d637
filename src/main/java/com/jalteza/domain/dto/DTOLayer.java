/*
 * Marker interface giving the DTO tier its own Layer type.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.layer.Layer;

public interface DTOLayer extends Layer {
                      
}
