/*
 * Recovers, checkpoints and then deletes the environment files of a Berkeley DB 4.2 environment at
 * a fixed path under the user's home directory, as a command-line tool. main runs four stages in
 * order: check that the directories exist, load the native libraries, open the environment with
 * recovery and force a checkpoint, then remove the environment. Each stage runs only while result
 * still equals SUCCESS. A failing stage stores its own negative code, which blocks every later
 * stage and becomes the process exit status. The three nested handlers are attached to each DbEnv
 * to print errors, panics and progress.
 */
package com.jalteza.domain.persistence.berkeley;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbEnv;
import com.sleepycat.db.DbEnvFeedbackHandler;
import com.sleepycat.db.DbErrorHandler;
import com.sleepycat.db.DbException;
import com.sleepycat.db.DbPanicHandler;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Utility class that performs cleanup of a Berkeley database: it recovers and
 * checkpoints the environment and then removes the environment files.
 * 
 */
public class BDB42DatabaseRecoveryUtil {

	public static final String DATABASE_TYPE_KEY = "DATABASE_TYPE_KEY";
	public static final String DATABASE_TYPE_MEMORY = "DATABASE_TYPE_MEMORY";
	public static final String DATABASE_TYPE_DISK = "DATABASE_TYPE_DISK";

	static final String LABEL = "Recovering & Checkpointing Berkeley 4.2 Database";

	// FilePaths

	private static final String DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME = new StringBuffer()
			.append(System.getProperty("user.home")).append(File.separatorChar)
			.append("Application Data").append(File.separatorChar).append(
					"NextPage").append(File.separatorChar).append("data")
			.toString();

	/**
	 * Parent of the db and log directories, so the db and log paths below are built from it: data
	 * directory + separator + "database".
	 */
	private static final String DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME = new StringBuffer()
			.append(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATA_DIRECTORY_NAME)
			.append(File.separatorChar).append("database").toString();

	private static final String DEFAULT_NEXTPAGE_DATABASE_DB_DIRECTORY_NAME = new StringBuffer()
			.append(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME)
			.append(File.separatorChar).append("db").toString();

	private static final String DEFAULT_NEXTPAGE_DATABASE_LOG_DIRECTORY_NAME = new StringBuffer()
			.append(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME)
			.append(File.separatorChar).append("log").toString();

	// - Berkeley Open Flags
	private static final int DEFAULT_ENV_OPEN_FLAGS = Db.DB_INIT_TXN
			| Db.DB_INIT_LOCK | Db.DB_INIT_LOG | Db.DB_INIT_MPOOL | Db.DB_CREATE
			| Db.DB_RECOVER;

	// / CONSTRUCTORS

	private BDB42DatabaseRecoveryUtil() {
		// private constructor to prevent instantiation
		super();
	}

	// / PUBLIC METHODS

