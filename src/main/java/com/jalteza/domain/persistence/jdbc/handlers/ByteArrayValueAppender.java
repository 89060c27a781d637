package com.jalteza.domain.persistence.jdbc.handlers;

import com.jalteza.infrastructure.dto.ValueAppender;

public class ByteArrayValueAppender implements ValueAppender {

	/**
	 * Append a byte array to a string buffer. If the object is null then just
	 * append NULL. If it is not null but isn't a byte array then throw an
	 * assertion error.
	 * 
	 * @param buffer
	 *            the string buffer to append to.
	 * @param object
	 *            the object to append to the string buffer. May be null.
	 */
	public void appendValue(StringBuffer buffer, Object object) {

		if( object == null ) {
			buffer.append( "NULL" );
			return;
		}

		// Make sure its a byte array!
		assert object instanceof byte[];
		// With assertions disabled, a non-array value fails here with a ClassCastException.
		byte[] fieldByteValue = (byte[]) object;

		// Write the bytes in the form
		// CAST (0x0a1b2c as BINARY(3))
		StringBuffer term = new StringBuffer();
		term.append( "CAST (0x" );
		term.append( byteArrayToHexString( fieldByteValue ) );
		term.append( " as BINARY(" );
		// The length is in bytes, not hex digits: three bytes give six digits and BINARY(3). An
		// empty array gives CAST (0x as BINARY(0)).
		term.append( fieldByteValue.length );
		term.append( "))" );
		buffer.append( term.toString() );
	}

	/**
	 * Convert bytes to lower case hex, two digits per byte.
	 */
	private String byteArrayToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking turns the signed byte into 0 to 255, so -1 becomes ff rather than ffffffff.
			int v = bytes[i] & 0xff;
			String vs = Integer.toHexString( v );
			// Pad single digits so every byte takes two characters: 10 becomes 0a, not a.
			if( vs.length() == 1 ) {
				sb.append( "0" );
			}
			sb.append( vs );
		}
		return sb.toString();
	}

}
