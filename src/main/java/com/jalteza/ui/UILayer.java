package com.jalteza.ui;

import com.jalteza.infrastructure.layer.Layer;

/**
 * A layer that provides user interface for the application.
 */
public interface UILayer extends Layer {
}
