/*
 * An interface declaring a single no-argument method, foo.
 */
package com.jalteza.infrastructure.layer;

public interface IgnorableManagedLifeCycle {

   public void foo();
}
