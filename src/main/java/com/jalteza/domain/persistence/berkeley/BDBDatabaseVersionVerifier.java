package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.persistence.IncorrectFingerprintException;
import com.jalteza.domain.persistence.IncorrectVersionException;
import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.domain.persistence.PersistenceFailureException;
import com.jalteza.domain.persistence.PersistenceRepository;
import com.jalteza.domain.persistence.PersistenceService;
import com.jalteza.domain.persistence.UnknownVersionException;
import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.util.Verify;
import com.sleepycat.db.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;


/**
 * Ensure that the database is at the correct level to support this version of the application
 *
 */
public class BDBDatabaseVersionVerifier extends ManagedLifeCycleImpl {

  /**
   * Both version tables live in the Berkeley environment of the persistence service. db_version is
   * the older integer-keyed table; db_description is string-keyed and holds the current version
   * entries.
   */
  private static final Logger logger = Logger.getLogger(BDBDatabaseVersionVerifier.class);

  // TODO BDB Will want to keep a table for each version of the application that consumes each version of the database???
  public static final String DESCRIPTION_DATABASE_FILENAME = "db_description"; // String -> String
  public static final String VERSION_DATABASE_FILENAME = "db_version"; // Integer -> String

  // TODO Need to update this with each upgrade
  public static final String MOST_RECENT_SCHEMA_VERSION_STRING = "1.0.2";

  // R6 initial release. Fingerprint is uninformative
  public static final Integer VERSION_R6_ORIGINAL_KEY = new Integer( 1 );
  /**
   * Only VERSION_R6_UPGRADED_KEY is ever written, by upgradeToVersion_2. It is stored with the
   * 1.0.0 fingerprint.
   */
  public static final Integer VERSION_R6_UPGRADED_KEY = new Integer( 2 );

  // These fingerprints are uninformative and just uniquely identify this version

  // R6 database signature. Must allow initial upgrade to work. Fingerprint is uninformative
  public static final String VERSION_R6_ORIGINAL_FINGERPRINT = "7Nh3YtDbkO8fKd9QwTw2vAfwYG8=";
  // "application database version" that will verify the R6 database file as upgraded.
  // Fingerprint is uninformative
  public static final String VERSION_1_0_0_KEY = "1.0.0";
  public static final String VERSION_1_0_0_FINGERPRINT = "cGLZxzEaQrxvl2lAenKe6jkE9bI=";

  // version 1.0.1
  public static final String VERSION_1_0_1_KEY = "1.0.1";
  public static final String VERSION_1_0_1_FINGERPRINT = "cGLZxzEaQrxvl2lAenKe6jkE9bI="; // still 1.0.0

  // version 1.0.2: the fingerprint calculateSchemaFingerprint gives for the current repositories
  // (their DTO type names are part of it)
  public static final String VERSION_1_0_2_KEY = "1.0.2";
  public static final String VERSION_1_0_2_FINGERPRINT = "yDZf4+SGW4caVGCuxpqVFLqmTUI=";

  private final BDBPersistenceServiceImpl persistenceService;
  private final PersistenceRepository[] repositories;

  /**
   * The service must be a BDBPersistenceServiceImpl, because the environment handle and the memory
   * flag come only from that class.
   */
  public BDBDatabaseVersionVerifier( final PersistenceService persistenceService, final PersistenceRepository[] repositories ) {
    // Must be a BDBPersistenceServiceImpl
    Verify.argumentNotNull( persistenceService, "persistenceService" );
    Verify.argument( persistenceService instanceof BDBPersistenceServiceImpl );
    Verify.argumentNotNull( repositories, "repositories" );

    this.persistenceService = (BDBPersistenceServiceImpl)persistenceService;
    this.repositories = repositories;
  }

  public Class getRegistrationKey() {
    return BDBDatabaseVersionVerifier.class;
  }

  /**
   * The superclass start runs first, so the persistence service is expected to be usable when
   * verification runs. Any verification failure propagates out of start.
   */
  @Override
  protected void doStart() {
    super.doStart();
    verify();
  }

  private void verify() {

    // There are no version tables to check or write in a memory database.
    if ( persistenceService.isMemoryDatabase() ) {
      return; // do not verify memory databases
    }

    final String currentFingerprint = calculateSchemaFingerprint( repositories );
    verify( currentFingerprint );
  }

