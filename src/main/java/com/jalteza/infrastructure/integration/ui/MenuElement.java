/*
 * The contract for anything placed in a menu: it must render itself as one string.
 */
package com.jalteza.infrastructure.integration.ui;

public interface MenuElement {
   String serialize();
}
