package com.jalteza.infrastructure.rootdirectory;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.io.File;

/**
 * Service that provides a top level directory for storing configuration
 * information. The physical location for this directory must be established
 * in a platform specific way.
 */

public interface RootDirectory
   extends ManagedLifeCycle {

   //////////////////////
   //Public Statics

   public final static String ROOT_APPLICATION_DIRECTORY_KEY = "ice.user.appdir";
   public final static String DEFAULT_APPLICATION_DIRECTORY_KEY = "nextpage.default.application.directory";

   public final static String DEFAULT_DIRECTORY_NAME = System.getProperty("user.home") +
                                                       File.separatorChar +
                                                       "Application Data" +
                                                       File.separatorChar +
                                                       "NextPage" +
                                                       File.separatorChar +
                                                       "data";

   /**
    * Returns the directory that is associated with this service.
    */

   public File getApplicationDirectory();

   /**
    * Gets the default directory used for the root directory. If the system property
    * '<code>ice.user.appdir</code>' is not present, this will be the root directory.
    * <p>
    * During startup, this directory, if bootstrapping populated an empty
    * root directory, may be used as a source of initial property values.
    */
   public File getDefaultRootApplicationDirectory();

   /**
    * Returns directory that may be used for staging files that must be preserved (do not want 
    * to delete in another location)
    */
   public File getPreservedStagingDirectory();

   /**
    * Get the directory which is used for temporary storage of Email attachments after parsing the MIME message
    */
   public File getEmailStagingDirectory();
}
