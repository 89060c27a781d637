package com.jalteza.domain.update;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

public interface ApplicationUpdateService extends ManagedLifeCycle 
{
   boolean isNormal();
   boolean isDeferred();
   boolean isDownloading();
   boolean isInstalling();
   boolean isInstallDeferred();
   boolean isInstallDeclined();

   /**
    * Cancels the current update.
    */
   void cancelUpdate();

   /**
    * Initiates the software update process.
    */
   void checkForUpdate();
   
   /**
    * Installs the update that is ready waiting.
    */
   void installUpdate();
   boolean isNetworkAvailable();
   /**
    * The duration is a long. This interface fixes no unit or range for it, so each implementation
    * defines both.
    */
   void postpone(long duration);
}