	/**
	 * Runs the recovery and exits with a status code.
	 * 
	 * @param args
	 *            Command line arguments. None used in this case.
	 */
	public static void main(String[] args) {

		// Each code is one below the one before it, giving FAILURE -100,
		// DATABASE_DIRECTORY_DOES_NOT_EXIST -101, and so on down to
		// FAILED_TO_DELETE_ENVIRONMENT_FILES -109.
		final int SUCCESS = 0;
		final int FAILURE = -100;
		final int DATABASE_DIRECTORY_DOES_NOT_EXIST = FAILURE - 1;
		final int DB_DIRECTORY_DOES_NOT_EXIST = DATABASE_DIRECTORY_DOES_NOT_EXIST - 1;
		final int LOG_DIRECTORY_DOES_NOT_EXIST = DB_DIRECTORY_DOES_NOT_EXIST - 1;
		final int FAILED_TO_LOAD_LIBRARY = LOG_DIRECTORY_DOES_NOT_EXIST - 1;
		final int FAILED_TO_CHECKPOINT_DATABASE = FAILED_TO_LOAD_LIBRARY - 1;
		final int FAILED_TO_CLOSE_DATABASE = FAILED_TO_CHECKPOINT_DATABASE - 1;
		final int FAILED_TO_OPEN_DATABASE = FAILED_TO_CLOSE_DATABASE - 1;
		final int FAILED_TO_FIND_DATABASE_FILE = FAILED_TO_OPEN_DATABASE - 1;
		final int FAILED_TO_DELETE_ENVIRONMENT_FILES = FAILED_TO_FIND_DATABASE_FILE - 1;

		final String BERKELEY42_JAVA_LIBRARY = "libdb_java42";
		final String BERKELEY42_LIBRARY = "libdb42";

		int result = SUCCESS;

		try {

			// Verify that the database directories exist
			File databaseDirectory = new File(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATABASE_DIRECTORY_NAME);
			// The same line goes to both stdout and stderr, so either stream records which
			// directory was used.
			System.out
					.println(new StringBuffer().append(
							"Recovering & Checkpointing Berkeley 4.2 Database: ")
							.append(databaseDirectory).toString());
			System.err
					.println(new StringBuffer().append(
							"Recovering & Checkpointing Berkeley 4.2 Database: ")
							.append(databaseDirectory).toString());
			File dbDirectory = new File(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATABASE_DB_DIRECTORY_NAME);
			File dbLogDirectory = new File(
					BDB42DatabaseRecoveryUtil.DEFAULT_NEXTPAGE_DATABASE_LOG_DIRECTORY_NAME);
			// The else-if chain reports only the first missing directory, checking the parent
			// first, then db, then log.
			if (!databaseDirectory.exists()) {
				System.err
						.println(new StringBuffer()
								.append(
										"Recovering & Checkpointing Berkeley 4.2 Database: ")
								.append(
										"Database directory does not exist (")
								.append(databaseDirectory).append("). ")
								.toString());
				result = DATABASE_DIRECTORY_DOES_NOT_EXIST;
			} else if (!dbDirectory.exists()) {
				System.err
						.println(new StringBuffer()
								.append(
										"Recovering & Checkpointing Berkeley 4.2 Database: ")
								.append("Db directory does not exist (")
								.append(dbDirectory).append("). ").toString());
				result = DB_DIRECTORY_DOES_NOT_EXIST;
			} else if (!dbLogDirectory.exists()) {
				System.err
						.println(new StringBuffer()
								.append(
										"Recovering & Checkpointing Berkeley 4.2 Database: ")
								.append("Log directory does not exist (")
								.append(dbLogDirectory).append("). ")
								.toString());
				result = LOG_DIRECTORY_DOES_NOT_EXIST;
			}

			// Load Libraries
			if (result == SUCCESS) {
				// Throwable is caught because a failed System.loadLibrary throws
				// UnsatisfiedLinkError, which is an Error and not an Exception. The Java binding
				// library is loaded before the core library.
				try {
					System.loadLibrary(BERKELEY42_JAVA_LIBRARY);
					System
							.out.println(
									"Recovering & Checkpointing Berkeley 4.2 Database: Loaded library: libdb_java42. ");
					System.loadLibrary(BERKELEY42_LIBRARY);
					System
							.out.println(
									"Recovering & Checkpointing Berkeley 4.2 Database: Loaded library: libdb42. ");
				} catch (Throwable throwable) {
					throwable.printStackTrace();
					result = FAILED_TO_LOAD_LIBRARY;
				}
			}

			// Checkpoint Database
			if (result == SUCCESS) {
				try {
					// Any DbException from construction, configuration or open falls to the outer
					// catch as FAILED_TO_OPEN_DATABASE.
					DbEnv env = new DbEnv(0);
					env.setErrorHandler(new ErrorHandler());
					env.setPanicHandler(new PanicHandler());
					env.setFeedbackHandler(new EnvFeedbackHandler());
					env.setDataDir(dbDirectory.getAbsolutePath());
					env.setLogDir(dbLogDirectory.getAbsolutePath());
					// Lets Berkeley DB delete log files that are no longer needed once the
					// checkpoint moves past them.
					env.setFlags(Db.DB_LOG_AUTOREMOVE, true);
					// DEFAULT_ENV_OPEN_FLAGS includes DB_RECOVER, so open runs normal recovery
					// before it returns. EnvFeedbackHandler may report that recovery's progress.
					env.open(databaseDirectory.getAbsolutePath(),
							DEFAULT_ENV_OPEN_FLAGS, 0);
					System
							.out.println(
									"Recovering & Checkpointing Berkeley 4.2 Database: "
											+ "database successfully opened. ");
					try {
						// DB_FORCE writes a checkpoint even if nothing changed since the last one,
						// and the zero kbyte and minute limits impose no threshold.
						env.txnCheckpoint(0, 0, Db.DB_FORCE);
						System
								.out.println(
										"Recovering & Checkpointing Berkeley 4.2 Database: "
												+ "database successfully checkpointed. ");
					} catch (DbException exception) {
						exception.printStackTrace();
						result = FAILED_TO_CHECKPOINT_DATABASE;
					} finally {
						// Close runs in finally even when the checkpoint failed. A close failure
						// then overwrites FAILED_TO_CHECKPOINT_DATABASE with
						// FAILED_TO_CLOSE_DATABASE.
						try {
							env.close(0);
							System
									.out.println(
											"Recovering & Checkpointing Berkeley 4.2 Database: "
													+ "database successfully closed. ");
						} catch (DbException exception) {
							exception.printStackTrace();
							result = FAILED_TO_CLOSE_DATABASE;
						}
					}
				} catch (DbException exception) {
					exception.printStackTrace();
					result = FAILED_TO_OPEN_DATABASE;
				} catch (FileNotFoundException exception) {
					exception.printStackTrace();
					result = FAILED_TO_FIND_DATABASE_FILE;
				}
			}

			// Remove Database Files
			if (result == SUCCESS) {
				try {
					// A closed DbEnv handle cannot be reused, so a new handle gets the same
					// handlers and directories before remove.
					DbEnv env = new DbEnv(0);
					env.setErrorHandler(new ErrorHandler());
					env.setPanicHandler(new PanicHandler());
					env.setFeedbackHandler(new EnvFeedbackHandler());
					env.setDataDir(dbDirectory.getAbsolutePath());
					env.setLogDir(dbLogDirectory.getAbsolutePath());
					// Removes the environment's own files under the home directory. It runs only
					// after a successful close, and with flags 0 it raises DbException rather than
					// forcing removal.
					env.remove(databaseDirectory.getAbsolutePath(), 0);
					System
							.out.println(
									"Recovering & Checkpointing Berkeley 4.2 Database: "
											+ "environment files successfully removed. ");
				} catch (DbException exception) {
					exception.printStackTrace();
					result = FAILED_TO_DELETE_ENVIRONMENT_FILES;
				}
			}

		} catch (Throwable throwable) {
			throwable.printStackTrace();
			result = FAILURE;
		}
		
		// Streams are flushed so all messages are written before System.exit ends the JVM.
		System.err.flush();
		System.out.flush();

		// The exit status is 0 on success or the negative code of the failing stage.
		System.exit(result);

	}

