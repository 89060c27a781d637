package com.jalteza.domain.persistence.berkeley;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BDBVersionCheckUtility {

    /**
     * The file must match this string exactly, embedded newline included. Changing it makes every
     * existing database fail the startup check.
     */
    public static final String BERKELEYDB_VERSION = "DB4.3\nNP1.0.2";

    private static final String VERSION_CHECK_FILE_NAME = "version_check.txt";

    /**
     * Built from user.home when the class loads; used only by the no-argument overloads.
     */
    private static String DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME = System.getProperty("user.home") + File.separatorChar
            + "Application Data" + File.separatorChar + "ExampleSoft" + File.separatorChar + "data";

    private static String DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME = DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME
            + File.separatorChar + "database";

    private static String NEXTPAGE_VERSION_CHECK_FILE_NAME = DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME
            + File.separatorChar + VERSION_CHECK_FILE_NAME;

    /**
     * This method determines if the current version of the Berkeley database in the system matches the expected version
     * of Berkeley that is coded in BERKELEYDB_VERSION.
     * 
     * @throws IOException
     */
    public static boolean isCurrentVersionCheckFile() throws IOException {
        return isCurrentVersionCheckFile(DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
    }

    /**
     * This method determines if the current version of the Berkeley database in the system matches the expected version
     * of Berkeley that is coded in BERKELEYDB_VERSION.
     * 
     * @param databaseDirectoryName
     * @throws IOException
     */
    public static boolean isCurrentVersionCheckFile(String databaseDirectoryName) throws IOException {
        String contents = BDBVersionCheckUtility.read(databaseDirectoryName);
        return BERKELEYDB_VERSION.equals(contents);
    }

    /**
     * This method detects if the Berkeley database version check file, version_check.txt, exists in the database
     * directory.
     * 
     * @throws IOException
     */
    public static boolean existsVersionCheckFile() throws IOException {
        return existsVersionCheckFile(DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
    }

    /**
     * This method detects if the Berkeley database version check file, version_check.txt, exists in the database
     * directory.
     * 
     * @param databaseDirectoryName
     * 
     * @throws IOException
     */
    public static boolean existsVersionCheckFile(String databaseDirectoryName) throws IOException {
        // An empty file reads as "" and still counts as existing, then fails the version
        // comparison.
        return BDBVersionCheckUtility.read(databaseDirectoryName) != null;
    }

    /**
     * This method writes the version check file with the current version of the Berkeley database coded in
     * BERKELEYDB_VERSION. This is used when there is no version check file set up in the database directory.
     * 
     * @throws IOException
     */
    public static void writeCurrentVersionCheckFile() throws IOException {
        writeCurrentVersionCheckFile(DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
    }

    /**
     * This method writes the version check file with the current version of the Berkeley database coded in
     * BERKELEYDB_VERSION. This is used when there is no version check file set up in the database directory.
     * 
     * @param databaseDirectoryName
     * @throws IOException
     */
    public static void writeCurrentVersionCheckFile(String databaseDirectoryName) throws IOException {
        BDBVersionCheckUtility.write(databaseDirectoryName);
    }

    /**
     * Reads the version check file and returns its contents
     * 
     * @param databaseDirectoryName
     * 
     * @return the file contents, or null if the file does not exist
     * @throws IOException
     */
    private static String read(String databaseDirectoryName) throws IOException {
        File file = new File(databaseDirectoryName + File.separator + VERSION_CHECK_FILE_NAME);

        if (!file.exists()) {
            return null;
        }

        // Reads the whole file; its length is cast to int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);

        } finally {
            in.close();
        }
        // Decoded with the platform default charset; this round-trips with write because the
        // version string is ASCII.
        return new String(bytes);
    }

    /**
     * Writes the string BERKELEYDB_VERSION into the version check file
     * 
     * @param databaseDirectoryName
     * 
     * @throws IOException
     */
    private static void write(String databaseDirectoryName) throws IOException {
        File file = new File(databaseDirectoryName + File.separator + VERSION_CHECK_FILE_NAME);
        // Overwrites any existing file.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            // writeBytes writes only the low byte of each char, which is enough for this ASCII
            // constant.
            out.writeBytes(BERKELEYDB_VERSION);
            out.flush();
        } finally {
            out.close();
        }
    }

}
