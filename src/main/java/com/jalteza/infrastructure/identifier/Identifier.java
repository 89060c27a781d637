package com.jalteza.infrastructure.identifier;

/**
 * Required Identifier object functionality.
 *
 * This interface should be implemented in subclasses rather than extending @link IdentifierImpl directly.
 */
public interface Identifier {
   /**
    * returns the bytes for the identifier
    * @return byte array
    */
   byte[] getBytes();

   /**
    * returns base64 representation of the Identifier as a string
    * @return a base64 string
    */
   String toBase64String();

   /**
    * returns a file safe name for the identifier
    * @return a file safe name for identifier
    */
   String getFileName();

   /**
    * Redeclared to make value equality part of the contract; equal identifiers must also return
    * equal hash codes.
    */
   boolean equals(Object obj);

   int hashCode();
}
