package com.jalteza.infrastructure.util;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Retrieves the user's system information.
 */
public class SystemInformation {

    private static final String INSTALLATION_DIRECTORY_KEY = "Software\\Chrome Ice";
    private static final String INSTALLATION_DIRECTORY_VALUE_NAME = "ParallelInstall";
    private static final String OS_SP_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
    private static final String OS_SP_VALUE_NAME = "CSDVersion";
    private static final String DEFAULT_MAIL_KEY = "SOFTWARE\\Clients\\Mail";
    private static final String DEFAULT_MAIL_VALUE_NAME = "";
    private static final String APP_PATH_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\";
    private static final String JRE_KEY = "SOFTWARE\\JavaSoft\\Java Runtime Environment";
    private static final String JRE_VALUE_NAME = "CurrentVersion";
    private static final int BUFFER_SIZE = 512;

    private Win32 win32;

    /**
     * All values come from the Windows registry and shell through this native wrapper.
     */
    public SystemInformation() {
        win32 = new Win32Impl();
    }

    /**
     * Gets the installation directory name.
     *
     * @return the installation directory name
     */
    public String getInstallationDirectoryName() {
        // -2147483647 is HKEY_CURRENT_USER
        return win32.getRegistryValue(-2147483647, INSTALLATION_DIRECTORY_KEY,
                INSTALLATION_DIRECTORY_VALUE_NAME, BUFFER_SIZE);
    }

    /**
     * Gets the operating system informataion.
     *
     * @return Information about the operating system
     */
    public String getOS() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(System.getProperty("os.name"));
        buffer.append(' ');
        buffer.append(System.getProperty("os.version"));
        // -2147483646 is HKEY_LOCAL_MACHINE
        String servicePack = win32.getRegistryValue(-2147483646, OS_SP_KEY, OS_SP_VALUE_NAME, BUFFER_SIZE);
        if (servicePack != null) {
            buffer.append(' ');
            buffer.append(servicePack);
        }
        return buffer.toString();
    }

    /**
     * Gets the default mail client name.
     *
     * @return the name of the default mail client
     */
    public String getDefaultMailClientName() {
        return win32.getRegistryValue(-2147483646, DEFAULT_MAIL_KEY, DEFAULT_MAIL_VALUE_NAME, BUFFER_SIZE);
    }

    /**
     * Gets information about the installed version of Word.
     *
     * @return the version of Word installed or "Unknown" if it can't be determined
     */
    public String getWordVersion() {
        return getFileVersion("Winword.exe");
    }

    /**
     * Gets information about the installed version of Excel.
     *
     * @return the version of Excel installed or "Unknown" if it can't be determined
     */
    public String getExcelVersion() {
        return getFileVersion("Excel.exe");
    }

    /**
     * Gets information about the installed version of PowerPoint.
     *
     * @return the version of PowerPoint installed or "Unknown" if it can't be determined
     */
    public String getPowerPointVersion() {
        return getFileVersion("PowerPnt.exe");
    }

    /**
     * Gets information about the installed version of Outlook.
     *
     * @return the version of Outlook installed or "Unknown" if it can't be determined
     */
    public String getOutlookVersion() {
        return getFileVersion("OUTLOOK.EXE");
    }

    private String getFileVersion(String fileName) {
        // Looks up the executable's registered path under App Paths; an unregistered program gives
        // "Unknown".
        String path = win32.getRegistryValue(-2147483646, APP_PATH_KEY + fileName, "", BUFFER_SIZE);
        if (path == null) {
            return "Unknown";
        }

        // One-element arrays act as out-parameters that the native call fills in.
        int[] major = new int[1];
        int[] minor = new int[1];
        int[] build = new int[1];
        int[] revision = new int[1];
        // A path that exists in the registry but whose version cannot be read also gives
        // "Unknown".
        if (!win32.getFileVersionNumber(path, major, minor, build, revision)) {
            return "Unknown";
        }

        // Formatted as major.minor.build.revision, e.g. 1.2.3.4.
        StringBuffer buffer = new StringBuffer();
        buffer.append(major[0]);
        buffer.append('.');
        buffer.append(minor[0]);
        buffer.append('.');
        buffer.append(build[0]);
        buffer.append('.');
        buffer.append(revision[0]);
        return buffer.toString();
    }

    /**
     * Gets all installed .NET framework versions on the system.
     *
     * @return an array of .NET framework version numbers installed on the system or null if none could be found.
     */
    public String[] getInstalledDotNetFrameworkVersions() {
        // 36 is CSIDL_WINDOWS
        String windowsDir = win32.getSpecialFolderPath(36);
        if (windowsDir == null) {
            return null;
        }
        File frameworkDir = new File(windowsDir, "Microsoft.NET\\Framework");
        // Only entries starting with 'v' count as versions; a missing folder makes list return
        // null.
        return frameworkDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.charAt(0) == 'v';
            }
        });
    }

    /**
     * Gets the installed JRE version.
     *
     * @return the JRE version installed or "None Found" if it isn't present
     */
    public String getInstalledJreVersion() {
        String jreVersion =
                win32.getRegistryValue(-2147483646, JRE_KEY, JRE_VALUE_NAME, BUFFER_SIZE);
        if (jreVersion == null) {
            return "None Found";
        }
        return jreVersion;
    }

    /**
     * Delimates the specified array.
     *
     * @param array The array of strings to convert otherwise an empty string is returned
     * @return the array of strings delimited by ;
     */
    public static String stringArrayToString(String[] array) {
        // Null input gives an empty string rather than throwing.
        if (array == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            buffer.append(array[i]);
            // The separator goes only between items, e.g. {"a","b"} gives "a;b" and an empty array
            // gives "".
            if (i + 1 < array.length) {
                buffer.append(";");
            }
        }
        return buffer.toString();
    }

    /**
     * Prints the collected system details to standard output.
     */
    public static void main(String[] args) {
        SystemInformation info = new SystemInformation();
        System.out.println("System Information");
        System.out.println("Operating System   : " + info.getOS());
        System.out.println("Word Version       : " + info.getWordVersion());
        System.out.println("Excel Version      : " + info.getExcelVersion());
        System.out.println("PowerPoint Version : " + info.getPowerPointVersion());
        System.out.println("Outlook Version    : " + info.getOutlookVersion());
        System.out.println("Default mail client: " + info.getDefaultMailClientName());
        System.out.println("Installed JRE      : " + info.getInstalledJreVersion());
        System.out.println(".NET Frameworks    : " + stringArrayToString(info.getInstalledDotNetFrameworkVersions()));
    }
}
