/*
 * Adds no methods to EntityFactory; EmailEntityFactory extends it.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;

public interface FileEntityFactory extends EntityFactory {

}
