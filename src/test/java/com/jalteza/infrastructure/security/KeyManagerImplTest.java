/*
 * Uses one InfrastructureTestLayer directory for two starts of KeyManager. The first start signs
 * data, checks the signature with a public key that is serialized and read back, and keeps the
 * serialized key. The second start, on the same directory, must give the same public key and leave
 * the key file unchanged.
 */
package com.jalteza.infrastructure.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.InfrastructureTestLayer;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;

import org.junit.Test;

public class KeyManagerImplTest {

    @Test(timeout = 60000)
    public void theKeyIsCreatedStoredAndReloadedAndSignsAndValidates() throws Exception {
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        File dir = infra.directory;
        byte[] publicKey;
        try {
            KeyManager keys = (KeyManager) infra.get(KeyManager.class);
            byte[] data = "document version".getBytes("UTF-8");
            byte[] signature = keys.sign(data);
            PublicKey key = keys.deSerializePublicKey(keys.serializePublicKey());
            assertTrue(keys.validate(signature, data, key));
            // The same signature must fail to validate against different data.
            assertFalse(keys.validate(signature, "another version".getBytes("UTF-8"), key));
            publicKey = keys.serializePublicKey();
        } finally {
            // stop rather than stopAndDelete, so the directory and key file remain for the second
            // start.
            infra.stop();
        }
        File keyFile = new File(dir, ".nextpage");
        // The file is read after the first stop, to compare with its contents after the second
        // start.
        byte[] stored = Files.readAllBytes(keyFile.toPath());
        try {
            // the next start reads the same key back from the file
            infra = new InfrastructureTestLayer(dir);
            KeyManager keys = (KeyManager) infra.get(KeyManager.class);
            assertArrayEquals(publicKey, keys.serializePublicKey());
            assertArrayEquals(stored, Files.readAllBytes(keyFile.toPath()));
        } finally {
            infra.stopAndDelete();
        }
    }
}