  /**
   * A missing or older version key starts the upgrade chain. Any other verification failure,
   * including a fingerprint mismatch at the expected version, is not treated as an upgrade case.
   */
  public void verify( final String currentFingerprint ) {

    boolean upgrade = false;
    try {
      verifyCalculatedVersion( currentFingerprint );
    }
    catch ( final UnknownVersionException e ) {
      // no problem. They are upgrading
      upgrade = true;
    }
    catch ( final IncorrectVersionException e ) {
      // no problem. They are upgrading
      upgrade = true;
    }
    catch ( final PersistenceException e ) {
      throw new PersistenceFailureException( "Unable to verify database version", e );
    }

    if ( upgrade ) {
      if ( logger.isDebugEnabled() ) {
        logger.debug( "Failed to verify current version. Attempting to upgrade schema version" );
      }
      // The order of these calls matters. Each step checks that the previous step's key and
      // fingerprint are the most recent entry before it writes its own. Reordering them would make
      // later steps fail.
      try {
        // If the client is the current version upgrade them. If there is an upgrade for much older client version
        // then have to upgrade them

        // Integer based key
        upgradeToVersion_2();

        // String based key
        upgradeToVersion_1_0_0();
        // If the table already holds this key or a greater one, the step is skipped. Running the
        // chain again is therefore harmless.
        upgradeToVersion_1_0_1();
        upgradeToVersion_1_0_2();
      }
      catch ( final PersistenceException e ) {
        throw new PersistenceFailureException( "Unable to upgrade database version for application version " + MOST_RECENT_SCHEMA_VERSION_STRING, e );
      }
    }
  }

  /**
   * The description table is opened with the same arguments used by the 1.0.x upgrade steps.
   */
  public void verifyCalculatedVersion( final String calculatedFingerprint ) throws PersistenceException {
    Verify.argumentNotNull( calculatedFingerprint, "fingerprint" );

    // verify upgrade
    final BDBDatabaseDescription description = BDBDatabaseDescription.createStringKeyedDescription( getEnv(), DESCRIPTION_DATABASE_FILENAME, true );
    verifyMostRecentVersion( description, MOST_RECENT_SCHEMA_VERSION_STRING, calculatedFingerprint );
  }

  /**
   * Only the newest entry is compared; older entries are ignored. Keys are compared with equals,
   * so Integer 2 and "2" never match. This returns true or throws; it never returns false.
   */
  public boolean verifyMostRecentVersion( final BDBDatabaseDescription description, final Object verifyKey, final String verifyFingerprint ) throws PersistenceException {
    Verify.argumentNotNull( description, "description" );
    Verify.argumentNotNull( verifyKey, "key" );
    Verify.argumentNotNull( verifyFingerprint, "fingerprint" );

    if ( logger.isDebugEnabled() ) {
      logger.debug( "Attempting to verify: " + verifyKey + " (" + verifyFingerprint + ")" );
    }

    // Missing most recent version sig => prior to R6
    // Incorrect most recent version sig => they have some migrated some data but did not finish upgrade. No rollback but not harmful...

    final Map.Entry mostRecentEntry = description.getMostRecentEntry();
    // An empty table means no version was ever recorded.
    if ( mostRecentEntry == null ) {
      throw new UnknownVersionException( "Unable to verify schema version (" + verifyKey + "->" + verifyFingerprint + ") " + description.toStringDetail() );
    }
    final Object actualKey = mostRecentEntry.getKey();
    Verify.state( actualKey != null,
                  "Unable to determine database schema version. " + description.toStringDetail() );
    final String actualFingerprint = (String)mostRecentEntry.getValue();
    Verify.state( actualFingerprint != null,
                  "Unable to determine database schema version. Missing fingerprint. " + description.toStringDetail() );
    // A key mismatch is checked before the fingerprint, so a different version always reports
    // IncorrectVersionException rather than a fingerprint error.
    if ( !verifyKey.equals( actualKey ) ) {
      throw new IncorrectVersionException( "Client expects database version " + verifyKey + ". Actual version is " +
                                           actualKey + ". " + description );
    }
    if ( !verifyFingerprint.equals( actualFingerprint ) ) {
      throw new IncorrectFingerprintException( "Client expects database fingerprint " + verifyFingerprint + ". Actual fingerprint is " +
                                               actualFingerprint + ". " +  description );
    }
    logger.info( "Verified database schema version (" + verifyKey + "->" + verifyFingerprint + ") " + description.toStringDetail() );
    return true;
  }

