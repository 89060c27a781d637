package com.jalteza.domain.update;

import com.jalteza.infrastructure.lifecycle.ShutdownException;

/**
 * An <kbd>InstallFailedException</kbd> indicates that the installation of an update did not
 * succeed.
 *
 * @see ApplicationUpdateService
 */
public class InstallFailedException
      extends ShutdownException
{
   /**
    * This extends ShutdownException, so handlers for that type also catch failed installs.
    */
   public InstallFailedException(String message)
   {
      super(message);
   }
}
