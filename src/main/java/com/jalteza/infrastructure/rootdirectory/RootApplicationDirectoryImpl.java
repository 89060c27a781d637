package com.jalteza.infrastructure.rootdirectory;

import java.io.File;

/**
 * Implementation of a repository for the root application directory. 
 * This object has no functional purpose other than a placeholder for
 * a configured directory string.
 * <p>
 * If the <code>ice.user.appdir</code> system property is defined,
 * that value will be used to identify the root application directory.
 * If <code>ice.user.appdir</code> is not defined, the value of
 * {@link RootDirectory#DEFAULT_DIRECTORY_NAME} will be used instead.
 */

public class RootApplicationDirectoryImpl
   implements RootApplicationDirectory {

   //////////////////////////
   // Instance fields
   //////////////////////////
   private final File directory;

   ///////////////////////////
   // Public constructor
   ///////////////////////////

   public RootApplicationDirectoryImpl(){
      final String directoryName = System.getProperty(RootDirectory.ROOT_APPLICATION_DIRECTORY_KEY, RootDirectory.DEFAULT_DIRECTORY_NAME);
      this.directory = new File(directoryName);
   }

   /**
    * Returns the root application directory that has been configured
    */
   @Override
   public File getDirectory() {
      return directory;
   }

}