  /**
   * @param repositories
   * @return a hash of the field descriptors of all the repositories. So if table schemas or keys change this will change
   */
  private String calculateSchemaFingerprint( final PersistenceRepository[] repositories ) {
    try {
      // Calculate hash of everything in repositories that might change something meaningful
      final MessageDigest messageDigest = MessageDigest.getInstance( "SHA" );
      // Only the digest is used. The byte array just receives the bytes the digest has already
      // seen.
      final DataOutputStream digestValueOut
        = new DataOutputStream( new DigestOutputStream( new ByteArrayOutputStream( 512 ), messageDigest ) );

      // Sort by name so the order, and thus the fingerprint, is stable
      final PersistenceRepository[] sortedRepositories = repositories.clone();
      // The array is cloned first, so the caller's order is unchanged. A null repository or null
      // name fails here with an exception.
      Arrays.sort(
        sortedRepositories,
        new Comparator() {
          public int compare( final Object lhs, final Object rhs ) {
            Verify.argument( lhs instanceof PersistenceRepository );
            Verify.argument( rhs instanceof PersistenceRepository );
            return ( (PersistenceRepository)lhs ).getName().compareTo( ( (PersistenceRepository)rhs ).getName() );
          }
        }
      );

      // The repository names set the order but are not hashed. Descriptor order within a
      // repository still counts, as does any change to a field's name, type name, length, nullable
      // or primary key flag.
      for ( int i = 0; i < sortedRepositories.length; i++ ) {
        final PersistenceRepository repository = sortedRepositories[ i ];
        final List entityDescriptorList = repository.getFieldDescriptorList();
        for ( int j = 0; j < entityDescriptorList.size(); j++ ) {
          final FieldDescriptor entityDescriptor = (FieldDescriptor)entityDescriptorList.get( j );
          // writeUTF prefixes each string with a two-byte length, so "ab"+"c" and "a"+"bc" hash
          // differently. A string over 65535 encoded bytes raises an IOException and is reported
          // below.
          digestValueOut.writeUTF( entityDescriptor.getName() );
          digestValueOut.writeUTF( entityDescriptor.getType().getName() );
          digestValueOut.writeInt( entityDescriptor.getLength() );
          digestValueOut.writeBoolean( entityDescriptor.isNullable() );
          digestValueOut.writeBoolean( entityDescriptor.isPrimaryKey() );
        }
      }

      digestValueOut.flush();
      // "SHA" gives a 20-byte digest, which Base64 encodes to 28 characters ending in one '='.
      // This is the same form as the fingerprint constants.
      return java.util.Base64.getEncoder().encodeToString( messageDigest.digest() );
    }
    catch ( final NoSuchAlgorithmException e ) {
      throw new SystemFailureException( "Unable to calculate schema fingerprint", e );
    }
    catch ( final IOException e ) {
      throw new SystemFailureException( "Unable to calculate schema fingerprint", e );
    }
  }

  private Environment getEnv() {
    final Environment env = persistenceService.getBerkeleyDatabaseEnvironment();
    Verify.state( env != null, "The Database Verifier must have a non null Berkeley environment handle" );
    return env;
  }

  /**
   * Moves an R6 integer-keyed table from key 1 to key 2. An empty table, or one whose file cannot
   * be found, is skipped; other failures stop the chain.
   */
  private void upgradeToVersion_2() throws com.jalteza.domain.persistence.PersistenceException {

    final BDBDatabaseDescription description;
      description = BDBDatabaseDescription.createIntegerKeyedDescription( getEnv(), VERSION_DATABASE_FILENAME, false );

    try {
      upgradeVersion( description, VERSION_R6_UPGRADED_KEY, VERSION_1_0_0_FINGERPRINT, VERSION_R6_ORIGINAL_KEY, VERSION_R6_ORIGINAL_FINGERPRINT );
    }
    catch ( final UnknownVersionException e ) {
      logger.debug( "No version entries in: " + description.getName() );
    }
    catch ( final PersistenceException e ) {
      // A missing version table means there is nothing to upgrade
      if ( e.getCause() instanceof FileNotFoundException ) {
        logger.debug( "No database version table named: " + description.getName() );
      }
      else {
        throw e;
      }
    }
  }

  /**
   * With no former version, this writes only into an empty table. A non-empty table lacking 1.0.0
   * or a greater key is rejected.
   */
  private void upgradeToVersion_1_0_0() throws com.jalteza.domain.persistence.PersistenceException {
    final BDBDatabaseDescription description;
    description = BDBDatabaseDescription.createStringKeyedDescription( getEnv(), DESCRIPTION_DATABASE_FILENAME, true );
    upgradeVersion( description, VERSION_1_0_0_KEY, VERSION_1_0_0_FINGERPRINT, null, null );
  }

