package com.jalteza.infrastructure.marshal;

import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The marshal service provides a marshaling interface for {@link Remotable}.
 * The entire marshaling engine is done internally by classes which are
 * in this package.  {@link Marshaler} and {@link Unmarshaler} objects 
 * are exposed externally, such that streams of data
 * can be incrementally translated to and from Java objects.
 */
public class MarshalServiceImpl 
  extends ManagedLifeCycleImpl
  implements MarshalService
{  
  
  InfrastructureContext icontext;
  
  RemotableFactoryMap unmarshalingFactoryMap;

  static Class remotableFactoryMapClass;
  static Class marshalServiceClass;
  
  public MarshalServiceImpl(InfrastructureContext icontext) 
  {
    this.icontext = icontext;
  }
  
  protected void doStart()
  {
    super.doStart();

    // The map is resolved at start rather than in the constructor. Unmarshalers created before
    // start receive a null map.
    unmarshalingFactoryMap
      = (RemotableFactoryMap) icontext.getService(remotableFactoryMapClass == null 
          ? (remotableFactoryMapClass = loadClass("com.jalteza.infrastructure.marshal.RemotableFactoryMap")) : remotableFactoryMapClass);
  }

  /**
   * Lazily resolves and caches the interface under which this service is registered.
   */
  public Class getRegistrationKey() { return marshalServiceClass == null 
    ? (marshalServiceClass = loadClass("com.jalteza.infrastructure.marshal.MarshalService")) : marshalServiceClass; }
  
  /**
   * Creates a Marshaler instance which can be used to
   * marshal data directly into a DataOutput.
   * 
   * @param out a DataOutput instance
   * 
   * @return a new marshaler for the data
   */
  public Marshaler createMarshaler(DataOutput out)
  {
    return new TypedMarshaler(out);
  }
  
  /**
   * Creates a Marshaler instance which can be used to
   * marshal data directly into an OutputStream.
   * 
   * @param out an OutputStream instance
   * 
   * @return a new marshaler for the data
   */
  public Marshaler createMarshaler(OutputStream out)
  {
    return new TypedMarshaler(out);
  }
  
  public Unmarshaler createUnmarshaler(DataInput in)
  {
    return new TypedUnmarshaler(unmarshalingFactoryMap, in);
  }
  
  public Unmarshaler createUnmarshaler(InputStream in)
  {
    return new TypedUnmarshaler(unmarshalingFactoryMap, in);
  }
  
  private void writeHeader(DataOutput dataOutput)
    throws IOException
  {
    // The header is two big-endian shorts, 4 bytes in all: 00 01 00 03 for version 1.3. readHeader
    // must read the same layout.
    dataOutput.writeShort(PROTOCOL_MAJOR_VERSION);
    dataOutput.writeShort(PROTOCOL_MINOR_VERSION);
  }
  
  private void readHeader(DataInput dataInput)
    throws IOException
  {
    short majorVersion = dataInput.readShort();
    short minorVersion = dataInput.readShort();
    // An exact match is required, so a newer minor version is rejected as well.
    if (majorVersion == PROTOCOL_MAJOR_VERSION
        && minorVersion == PROTOCOL_MINOR_VERSION)
    {
      return;
    }
    throw new IncompatibleProtocolException(
        "Cannot read marshaling format version "
        + majorVersion + '.' + minorVersion
        + " (version " + PROTOCOL_VERSION_STRING
        + " is required)");
  }
  
  /**
   * Marshals the given object to a byte array.
   * 
   * @param remotable the remotable object to be marshaled
   * 
   * @return a byte array representing the object
   * 
   * @throws IOException
   */
  public byte[] marshal(Remotable remotable)
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // DataOutputStream writes straight through to bout, so the header bytes come before the
    // marshaler's output.
    writeHeader(new DataOutputStream(bout));
    Marshaler marshaler = createMarshaler(bout);
    marshaler.writeObject(remotable);
    return bout.toByteArray();
  }
  
  /**
   * Marshals the given object to the given data output object.
   * 
   * @param out the output to which to marshal the object
   * @param remotable the object to be marshaled
   * @throws IOException IOException
   */
  public void marshal(DataOutput out, Remotable remotable)
  throws IOException
  {
    // The header and the object share out, so the header is written first.
    writeHeader(out);
    Marshaler marshaler = createMarshaler(out);
    marshaler.writeObject(remotable);
  }
  
  /**
   * Unmarshals an object from the given byte array.
   * 
   * @param marshaledBytes the marshaled data
   * 
   * @return the object that was unmarshaled
   * 
   * @throws IOException
   */
  public Remotable unmarshal(byte[] marshaledBytes)
    throws IOException
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(marshaledBytes);
    // DataInputStream does no read-ahead, so after the 4 header bytes bin is positioned at the
    // object.
    readHeader(new DataInputStream(bin));
    Unmarshaler unmarshaler = createUnmarshaler(bin);
    return unmarshaler.readObject();
  }

  /**
   * Unmarshals the given data input object.
   * 
   * @param in
   * 
   * @return the object that was unmarshaled
   * 
   * @throws IOException
   */
  public Remotable unmarshal(DataInput in)
    throws IOException
  {
    readHeader(in);
    Unmarshaler unmarshaler = createUnmarshaler(in);
    return unmarshaler.readObject();
  }
  
  /**
   * Returns a String describing the version of the marshaling protocol as the major
   * and minor version components separated by a period '.' character.
   * 
   * @return a string concatenating the major and minor version numbers
   */
  public String getVersionLabel()
  {
    return PROTOCOL_VERSION_STRING;
  }
  
  /**
   * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError, so lookups can sit in field
   * initializers and expressions.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } 
    catch (final ClassNotFoundException cnfe) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

}
