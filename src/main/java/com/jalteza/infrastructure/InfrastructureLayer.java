package com.jalteza.infrastructure;

import com.jalteza.infrastructure.layer.Layer;

/**
 * The common layer interface for all infrastructure layer implementations.
 */
public interface InfrastructureLayer
      extends Layer
{
}