  private void upgradeToVersion_1_0_1() throws com.jalteza.domain.persistence.PersistenceException {
    final BDBDatabaseDescription description;
    description = BDBDatabaseDescription.createStringKeyedDescription( getEnv(), DESCRIPTION_DATABASE_FILENAME, true );
    upgradeVersion( description, VERSION_1_0_1_KEY, VERSION_1_0_1_FINGERPRINT, VERSION_1_0_0_KEY, VERSION_1_0_0_FINGERPRINT );
  }

  private void upgradeToVersion_1_0_2() throws com.jalteza.domain.persistence.PersistenceException {
    final BDBDatabaseDescription description;
    description = BDBDatabaseDescription.createStringKeyedDescription( getEnv(), DESCRIPTION_DATABASE_FILENAME, true );
    upgradeVersion( description, VERSION_1_0_2_KEY, VERSION_1_0_2_FINGERPRINT, VERSION_1_0_1_KEY, VERSION_1_0_1_FINGERPRINT );
  }

  /**
   * The most recent key must be Comparable and of the same type as upgradeKey. String keys compare
   * character by character, so "1.0.10" would sort before "1.0.2".
   */
  private void upgradeVersion( final BDBDatabaseDescription description, final Object upgradeKey, final String upgradeFingerprint,
                               final Object formerKey, final String formerFingerprint ) throws PersistenceException {
    Verify.argumentNotNull( description, "description" );
    Verify.argumentNotNull( upgradeKey, "upgradeKey" );
    Verify.argumentNotNull( upgradeFingerprint, "upgradeFingerprint" );

    if ( logger.isDebugEnabled() ) {
      logger.debug( "Upgrading from: " + formerKey + " (" + formerFingerprint + ") to " + upgradeKey + " (" + upgradeFingerprint + ")" );
    }

    // First try to verify that they are at the most current version
    boolean doUpgrade = false;
    // IncorrectFingerprintException is not caught here. A table already at upgradeKey but with
    // another fingerprint stops the upgrade.
    try {
      verifyMostRecentVersion( description, upgradeKey, upgradeFingerprint );
    }
    catch ( final UnknownVersionException e ) {
      // no problem. They are upgrading
      doUpgrade = true;
    }
    catch ( final IncorrectVersionException e ) {
      // no problem. They ARE upgrading
      doUpgrade = true;
    }
    if ( doUpgrade ) {
      if ( description.containsKey( upgradeKey ) ) {
        // Not a problem. Nothing to write in for the range of keys that includes this key
        doUpgrade = false;
        logger.debug( "Schema is already compatible with " + upgradeKey );
      }
      else {
        // Assumes keys increase monotonically, so a newer existing key already covers this upgrade
        final Object existingMostRecentKey = description.getMostRecentKey();
        if ( existingMostRecentKey != null && ( (Comparable)existingMostRecentKey ).compareTo( upgradeKey ) > 0 ) {
          doUpgrade = false;
          logger.debug( "Schema is already compatible with " + upgradeKey );
        }
      }
    }
    // Only two shapes are accepted: an empty table with no former version, or a non-empty table
    // whose newest entry is exactly the former key and fingerprint.
    if ( doUpgrade ) {
      // If the table is empty and they do not provide a from key then just add them
      if ( description.isEmpty() && formerKey == null && formerFingerprint == null ) {
        description.put( upgradeKey, upgradeFingerprint );
        logger.info( "Successfully upgraded database schema version: " + formerKey + " to " + upgradeKey + " (" + upgradeFingerprint + ") " + description.toStringDetail() );
      }
      else if ( !description.isEmpty() && formerKey != null && formerFingerprint != null ) {
        verifyMostRecentVersion( description, formerKey, formerFingerprint );
        description.put( upgradeKey, upgradeFingerprint );
        logger.info( "Successfully upgraded database schema version: " + formerKey + " to " + upgradeKey + " (" + upgradeFingerprint + ") " + description.toStringDetail() );
      }
      else {
        throw new PersistenceException( "Illegal attempt to upgrade from database version " +  formerKey + " to " + upgradeKey +
                                        " where current version is " + description.getMostRecentKey() + ". " + description );
      }
    }
  }
}
