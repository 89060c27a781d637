package com.jalteza.infrastructure.identifier;

/**
 *
 * Factory Interface for creating Identifiers.
 */
public interface IdentifierFactory {

   /**
    * create a ww identifier
    *
    * @return ww identifier
    */
   Identifier create();

   /**
    * Create a ww identifier from base64 encoded string
    *
    * @param id base64 encoded identifier
    * @return ww identifier
    */
   Identifier createFromBase64(String id);
}
