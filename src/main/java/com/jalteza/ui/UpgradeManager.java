/*
 * Runs a one-time upgrade of a Berkeley DB database kept under the user's home directory. execute
 * proceeds only when an installation directory is reported and exists, the database directory
 * exists and the version-check file is absent. In that case it runs three steps in order: a
 * recovery in a child JVM with the libraries bundled under the installation's upgrade/berkeley42
 * folder, then an in-process forced checkpoint with log cleanup, then
 * DomainUpgradeManager.execute. Each step signals failure by throwing, so a failed step stops the
 * later ones. StreamGobbler drains the child's output and error streams on separate threads into
 * buffers that are read after the child exits.
 */
package com.jalteza.ui;

import com.jalteza.domain.DomainUpgradeManager;
import com.jalteza.domain.persistence.berkeley.BDBEnvFeedbackHandler;
import com.jalteza.domain.persistence.berkeley.BDBErrorHandler;
import com.jalteza.domain.persistence.berkeley.BDBPanicHandler;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.util.SystemInformation;
import com.jalteza.util.ObjectUtils;
import com.sleepycat.db.CheckpointConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.Environment;
import com.sleepycat.db.EnvironmentConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class UpgradeManager {

    private static final Logger logger = Logger.getLogger(UpgradeManager.class);

    private static String DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME =
        System.getProperty("user.home") + File.separatorChar + "Application Data"
            + File.separatorChar + "NextPage" + File.separatorChar + "data";
    /**
     * Used as the Berkeley environment home and as the parent of the db and log subdirectories
     * below.
     */
    private static String DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME =
        DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME + File.separatorChar + "database";
    /**
     * Data and log subdirectories handed to the environment config; the checkpoint step throws if
     * either is missing rather than creating it.
     */
    private static final String DEFAULT_NEXTPAGE_DATABASE_DB_DIRECTORY_NAME =
        DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME
            + File.separatorChar + "db";
    private static final String DEFAULT_NEXTPAGE_DATABASE_LOG_DIRECTORY_NAME =
        DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME
            + File.separatorChar + "log";
    // Presence of this file marks an already upgraded database
    private static String NEXTPAGE_VERSION_CHECK_FILE_NAME =
        DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME
            + File.separatorChar + "version_check.txt";

    private UpgradeManager() {
    }

    /**
     * Skipped cases only log and return: no installation name, a missing installation directory, a
     * missing database directory (nothing to upgrade) or an existing version-check file (already
     * upgraded).
     */
    public static void execute() {
        logger.info("UpgradeManager beginning execution");
        SystemInformation systemInfo = new SystemInformation();
        String installationDirectoryName = systemInfo.getInstallationDirectoryName();
        if (ObjectUtils.isNotEmpty(installationDirectoryName)) {
            File installationDirectory = new File(installationDirectoryName);
            if (installationDirectory.exists()) {
                File databaseDirectory = new File(DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
                if (databaseDirectory.exists()) {
                    File versionCheckFile = new File(NEXTPAGE_VERSION_CHECK_FILE_NAME);
                    // Recovery must come first, because the checkpoint step opens the environment
                    // with automatic recovery turned off.
                    if (!versionCheckFile.exists()) {
                        doBerkeley42Recovery(installationDirectory);
                        doBerkeley43InitialCheckpoint();
                        DomainUpgradeManager domainUpgradeMgr = new DomainUpgradeManager();
                        domainUpgradeMgr.execute();
                    }
                }
            } else {
                logger.info(new StringBuffer().append("No NextPage installation directory detected")
                    .append(": ").append(installationDirectoryName).toString());
            }
        } else {
            logger.info("No NextPage installation directory detected");
        }
        logger.info("UpgradeManager finished execution");
    }

    /**
     * Opens the environment with the data and log directories, forces a checkpoint, removes log
     * files the checkpoint no longer needs, and always closes the environment before reporting any
     * failure.
     */
    private static void doBerkeley43InitialCheckpoint() {
        final String LABEL = "Berkeley 4.3 Initial Checkpoint";
        File databaseDirectory = new File(DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
        logger.info(new StringBuffer().append(LABEL).append(" (")
            .append(databaseDirectory).append(")").toString());
        File dbDirectory = new File(DEFAULT_NEXTPAGE_DATABASE_DB_DIRECTORY_NAME);
        File dbLogDirectory = new File(DEFAULT_NEXTPAGE_DATABASE_LOG_DIRECTORY_NAME);
        // All three directories are checked before any environment is opened, and the first
        // missing one is named in the exception.
        if (!databaseDirectory.exists()) {
            throw new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": ").append(databaseDirectory).append(" does not exist")
                .toString());
        }
        if (!dbDirectory.exists()) {
            throw new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": ").append(dbDirectory).append(" does not exist")
                .toString());
        }
        if (!dbLogDirectory.exists()) {
            throw new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": ").append(dbLogDirectory).append(" does not exist")
                .toString());
        }
        // The environment is opened transactional with recovery off; Berkeley errors, panics and
        // progress feedback go to the project's handler classes.
        EnvironmentConfig envConfig = new EnvironmentConfig();
        envConfig.addDataDir(dbDirectory.getAbsolutePath());
        envConfig.setLogDirectory(dbLogDirectory);
        envConfig.setAllowCreate(true);
        envConfig.setRunRecovery(false);
        envConfig.setTransactional(true);
        envConfig.setLogAutoRemove(true);
        envConfig.setLogAutoRemove(true);
        envConfig.setErrorHandler(new BDBErrorHandler());
        envConfig.setPanicHandler(new BDBPanicHandler());
        envConfig.setFeedbackHandler(new BDBEnvFeedbackHandler());
        // Holds the first failure so that the finally block can still close the environment and
        // the failure is thrown only after the close.
        SystemFailureException originalException = null;
        Environment env = null;
        try {
            env = new Environment(databaseDirectory, envConfig);
            CheckpointConfig checkpointConfig = new CheckpointConfig();
            // Forcing writes a checkpoint even when no changes have been made since the last one.
            checkpointConfig.setForce(true);
            env.checkpoint(checkpointConfig);
            logger.info(LABEL + ": Checkpoint operation successful");
            // Runs after the checkpoint, so log files older than that checkpoint are the ones that
            // can go.
            env.removeOldLogFiles();
            logger.info(LABEL + ": Old log files successfully removed");
        } catch (DatabaseException ex) {
            originalException = new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": Unable to open ").append(databaseDirectory).toString(), ex);
        } catch (FileNotFoundException ex) {
            // The message names the data directory and log directory from the config, with a
            // fallback text when no data directory was added.
            String dbDirectoryName = "Berkeley data dir unknown";
            if (envConfig.getDataDirs().length > 0) {
                dbDirectoryName = envConfig.getDataDirs()[0].getPath();
            }
            originalException = new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": Unable to open ").append(databaseDirectory)
                .append("; ").append(dbDirectoryName)
                .append("; ").append(envConfig.getLogDirectory())
                .toString(), ex);
        } catch (RuntimeException ex) {
            // Catches unchecked failures from the checkpoint or log removal, reported as a
            // checkpoint failure.
            originalException = new SystemFailureException(new StringBuffer()
                .append(LABEL).append(": Unable to checkpoint ").append(databaseDirectory).toString(), ex);
        } finally {
            if (env != null) {
                try {
                    env.close();
                } catch (DatabaseException ex) {
                    // A close failure alone becomes the reported error; after an earlier failure,
                    // the new exception keeps the earlier one as its cause and only adds the close
                    // message text.
                    if (originalException == null) {
                        originalException = new SystemFailureException(new StringBuffer()
                            .append(LABEL).append(": Unable to close ").append(databaseDirectory)
                            .toString(), ex);
                    } else {
                        originalException = new SystemFailureException(new StringBuffer()
                            .append(LABEL).append(": Unable to close after prior exception")
                            .append(databaseDirectory).append(" due to ").append(ex.getMessage())
                            .toString(), originalException);
                    }
                }
            }
        }
        if (originalException != null) {
            throw originalException;
        }
    }

    /**
     * Builds a Windows command line that runs BDB42DatabaseRecoveryUtil in the installation's
     * bundled JRE. Its classpath holds berkeley42.jar and the third-party db.jar, and native
     * libraries come from the upgrade bin directory. The method throws unless the child exits with
     * 0.
     */
    private static void doBerkeley42Recovery(File installationDirectory) {
        final String LABEL = "Berkeley 4.2 Initial Recovery";
        logger.info(LABEL);

        String installationDirectoryName = installationDirectory.getAbsolutePath();
        // The installation's bin directory is put on both PATH and java.library.path, after the
        // upgrade bin directory, so native libraries can also be found there.
        String msvcDirectoryName = installationDirectory.getAbsolutePath() + File.separator + "bin";
        String javaDirectoryName = installationDirectoryName + File.separator + "jre"
                + File.separator + "bin";
        String javaexeFileName = javaDirectoryName + File.separator + "java.exe";

        String berkeleyUpgradeDirectoryName =
            installationDirectoryName + File.separator + "upgrade" + File.separator + "berkeley42";
        String berkeleyBinDirectoryName = berkeleyUpgradeDirectoryName
                + File.separator + "bin";
        String berkeleyLibDirectoryName = berkeleyUpgradeDirectoryName
                + File.separator + "lib";
        String berkeleyThirdPartyDirectoryName = berkeleyLibDirectoryName
                + File.separator + "thirdparty";

        // Quoted so that paths with spaces stay one value; the semicolon separator and java.exe
        // tie this to Windows.
        String classpath = " -classpath \"";
        classpath += berkeleyLibDirectoryName + File.separator + "berkeley42.jar;";
        classpath += berkeleyThirdPartyDirectoryName + File.separator + "db.jar";
        classpath += "\"";

        // Because an environment array is passed to exec, the child gets only this PATH entry and
        // none of the parent's other variables.
        String environment = "PATH=" + berkeleyBinDirectoryName + ";" + msvcDirectoryName;
        String libraryPath = " -Djava.library.path=\"" + berkeleyBinDirectoryName
                        + ";" + msvcDirectoryName + "\" ";

        // The result has the form "<install>\jre\bin\java.exe"
        // -Djava.library.path="<bin>;<install>\bin" -classpath "<jar>;<db.jar>" followed by the
        // utility class name.
        final String commandLine = new StringBuffer()
            .append("\"").append(javaexeFileName).append("\"")
            .append(libraryPath)
            .append(classpath)
            .append(" com.jalteza.domain.persistence.berkeley.BDB42DatabaseRecoveryUtil")
            .toString();
        try {
            Runtime runtime = Runtime.getRuntime();
            logger.info(new StringBuffer().append("executing: ").append(commandLine).toString());
            logger.info(new StringBuffer().append("environment: ").append(environment).toString());
            Process proc = runtime.exec(commandLine, new String[]{environment});
            StringBuffer errorBuffer = new StringBuffer();
            // Both streams are drained at the same time, so the child cannot stall on a full pipe
            // while the parent waits for it.
            StreamGobbler errorGobbler =
                new StreamGobbler(proc.getErrorStream(), "err", errorBuffer);
            Thread errorGobblerThread = new Thread(errorGobbler);
            StringBuffer outputBuffer = new StringBuffer();
            StreamGobbler outputGobbler =
                new StreamGobbler(proc.getInputStream(), "out", outputBuffer);
            Thread outputGobblerThread = new Thread(outputGobbler);
            errorGobblerThread.start();
            outputGobblerThread.start();
            int exitVal;
            try {
                logger.info(LABEL + " waiting to finish");
                // The threads are joined after waitFor so that both buffers hold the child's
                // complete output before they are read.
                exitVal = proc.waitFor();
                errorGobblerThread.join();
                outputGobblerThread.join();
                logger.info(LABEL + " finished with result code: " + exitVal);
            } catch (InterruptedException e) {
                // An interrupt while waiting is reported as a failure of the whole step.
                throw new SystemFailureException(LABEL + " was interrupted", e);
            }
            // A nonzero exit aborts the rest of the upgrade, with the child's stderr text in the
            // message.
            if (exitVal != 0) {
                throw new IllegalStateException(LABEL + ": Recovery Failed ("
                        + exitVal + "): " + errorBuffer.toString());
            }
            logger.info(LABEL + ": Recovery Successful: " + outputBuffer.toString());
        } catch (IOException e) {
            // Covers the exec call itself failing, for example when java.exe cannot be started.
            throw new SystemFailureException(e);
        }
    }


    /**
     * Copies a stream line by line into a shared StringBuffer until end of stream. It is run on
     * its own thread, so an exception thrown in run ends only that thread, and the caller's join
     * still returns.
     */
    private static class StreamGobbler implements Runnable {
        InputStream is;
        String type;
        StringBuffer outputBuffer;

        // constructor
        public StreamGobbler(InputStream is, String type, StringBuffer outputBuffer) {
            this.is = is;
            this.type = type;
            this.outputBuffer = outputBuffer;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    // readLine strips each line terminator, so every line is stored ending in '\n'
                    // whatever the child wrote.
                    outputBuffer.append(line);
                    outputBuffer.append('\n');
                }
            } catch (IOException e) {
                // The type tag ("err" or "out") names which of the child's streams could not be
                // read.
                throw new SystemFailureException("Cannot read " + type, e);
            }
        }
    }
}
