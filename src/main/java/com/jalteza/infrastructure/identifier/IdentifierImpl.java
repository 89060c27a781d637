package com.jalteza.infrastructure.identifier;

import com.jalteza.util.Verify;

import java.util.Arrays;

/**
 * Immutable implementation of Identifier functionality.
 *
 * Subclasses should be careful to carry along the immutability of this class. If extending
 * please create null constructor and call super(@link byte[]).
 */
public class IdentifierImpl implements Identifier {
   /**
    * For the byte[] constructor this is the caller's own array, so later changes to that array
    * change the identifier.
    */
   protected final byte[] bytes;


	/**
	 * Construct a new Identifier by wrapping the specified Identifier.
	 *
	 * @param id Identifier to wrap
	 * @pre id != NULL
	 */
	public IdentifierImpl(Identifier id)
	{
		int byteSize = id.getBytes().length;
		bytes = new byte[byteSize];
		System.arraycopy(id.getBytes(),0,bytes,0,byteSize);
	}

   /**
    * Create a new Identifier based on a backing byte array.
    *
    * @param byteArray bytes to wrap
    */
   public IdentifierImpl(byte[] byteArray)
   {
      Verify.argument(byteArray != null);

      bytes = byteArray;
   }

   /**
    * Create a new Identifier based on a base64 representation.
    *
    * @param id Base64 representation of an Identifier; cannot be NULL.
    */
   public IdentifierImpl(String id)
   {
      this(Base64.decode(id));
   }

	/**
	 * Returns the backing array itself; callers must not modify it.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public String toBase64String()
   {
      assert bytes != null;

      return Base64.encode(bytes);

   }

   public String getFileName()
   {
      String fileName = toBase64String();
      // '/' and '+' are replaced and '=' padding is dropped, e.g. "ab+/cd==" becomes "ab_-cd".
      fileName = fileName.replace('/','-');
      fileName = fileName.replace('+','_');
      fileName = fileName.replaceAll("=","");
      return fileName;
   }

   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      else if (!(obj instanceof IdentifierImpl))
      {
         return false;
      }

      IdentifierImpl rhs = (IdentifierImpl)obj;

      if (!Arrays.equals(bytes, rhs.bytes))
      {
         return false;
      }

      return true;
   }

   public int hashCode()
   {
      int result = 0;

      assert bytes != null;

      if (bytes.length == 0)
      {
         result = 0;
      }
      else
      {
         // Bytes are signed; {1, 2} gives 1*29+2 = 31, and overflow wraps.
         result = bytes[0];
         for (int i = 1; i < bytes.length; i++)
         {
            result = 29 * result + bytes[i];
         }
      }

      return result;
   }

   /**
    * Get string representation of identifier in Base64 encoding.
    *
    * @return the string representation
    */
   public String toString()
   {
      return toBase64String();
   }
}
