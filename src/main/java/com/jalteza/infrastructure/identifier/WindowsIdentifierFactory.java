/*
 * Creates identifiers from Windows UUID bytes and rebuilds them from base64 text. create asks
 * WindowsUUIDFactory for a new UUID and wraps its byte array in an IdentifierImpl.
 * createFromBase64 decodes through IdentifierImpl's string constructor. getInstance hands out one
 * shared instance built when the class loads, and getRegistrationKey reports
 * IdentifierFactory.class as its key.
 */
package com.jalteza.infrastructure.identifier;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.os.windows.WindowsUUID;
import com.jalteza.infrastructure.os.windows.WindowsUUIDFactory;

/**
 * implementation of the {@link com.jalteza.infrastructure.identifier.IdentifierFactory} interface.
 * This implementation uses the windows UUID API to generate unique identifiers.
 */
public class WindowsIdentifierFactory extends ManagedLifeCycleImpl implements IdentifierFactory {

   private static WindowsIdentifierFactory windowsIdentifierFactory = new WindowsIdentifierFactory(null);

   /**
    * Default constructor.
    * @param context unused
    */
   public WindowsIdentifierFactory(InfrastructureContext context) {
   }

   /**
    * {@inheritDoc}
    */
   public Identifier create() {
      WindowsUUID windowsUUID = WindowsUUIDFactory.createWindowsUUID();
      byte[] idBytes = windowsUUID.getBytes();
      // IdentifierImpl keeps this array by reference rather than copying it.
      return new IdentifierImpl(idBytes);
   }

   /**
    * {@inheritDoc}
    */
   public Identifier createFromBase64(String base64Id) {
      // Null and empty input give null instead of an identifier with no bytes.
      if (base64Id == null || base64Id.equals("")) {
         return null;
      } else {
         return new IdentifierImpl(base64Id);
      }
   }

   /**
    * {@inheritDoc}
    */
   public Class getRegistrationKey() {
      return IdentifierFactory.class;
   }

   public static IdentifierFactory getInstance()
   {
      return windowsIdentifierFactory;
   }
}
