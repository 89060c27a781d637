/*
 * Round-trips values through MarshalServiceImpl. A Marshaler writes eight values of different
 * kinds into a byte buffer, and an Unmarshaler over those same bytes must read them back in the
 * order they were written. A second test hands unmarshal raw bytes that no marshaler wrote and
 * expects an IncompatibleProtocolException.
 */
package com.jalteza.infrastructure.marshal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class MarshalServiceImplTest {

    @Test
    public void valuesComeBackInTheOrderTheyWereWritten() throws Exception {
        MarshalServiceImpl service = new MarshalServiceImpl(null);
        Identifier id = new IdentifierImpl(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Marshaler marshaler = service.createMarshaler(out);
        marshaler.writeString("report.doc");
        // -70000 is negative and outside the range of a short, so a slip in the sign or width of
        // the int encoding would show here.
        marshaler.writeInt(-70000);
        // 1L << 40 is 1099511627776, above the int range, so this checks that the upper bits of a
        // long survive.
        marshaler.writeLong(1L << 40);
        marshaler.writeBoolean(true);
        marshaler.writeIdentifier(id);
        // Thirty digits, well beyond Long.MAX_VALUE's nineteen, so the value cannot travel as a
        // long.
        marshaler.writeBigInteger(new BigInteger("123456789012345678901234567890"));
        marshaler.writeByteArray(new byte[] {9, 8, 7});
        marshaler.writeList(Arrays.asList("a", "b"));

        Unmarshaler unmarshaler = service.createUnmarshaler(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("report.doc", unmarshaler.readString());
        assertEquals(-70000, unmarshaler.readInt());
        assertEquals(1L << 40, unmarshaler.readLong());
        assertEquals(true, unmarshaler.readBoolean());
        // The identifier read back must be equal to id; it need not be the same object.
        assertEquals(id, unmarshaler.readIdentifier());
        assertEquals(new BigInteger("123456789012345678901234567890"), unmarshaler.readBigInteger());
        assertArrayEquals(new byte[] {9, 8, 7}, unmarshaler.readByteArray());
        assertEquals(Arrays.asList("a", "b"), unmarshaler.readList());
    }

    @Test(expected = IncompatibleProtocolException.class)
    public void aMessageOfAnotherProtocolVersionIsRefused() throws Exception {
        // unmarshal must throw on these five bytes rather than return a value.
        new MarshalServiceImpl(null).unmarshal(new byte[] {0, 9, 0, 9, 0});
    }
}
