/*
 * Builds the client's infrastructure layer by handing a list of sublayer classes and a fixed list
 * of service classes to the LayerImpl constructor, and supplies InfrastructureContextImpl as the
 * context for an owning layer. The no-argument constructor delegates to the array constructor with
 * an empty sublayer list, and both constructors always use the same default services. The static
 * Class fields act as a lazily filled cache for getDefaultServiceClasses, which reads each field
 * and stores the matching class literal into it when it is still null.
 */
package com.jalteza.infrastructure;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.infrastructure.layer.LayerImpl;

/**
 * The basic infrastructure layer for all parallel infrastructure layer
 * implementations in the client.
 */
public class InfrastructureClientLayerImpl
   extends LayerImpl implements InfrastructureLayer
{
   /**
    * Each of these package-visible static fields holds one class literal for
    * getDefaultServiceClasses. It stays null until that method first runs and assigns it, and
    * later calls return the stored value. Because the fields are neither private nor final, code
    * in this package can assign a different class before the first call, and that class is then
    * placed in the service list instead of the default.
    */
   static Class rootApplicationDirectoryImplClass;

   static Class infrastructureResourceServiceImplClass;

   static Class rootDirectoryImplClass;

   static Class loggingServiceImplClass;

   static Class loggingPreferenceManagerImplClass;

   static Class aiPreferenceManagerImplClass;

   static Class systemPreferenceManagerImplClass;

   static Class fileUploaderImplClass;

   static Class eventBusImplClass;

   static Class userPreferenceManagerImplClass;

   static Class userDataManagerImplClass;

   static Class windowsIdentifierFactoryClass;

   static Class globalThreadPoolImplClass;

   static Class compressedFileArchiveClass;

   static Class integrationServiceImplClass;

   static Class timerServiceImplClass;

   /**
    * The simple and Win32 secret store classes each get their own field and array entry, so the
    * default list contains both classes.
    */
   static Class simpleSecretStoreClass;

   static Class win32SecretStoreClass;

   static Class keyManagerImplClass;

   static Class httpBasicTransportImplClass;

   /**
    * The HTTPS and HTTP message transport classes come in pairs, each with its own field, so both
    * variants of each transport are in the default list.
    */
   static Class httpsIdentityServiceMessageTransportClass;

   static Class httpIdentityServiceMessageTransportClass;

   static Class httpsRatificationMessageTransportClass;

   static Class httpRatificationMessageTransportClass;

   static Class remotableFactoryMapImplClass;

   static Class marshalServiceImplClass;

   static Class unitOfWorkManagerClass;

   static Class workServiceImplClass;

   static Class networkAddressMonitorImplClass;

   static Class synchronousExecutionServiceImplClass;

   static Class infrastructureMacroFactoryImplClass;

   /**
    * Creates a new <kbd>InfrastructureClientLayerImpl</kbd> with the
    * default sublayers and default services.
    *
    * @see #getDefaultSublayerClasses()
    * @see #getDefaultServiceClasses()
    */
   public InfrastructureClientLayerImpl()
   {
      // getDefaultSublayerClasses returns an empty array, so a layer built this way has no
      // sublayers but still gets the full default service list.
      this( getDefaultSublayerClasses() );
   }

   /**
    * Creates a new <kbd>InfrastructureClientLayerImpl</kbd> with the
    * specified sublayers and the default services.
    *
    * @param sublayers the sublayers the layer is to contain, as classes
    *        implementing the registration key for the sublayer (such as a layer
    *        interface).
    * @see #getDefaultServiceClasses()
    */
   public InfrastructureClientLayerImpl( Class[] sublayers )
   {
      // Only the sublayers can be chosen by the caller. The services always come from
      // getDefaultServiceClasses, which builds a new array on each call, so one layer's array is
      // never shared with another's.
      super( sublayers, getDefaultServiceClasses() );
   }

   /**
    * Returns the classes of the default sublayers of this layer.
    *
    * @return the classes of the default sublayers of this layer.
    */
   public static Class[] getDefaultSublayerClasses()
   {
      // A new zero-length array is returned on every call, so a caller can change the result
      // without affecting later callers.
      return new Class[]
         {
         };
   }

   /**
    * Returns the default services for this layer.
    *
    * @return the default services for this layer.
    */
   public static Class[] getDefaultServiceClasses()
   {
      // The array has 31 entries, one per cache field, in the same order as the fields are
      // declared. Each entry uses the same pattern. For example, on the first call
      // rootApplicationDirectoryImplClass is null, so RootApplicationDirectoryImpl.class is
      // assigned to it and placed at index 0. On a later call the field is non-null and its stored
      // value is used as it is. No lock guards these fields, so two threads making the first call
      // at once may both assign the same literal.
      return new Class[]
         {
            rootApplicationDirectoryImplClass != null ? rootApplicationDirectoryImplClass : ( rootApplicationDirectoryImplClass = com.jalteza.infrastructure.rootdirectory.RootApplicationDirectoryImpl.class ),
            infrastructureResourceServiceImplClass != null ? infrastructureResourceServiceImplClass : ( infrastructureResourceServiceImplClass = com.jalteza.infrastructure.resource.InfrastructureResourceServiceImpl.class ),
            rootDirectoryImplClass != null ? rootDirectoryImplClass : ( rootDirectoryImplClass = com.jalteza.infrastructure.rootdirectory.RootDirectoryImpl.class ),
            loggingServiceImplClass != null ? loggingServiceImplClass : ( loggingServiceImplClass = com.jalteza.infrastructure.logging.LoggingServiceImpl.class ),
            loggingPreferenceManagerImplClass != null ? loggingPreferenceManagerImplClass : ( loggingPreferenceManagerImplClass = com.jalteza.infrastructure.preference.LoggingPreferenceManagerImpl.class ),
            aiPreferenceManagerImplClass != null ? aiPreferenceManagerImplClass : ( aiPreferenceManagerImplClass = com.jalteza.infrastructure.preference.AIPreferenceManagerImpl.class ),
            systemPreferenceManagerImplClass != null ? systemPreferenceManagerImplClass : ( systemPreferenceManagerImplClass = com.jalteza.infrastructure.preference.SystemPreferenceManagerImpl.class ),
            fileUploaderImplClass != null ? fileUploaderImplClass : ( fileUploaderImplClass = com.jalteza.infrastructure.network.ftp.FileUploaderImpl.class ),
            eventBusImplClass != null ? eventBusImplClass : ( eventBusImplClass = com.jalteza.infrastructure.event.EventBusImpl.class ),
            userPreferenceManagerImplClass != null ? userPreferenceManagerImplClass : ( userPreferenceManagerImplClass = com.jalteza.infrastructure.preference.UserPreferenceManagerImpl.class ),
            userDataManagerImplClass != null ? userDataManagerImplClass : ( userDataManagerImplClass = com.jalteza.infrastructure.preference.UserDataManagerImpl.class ),
            windowsIdentifierFactoryClass != null ? windowsIdentifierFactoryClass : ( windowsIdentifierFactoryClass = com.jalteza.infrastructure.identifier.WindowsIdentifierFactory.class ),
            globalThreadPoolImplClass != null ? globalThreadPoolImplClass : ( globalThreadPoolImplClass = com.jalteza.infrastructure.util.GlobalThreadPoolImpl.class ),
            compressedFileArchiveClass != null ? compressedFileArchiveClass : ( compressedFileArchiveClass = com.jalteza.infrastructure.filearchive.CompressedFileArchive.class ),
            integrationServiceImplClass != null ? integrationServiceImplClass : ( integrationServiceImplClass = com.jalteza.infrastructure.integration.IntegrationServiceImpl.class ),
            timerServiceImplClass != null ? timerServiceImplClass : ( timerServiceImplClass = com.jalteza.infrastructure.util.TimerServiceImpl.class ),
            simpleSecretStoreClass != null ? simpleSecretStoreClass : ( simpleSecretStoreClass = com.jalteza.infrastructure.security.SimpleSecretStore.class ),
            win32SecretStoreClass != null ? win32SecretStoreClass : ( win32SecretStoreClass = com.jalteza.infrastructure.security.Win32SecretStore.class ),
            keyManagerImplClass != null ? keyManagerImplClass : ( keyManagerImplClass = com.jalteza.infrastructure.security.KeyManagerImpl.class ),
            httpBasicTransportImplClass != null ? httpBasicTransportImplClass : ( httpBasicTransportImplClass = com.jalteza.infrastructure.network.global.http.HttpBasicTransportImpl.class ),
            httpsIdentityServiceMessageTransportClass != null ? httpsIdentityServiceMessageTransportClass : ( httpsIdentityServiceMessageTransportClass = com.jalteza.infrastructure.network.remotable.HTTPSIdentityServiceMessageTransport.class ),
            httpIdentityServiceMessageTransportClass != null ? httpIdentityServiceMessageTransportClass : ( httpIdentityServiceMessageTransportClass = com.jalteza.infrastructure.network.remotable.HTTPIdentityServiceMessageTransport.class ),
            httpsRatificationMessageTransportClass != null ? httpsRatificationMessageTransportClass : ( httpsRatificationMessageTransportClass = com.jalteza.infrastructure.network.remotable.HTTPSRatificationMessageTransport.class ),
            httpRatificationMessageTransportClass != null ? httpRatificationMessageTransportClass : ( httpRatificationMessageTransportClass = com.jalteza.infrastructure.network.remotable.HTTPRatificationMessageTransport.class ),
            remotableFactoryMapImplClass != null ? remotableFactoryMapImplClass : ( remotableFactoryMapImplClass = com.jalteza.infrastructure.marshal.RemotableFactoryMapImpl.class ),
            marshalServiceImplClass != null ? marshalServiceImplClass : ( marshalServiceImplClass = com.jalteza.infrastructure.marshal.MarshalServiceImpl.class ),
            unitOfWorkManagerClass != null ? unitOfWorkManagerClass : ( unitOfWorkManagerClass = com.jalteza.infrastructure.work.UnitOfWorkManager.class ),
            workServiceImplClass != null ? workServiceImplClass : ( workServiceImplClass = com.jalteza.infrastructure.work.WorkServiceImpl.class ),
            networkAddressMonitorImplClass != null ? networkAddressMonitorImplClass : ( networkAddressMonitorImplClass = com.jalteza.infrastructure.network.NetworkAddressMonitorImpl.class ),
            synchronousExecutionServiceImplClass != null ? synchronousExecutionServiceImplClass : ( synchronousExecutionServiceImplClass = com.jalteza.infrastructure.work.command.SynchronousExecutionServiceImpl.class ),
            infrastructureMacroFactoryImplClass != null ? infrastructureMacroFactoryImplClass : ( infrastructureMacroFactoryImplClass = com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl.class )
         };
   }

   /**
    * Each call creates a new InfrastructureContextImpl bound to the given owningLayer. The panic
    * values in that class are held in one static map shared by every instance, so disposing any
    * one of these contexts clears the panic values for all of them.
    */
   protected Context createContext( Layer owningLayer )
   {
      return new InfrastructureContextImpl( owningLayer );
   }

}