	// / PRIVATE CLASSES

	/**
	 * 
	 * Listens for and prints error messages.
	 */
	private static class ErrorHandler implements DbErrorHandler {
		/**
		 * StringBuffer appends a null prefix or message as the text "null", so a missing prefix
		 * still prints.
		 */
		public void error(String prefix, String message) {
			System.err.println(new StringBuffer().append(
					"Recovering & Checkpointing Berkeley 4.2 Database: ")
					.append("(ERROR) ").append("prefix: ").append(prefix)
					.append(", message: ").append(message).append(". ")
					.toString());
		}
	}

	/**
	 * 
	 * Listens for and prints panic messages.
	 */
	private static class PanicHandler implements DbPanicHandler {
		/**
		 * dbe can be null, so the message falls back to "with unknown cause" instead of calling
		 * getMessage on null.
		 */
		public void panic(DbEnv dbenv, DbException dbe) {
			if (dbe != null) {
				System.err
						.println(new StringBuffer()
								.append(
										"Recovering & Checkpointing Berkeley 4.2 Database: ")
								.append("(PANIC) ").append("with exception: ")
								.append(dbe.getMessage()).append(". ")
								.toString());
			} else {
				System.err.println(new StringBuffer().append(
						"Recovering & Checkpointing Berkeley 4.2 Database: ")
						.append("(PANIC) ").append("with unknown cause. ")
						.toString());
			}
		}
	}

	/**
	 * 
	 * Listens for and prints environment feedback messages.
	 */
	private static class EnvFeedbackHandler implements DbEnvFeedbackHandler {
		/**
		 * Only the verify, upgrade and recovery opcodes get a name; any other opcode prints as
		 * <UNKNOWN>. percent is printed as passed, so a call with opcode DB_RECOVER and 40 prints
		 * "recovery operation is 40% complete."
		 */
		public void feedback(DbEnv env, int opcode, int percent) {
			String action = "<UNKNOWN>";
			if (opcode == Db.DB_VERIFY) {
				action = "verify";
			} else if (opcode == Db.DB_UPGRADE) {
				action = "upgrade";
			} else if (opcode == Db.DB_RECOVER) {
				action = "recovery";
			}
			final String message = new StringBuffer().append(
					"Recovering & Checkpointing Berkeley 4.2 Database: ")
					.append(action).append(" operation is ").append(percent)
					.append("% complete. ").toString();
			System.out.println(message);
		}
	}

}
