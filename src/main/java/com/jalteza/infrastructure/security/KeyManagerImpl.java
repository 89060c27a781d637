package com.jalteza.infrastructure.security;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.rootdirectory.RootDirectory;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import org.apache.log4j.Logger;

public class KeyManagerImpl
    extends ManagedLifeCycleImpl
    implements KeyManager {

    ///////////////////////
    // Static definitions
    ///////////////////////
    private static final Logger logger = Logger.getLogger(KeyManagerImpl.class);

    ////////////////////////
    // Constructors
    ////////////////////////

    public KeyManagerImpl(InfrastructureContext context) {
        this.icontext = context;
        this.random = new SecureRandom();
        this.isOperational = false;
    }

    ////////////////////////
    // Protected methods
    ////////////////////////
    @Override
    protected void doStart() {

        super.doStart();

        // obtain key file from root directory
        RootDirectory rootDirService = (RootDirectory) icontext.getService(RootDirectory.class);
        File appDir = rootDirService.getApplicationDirectory();
        File newFile = new File(appDir, NEW_KEY_FILENAME);
        File oldFile = new File(appDir, OLD_KEY_FILENAME);
        File oldBackupFile = new File(appDir, OLD_KEY_FILENAME + OLD_BACKUP_SUFFIX);

        // delegate to setup function
        doStart(newFile, null, oldFile, oldBackupFile, null);
    }

    void doStart(File newFile,
                 SecretStore newSecretStore,
                 File oldFile,
                 File oldBackupFile,
                 SecretStore oldSecretStore) {

        // obtain secret storage mechanisms
        if (newSecretStore == null) {
            newSecretStore = (SecretStore) icontext.getService(SimpleSecretStore.class);
        }
        if (oldSecretStore == null) {
            oldSecretStore = (SecretStore) icontext.getService(Win32SecretStore.class);
        }
        KeyFile newKeyFile = new KeyFile(newFile, newSecretStore);
        KeyFile oldKeyFile = new KeyFile(oldFile, oldBackupFile, oldSecretStore);

        // try to obtain the encoded keypair
        try {
            keyPair = loadKeys(newKeyFile, oldKeyFile);
            isOperational = true;
        } catch (IOException e) {
            throw new SystemFailureException("Cannot read key files", e);
        } catch (InvalidKeySpecException e) {
            throw new SystemFailureException("Cannot read key files", e);
        }
    }

    public boolean isOperational() {
        return this.isOperational;
    }

    private final void checkState() {
        Verify.state(isOperational(), "Attempt to use KeyManagerImpl that is not operational.");
    }

    /**
     * Loads keys, if possible.
     *
     * Search order, highest to lowest:
     *
     * New key file, encoded with the SimpleSecretStore {@link #NEW_KEY_FILENAME}
     * Migrated key file, encoded with the Win32SecretStore {@link #OLD_KEY_FILENAME}
     * Newly generated key file, encoded with the SimpleSecretStore
     *
     * If the new key file will be written, or if the migrated key file will be converted to
     * the new key file, the key file will be tested to make sure it can be read properly.
     */
    private static KeyPair loadKeys(KeyFile newKeyFile,
                                    KeyFile oldKeyFile) throws IOException, InvalidKeySpecException {

        KeyPair keyPair;

        if (newKeyFile.canRead()) {

            // read from new key file
            keyPair = newKeyFile.readKeys();

            // if the old key file exists, delete it
            oldKeyFile.delete();

            logger.debug("Read key file " + newKeyFile);
        } else if (oldKeyFile.canRead()) {

            // read from old key file, then re-encode
            keyPair = oldKeyFile.readKeys();

            // write the new key file by re-encoding the keyPair
            newKeyFile.writeKeys(keyPair);

            // delete the old key files
            oldKeyFile.delete();

            logger.info("Converted key file " + oldKeyFile + " to " + newKeyFile);

        } else {

            // create a new keypair
            keyPair = generateKeyPair();

            // write a new key file
            newKeyFile.writeKeys(keyPair);

            logger.info("Created key file " + newKeyFile);
        }

        return keyPair;
    }

    /**
     * Generates a new RSA 2048-bit key pair.
     */
    static KeyPair generateKeyPair() {

        KeyPairGenerator keygen;

        try {
            keygen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            String msg = "Cannot find RSA algorithm";
            logger.error(msg, e);
            throw new SystemFailureException(msg, e);
        }

        keygen.initialize(2048);
        return keygen.generateKeyPair();
    }

    /*
    * KeyManager interface implementation
    */

    public PublicKey getPublicKey() {
        checkState();
        return keyPair.getPublic();
    }

    /**
     * Signs an array of bytes with the private key in the keystore.
     *
     * @return A byte array containing the signature.
     */
    public byte[] sign(byte[] signdata) {
        checkState();

        try {
            // Create a Signature object to use to sign the data
            Signature sig = Signature.getInstance("SHA1withRSA");

            // Initialize the Signature object for signing
            sig.initSign(keyPair.getPrivate());

            // data to sign
            sig.update(signdata);

            return sig.sign();

        } catch (Exception e) {
            throw new SystemFailureException("Unable to generate signature", e);
        }
    }

    /**
     * Validates whether or not a signature matches a given data set.
     *
     * @param sig        The signature to be validated.
     * @param signedData The dataset over which we are checking the signature.
     * @param key        The public key associated with the signature.
     * @return True if all is validated. Otherwise false.
     */
    public boolean validate(byte[] sig, byte[] signedData, PublicKey key) {
        try {
            return PublicKeyUtils.validate(sig, signedData, key);
        } catch (ApplicationException e) {
            throw new SystemFailureException("Unable to validate signature", e);
        }
    }

    /**
     * Serializes the public key of this key manager.
     */
    public byte[] serializePublicKey() {
        checkState();
        return serializePublicKey(keyPair.getPublic());
    }

    public byte[] serializePublicKey(PublicKey key) {
        try {
            return PublicKeyUtils.serializePublicKey(key);
        } catch (ApplicationException e) {
            throw new SystemFailureException("Unable to serialize public key", e);
        }
    }

    public PublicKey deSerializePublicKey(byte[] state) {
        try {
            return PublicKeyUtils.deSerializePublicKey(state);
        } catch (ApplicationException e) {
            throw new SystemFailureException("Unable to deserialize public key", e);
        }
    }

    public byte[] getRandomBytes(int len) {
        byte[] rval = new byte[len];
        random.nextBytes(rval);
        return rval;
    }

    ////////////////////////
    // Service implementation
    ////////////////////////

    public Class getRegistrationKey() {
        return KeyManager.class;
    }

    //////////////////////////
    // Instance fields
    //////////////////////////
    private final InfrastructureContext icontext;
    private boolean isOperational = false;
    private KeyPair keyPair;

    private final Random random;

    private final String NEW_KEY_FILENAME = ".nextpage";
    private final String OLD_KEY_FILENAME = ".icekeys";
    private final String OLD_BACKUP_SUFFIX = "_BAK";

    private static final int KEY_BUFFER_SIZE = 1024;

    //////////////////////////
    // Inner helper classes
    //////////////////////////

    /**
     * Encapsulation of a key file and associated secret store.
     */
    static class KeyFile {

        ///////////////////////////////
        // Constructors
        ///////////////////////////////

        public KeyFile(File keyFile, SecretStore secretStore) {
            this(keyFile, null, secretStore);
        }

        public KeyFile(File keyFile, File backupFile, SecretStore secretStore) {

            Verify.argumentNotNull(keyFile, "keyFile");
            Verify.argumentNotNull(secretStore, "secretStore");

            this.keyFile = keyFile;
            this.backupFile = backupFile;
            this.secretStore = secretStore;
        }

        ///////////////////////////////
        // Public Methods
        ///////////////////////////////

        public boolean canRead() {
            return keyFile.canRead();
        }

        public void delete() {

            // delete the key file
            if (keyFile.exists() && !keyFile.delete()) {
                KeyManagerImpl.logger.warn("Could not delete key file " + keyFile.getAbsolutePath());
            }
            // delete the backup file
            if (backupFile != null && backupFile.exists() && !backupFile.delete()) {
                KeyManagerImpl.logger.warn("Could not delete backup key file " + backupFile.getAbsolutePath());
            }
        }

        public KeyPair readKeys() throws IOException, InvalidKeySpecException {

            // read encrypted bytes
            byte[] encryptedBytes = IoUtils.readFileIntoByteArray(keyFile);

            // decrypt the data
            byte[] decryptedBytes = secretStore.decrypt(encryptedBytes);

            // parse bytes
            return parseKeys(decryptedBytes);
        }

        public void writeKeys(KeyPair keyPair) throws IOException {

            // encode the keys to bytes
            byte[] decryptedBytes = unparseKeys(keyPair);

            // encrypt the bytes
            byte[] encryptedBytes = secretStore.encrypt(decryptedBytes);

            // write the bytes to a file
            IoUtils.writeFileFromByteArray(keyFile, encryptedBytes);

            // make it readonly
            keyFile.setReadOnly();

            // do a read test
            verifyKeys(keyPair);
        }

        ///////////////////////////////
        // Public Methods
        ///////////////////////////////

        @Override
        public String toString() {
            return keyFile.getAbsolutePath();
        }

        ///////////////////////////////
        // Private Methods
        ///////////////////////////////

        private void verifyKeys(KeyPair keyPair) throws IOException {

            KeyPair keyPairToVerify;

            try {
                keyPairToVerify = readKeys();
            } catch (Exception e) {
                throw (IOException) (new IOException("Cannot read key file just written: " + this)).initCause(e);
            }

            if (!isEqual(keyPairToVerify, keyPair)) {
                throw (new IOException("Read a different key back from key file just written: " + this));
            }
        }

        private static boolean isEqual(KeyPair pair1, KeyPair pair2) {

            return isEqual(pair1.getPublic(), pair2.getPublic())
                    && isEqual(pair1.getPrivate(), pair2.getPrivate());
        }

        private static boolean isEqual(PublicKey key1, PublicKey key2) {

            Verify.argument(key1 instanceof RSAPublicKey, "key1 must be an RSAPublicKey but is actually a " + key1.getClass().getName());
            Verify.argument(key2 instanceof RSAPublicKey, "key2 must be an RSAPublicKey but is actually a " + key2.getClass().getName());

            return ((RSAPublicKey) key1).getModulus().equals(((RSAPublicKey) key2).getModulus())
                    && ((RSAPublicKey) key1).getPublicExponent().equals(((RSAPublicKey) key2).getPublicExponent());
        }

        private static boolean isEqual(PrivateKey key1, PrivateKey key2) {

            Verify.argument(key1 instanceof RSAPrivateKey, "key1 must be an RSAPrivateKey but is actually a " + key1.getClass().getName());
            Verify.argument(key2 instanceof RSAPrivateKey, "key2 must be an RSAPrivateKey but is actually a " + key2.getClass().getName());

            return ((RSAPrivateKey) key1).getModulus().equals(((RSAPrivateKey) key2).getModulus())
                    && ((RSAPrivateKey) key1).getPrivateExponent().equals(((RSAPrivateKey) key2).getPrivateExponent());
        }

        private static KeyPair parseKeys(byte[] bytes) throws IOException, InvalidKeySpecException {

            assert bytes != null;

            KeyFactory keyFactory;
            try {
                keyFactory = KeyFactory.getInstance("RSA");
            } catch (NoSuchAlgorithmException e) {
                throw new SystemFailureException("RSA algorithm is not available", e);
            }

            DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes));

            KeySpec privSpec = new RSAPrivateKeySpec(PublicKeyUtils.readBigInteger(din),
                    PublicKeyUtils.readBigInteger(din));

            KeySpec pubSpec = new RSAPublicKeySpec(PublicKeyUtils.readBigInteger(din),
                    PublicKeyUtils.readBigInteger(din));

            return new KeyPair(keyFactory.generatePublic(pubSpec),
                    keyFactory.generatePrivate(privSpec));
        }

        private static byte[] unparseKeys(KeyPair keyPair) throws IOException {

            assert keyPair != null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            PublicKeyUtils.writeBigInteger(dos,
                    ((RSAPrivateKey) keyPair.getPrivate()).getModulus());
            PublicKeyUtils.writeBigInteger(dos,
                    ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent());

            PublicKeyUtils.writeBigInteger(dos,
                    ((RSAPublicKey) keyPair.getPublic()).getModulus());
            PublicKeyUtils.writeBigInteger(dos,
                    ((RSAPublicKey) keyPair.getPublic()).getPublicExponent());

            dos.close();

            return baos.toByteArray();
        }

        ///////////////////////////////
        // Instance fields
        ///////////////////////////////

        private final File keyFile;
        private final File backupFile;
        private final SecretStore secretStore;
    }

}
