/*
 * Checks that identifiers from the Windows identifier factory do not repeat over 10000 draws and
 * survive a Base64 round trip.
 */
package com.jalteza.infrastructure.identifier;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WindowsIdentifierFactoryWin32Test
{
    @Test
    public void identifiersAreUniqueAndSurviveBase64()
    {
        IdentifierFactory factory = WindowsIdentifierFactory.getInstance();
        Set seen = new HashSet();
        for (int i = 0; i < 10000; i++)
        {
            Identifier id = factory.create();
            assertTrue(seen.add(id.toBase64String()));
            // Parsing an identifier's Base64 form yields an equal identifier.
            assertEquals(id, factory.createFromBase64(id.toBase64String()));
        }
        assertNull(factory.createFromBase64(""));
    }
}
