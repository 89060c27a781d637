package com.jalteza.infrastructure.ui;

/**
 * The <code>Model</code> interface marks an object that defines a model
 * that can be "viewed" by UI components.
 * 
 *
 */
public interface Model {

}
