package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The marshal service provides a marshaling interface for {@link Remotable}
 * objects.
 */
public interface MarshalService
  extends ManagedLifeCycle
{
  /**
   * The major version number used in the marshaling output.
   */
  short PROTOCOL_MAJOR_VERSION = 1;
  
  /**
   * The minor version number used in the marshaling output.
   */
  short PROTOCOL_MINOR_VERSION = 3;
  
  /**
   * Evaluates to "1.3". readHeader accepts only streams whose major and minor numbers both equal
   * these constants. Changing either makes data marshaled under the old numbers fail with
   * IncompatibleProtocolException.
   */
  String PROTOCOL_VERSION_STRING
    = PROTOCOL_MAJOR_VERSION + "." + PROTOCOL_MINOR_VERSION;
  
  /**
   * Marshals the given object to a byte array.
   * 
   * @param remotable the object to be marshaled
   * @return a byte array representing the object
   * @throws IOException
   */
  byte[] marshal(Remotable remotable)
    throws IOException;
  
  /**
   * Marshals the given object to the given data output object.
   * 
   * @param out the output to which to marshal the object
   * @param remotable the object to be marshaled
   * @throws IOException IOException
   */
  void marshal(DataOutput out, Remotable remotable)
  throws IOException;

  /**
   * Unmarshals an object from the given byte array.
   * 
   * @param marshaledBytes a byte array representing a marshaled object
   * 
   * @return the object that was unmarshaled
   * 
   * @throws IOException
   */
  Remotable unmarshal(byte[] marshaledBytes)
    throws IOException;
  
  /**
   * Unmarshals the given data input object.
   * 
   * @param in
   * 
   * @return the object that was unmarshaled
   * 
   * @throws IOException
   */
  Remotable unmarshal(DataInput in)
    throws IOException;
  
  /**
   * Returns a String describing the version of the marshaling protocol as the major
   * and minor version components separated by a period '.' character.  For
   * example, "1.2" indicates major version 1, minor version 2.
   * 
   * @return a string concatenating the major and minor version numbers
   */
  String getVersionLabel();
}
