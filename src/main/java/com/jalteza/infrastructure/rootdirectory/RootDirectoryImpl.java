package com.jalteza.infrastructure.rootdirectory;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContextImpl;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * Implementation of the RootDirectory service, a service that provides a
 * top level directory for storing configuration information. The physical
 * location for this directory must be established in a platform specific way.
 */

public class RootDirectoryImpl
   extends ManagedLifeCycleImpl
   implements RootDirectory {

   private static final Logger logger = Logger.getLogger(RootDirectoryImpl.class);

   /////////////////////////
   // Instance fields
   /////////////////////////

   private File defaultApplicationDirectory;
   private final RootApplicationDirectory rootApplicationDirectory;
   private File   NextPageDirectoryLock;
   private FileOutputStream NextPageDirectoryLock_os;
   private FileChannel NextPageDirectoryLock_fc;
   private FileLock     NextPageDirectoryLock_fl;
   private static final String PRESERVED_STAGING_DIR = "temp";
   private static final String MAIL_STAGING_DIRECTORY = "MailAttachment";

   /////////////////////////
   // Public Constructor(s)
   /////////////////////////

   public RootDirectoryImpl(RootApplicationDirectory rootApplicationDirectory) {
      Verify.argumentNotNull(rootApplicationDirectory, "rootApplicationDirectory");
      this.rootApplicationDirectory = rootApplicationDirectory;
   }

   //////////////////////////////
   // Implementation of ManagedLifeCycle.
   //////////////////////////////

   /**
    * Returns the application directory that has been configured.
    */
   public File getApplicationDirectory(){
      return rootApplicationDirectory.getDirectory();
   }

   /**
    * Validates and reports the current configuration of the os specific locations
    * and ensures that the physical directories are created.
    */
   @Override
   protected void doInitialize(String tag) {
      super.doInitialize(tag);

      defaultApplicationDirectory = new File(DEFAULT_DIRECTORY_NAME);

      InfrastructureContextImpl.putPanicValue(DEFAULT_APPLICATION_DIRECTORY_KEY, defaultApplicationDirectory);
      logger.info("NextPage default directory: " + defaultApplicationDirectory.getAbsolutePath());

      InfrastructureContextImpl.putPanicValue(ROOT_APPLICATION_DIRECTORY_KEY, rootApplicationDirectory);
      logger.info("NextPage root directory: " + rootApplicationDirectory.getDirectory().getAbsolutePath());


      defaultApplicationDirectory.mkdirs();
      rootApplicationDirectory.getDirectory().mkdirs();
      lockRootDirectory();
   }
   @Override
   protected void doStop() {
      unlockRootDirectory();
   }
   /**
    * Gets the default directory used for the root directory. If the system property
    * '<code>ice.user.appdir</code>' is not present, this will be the root directory.
    * <p>
    * During startup, this directory, if bootstrapping populated an empty
    * root directory, may be used as a source of initial property values.
    */
   public File getDefaultRootApplicationDirectory(){
      Verify.state(hasBeenInitialized(), "Cannot call this method until service is initialized");
      return defaultApplicationDirectory;
   }


   // Locks the root directory. If the directory has already been locked,
   // this method throws a ProcessAlreadyRunningFailureException.
   private void lockRootDirectory() {
      try {
         this.NextPageDirectoryLock = new File(rootApplicationDirectory.getDirectory(), "NextPageDirectoryLock");
         NextPageDirectoryLock_os = new FileOutputStream(this.NextPageDirectoryLock);
         NextPageDirectoryLock_fc = NextPageDirectoryLock_os.getChannel();
         NextPageDirectoryLock_fl = NextPageDirectoryLock_fc.tryLock();
         if (NextPageDirectoryLock_fl == null) {
            NextPageDirectoryLock_os.close();
            final String msg = rootApplicationDirectory.getDirectory().getAbsolutePath()
                  + " is locked. Is another NextPage process running?";
            throw new ProcessAlreadyRunningFailureException(msg);
         }
      }
      catch (IOException e) {
         if (NextPageDirectoryLock_os != null) {
            try {
               NextPageDirectoryLock_os.close();
            }
            catch (IOException ignored) {
            }
         }
         throw new SystemFailureException(
               "Could not lock NextPageDirectoryLock file: ",
               e);
      }
   }

   private void unlockRootDirectory() {
      if ((NextPageDirectoryLock_fl != null) && NextPageDirectoryLock_fl.isValid()) {
         try {
            NextPageDirectoryLock_fl.release();
            NextPageDirectoryLock_fc.close();
            NextPageDirectoryLock_os.close();
         }
         catch (IOException e) {
            throw new SystemFailureException("Could not unlock NextPageDirectoryLock file: ", e);
         }
      }
   }

   //////////////////////////////
   // Implementation of Service.
   //////////////////////////////

   public Class getRegistrationKey(){
      return RootDirectory.class;
   }

   public File getPreservedStagingDirectory(){
      return new File(rootApplicationDirectory.getDirectory(), PRESERVED_STAGING_DIR);
   }

   public File getEmailStagingDirectory() {
       return new File(rootApplicationDirectory.getDirectory(), MAIL_STAGING_DIRECTORY);

   }
}
