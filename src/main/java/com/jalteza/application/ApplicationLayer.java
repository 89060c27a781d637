/*
 * Marker type for the application layer; it adds nothing to Layer.
 */
package com.jalteza.application;

import com.jalteza.infrastructure.layer.Layer;

public interface ApplicationLayer extends Layer {
}
