/*
 * Defines the integer type codes that tag values and messages in the remotable wire format, and
 * maps many of them to readable names. The sign of a code splits it into two families: positive
 * codes (1 through 35) cover null, scalar, string, identifier and array kinds, while negative
 * codes cover messages, DTOs, exception codes and a test block. Names live in one static map
 * filled once during class initialization and only read afterwards by getTypeName. isObjectType
 * and isNonNullablePrimitiveType classify a code purely by its numeric range, so adding a constant
 * means placing it in the right range and, if it should print by name, registering it in the
 * static block.
 */
package com.jalteza.infrastructure.network.remotable;

import java.util.HashMap;

public final class RemotableTypes {
  /**
   * Raw map from boxed Integer code to constant name, written only by the static initializer
   * below; positive codes such as INT or STRING are never put here, so getTypeName reports them as
   * unknown.
   */
  private static final HashMap msgNames = new HashMap();

  /**
   * Lowest positive code; it sits just below NON_NULLABLE_PRIMITIVE_MIN, so
   * isNonNullablePrimitiveType(NULL) is false.
   */
  public static final int NULL = 1;

  /**
   * Together with NON_NULLABLE_PRIMITIVE_MAX this bounds the inclusive range 2..10 used by
   * isNonNullablePrimitiveType; a new scalar code must fall inside it to be classified as one.
   */
  private static final int NON_NULLABLE_PRIMITIVE_MIN = 2;

  public static final int BOOLEAN = 2;

  public static final int BYTE = 3;

  public static final int CHAR = 4;

  public static final int SHORT = 5;

  public static final int INT = 6;

  public static final int LONG = 7;

  /**
   * BIG_INTEGER lies inside 2..10, so it counts as a non-nullable primitive even though it is not
   * a Java primitive.
   */
  public static final int BIG_INTEGER = 8;

  public static final int FLOAT = 9;

  public static final int DOUBLE = 10;

  private static final int NON_NULLABLE_PRIMITIVE_MAX = 10;

  /**
   * STRING is 11, one past NON_NULLABLE_PRIMITIVE_MAX, so it is outside the primitive range.
   */
  public static final int STRING = 11;

  public static final int IDENTIFIER = 12;

  /**
   * Codes 13 through 33 are unused; BYTE_ARRAY and HOMOGENEOUS_ARRAY are positive, so isObjectType
   * returns false for them.
   */
  public static final int BYTE_ARRAY = 34;

  public static final int HOMOGENEOUS_ARRAY = 35;

  /**
   * -1 is negative, so isObjectType(OBJECT_TYPE_ANY) is true, yet it lies above OBJECT_TYPE_MAX
   * and has no entry in msgNames.
   */
  public static final int OBJECT_TYPE_ANY = -1;

  /**
   * OBJECT_TYPE_MIN..OBJECT_TYPE_MAX spans Integer.MIN_VALUE to -2, the range holding every
   * message, DTO, exception and test code below.
   */
  public static final int OBJECT_TYPE_MIN = Integer.MIN_VALUE;

  /**
   * OBJECT_TYPE_MAX has the same value as ACK, so getTypeName(OBJECT_TYPE_MAX) returns "ACK".
   */
  public static final int OBJECT_TYPE_MAX = -2;

  /* Utility message types */

  public static final int ACK = -2;

  public static final int PING = -3;

  public static final int ERROR_REPLY = -4;

  public static final int BOOLEAN_REPLY = -5;

  public static final int FINGERPRINT_REPLY = -6;

  public static final int MACHINE_ENTITY = -7;

  public static final int REJECT_EMAIL_CHALLENGE = -8;

  /* Types to communicate with identity service */

  public static final int REGISTER_IDENTITY = -9;

  public static final int REGISTER_EMAIL_IDENTITY = -10;

  public static final int REGISTER_MACHINE = -11;

  public static final int REGISTER_LOCAL_IDENTITY_REPLY = -12;

  public static final int RESEND_CONFIRM_EMAIL = -13;

  public static final int CANCEL_REGISTER_IDENTITY = -14;

  public static final int IS_RATIFY_SERVER_UPDATE_REQUIRED_REQUEST = -15;

  public static final int IS_RATIFY_SERVER_UPDATE_REQUIRED_REPLY = -16;

  /* Types to communicate with ratification service */

  public static final int RATIFY_REQUEST = -17;

  public static final int RATIFY_REQUEST_DOCUMENT = -18;

  public static final int RATIFY_REQUEST_VERSION = -19;

  public static final int RATIFY_REPLY = -20;

  public static final int RATIFY_REPLY_DOCUMENT = -21;

  public static final int RATIFY_REPLY_VERSION = -22;

  public static final int FIND_IDENTITY = -23;

  public static final int FIND_IDENTITY_EMAIL = -24;

  public static final int FIND_IDENTITY_REPLY = -25;

  public static final int REFRESH_IDENTITIES = -26;

  public static final int MACHINE_REGISTERED_QUERY = -27;

  public static final int FIND_MACHINES = -28;

  public static final int FIND_MACHINES_REPLY = -29;

  public static final int FIND_SYNC_MACHINE = -30;

  public static final int UPDATE_IDENTITY = -31;

  public static final int UPDATE_IDENTITY_REPLY = -32;

  public static final int UPDATE_MACHINE = -33;

  public static final int IS_UPDATE_REQUIRED = -34;

  public static final int IS_UPDATE_REQUIRED_REPLY = -35;

  public static final int DELETE_IDENTITY = -36;

  public static final int DELETE_MACHINE = -37;

  /**
    * A map from Identifier objects to Identifier arrays.
    */
  public static final int IDENTIFIER_MAP = -38;

  /**
    * Types used to implement polling for document updates.
    */
  public static final int DOCUMENT_POLL_REQUEST = -39;
  public static final int DOCUMENT_POLL_REPLY = -40;
  
  public static final int DOCUMENT_UPDATE_REQUEST = -41;
  public static final int DOCUMENT_UPDATE_REPLY = -42;
  public static final int DOCUMENT_UPDATE = -43;
  public static final int VERSION_UPDATE = -44;
  public static final int FILE_ACTIVITY_UPDATE = -45;
  /**
   * DTO codes jump from -45 to -129 and count down one per type to FILE_ACTIVITY_DTO at -145; a
   * new DTO would take the next free value below -145.
   */
  public static final int RELATED_VERSION_DTO = -129;

  public static final int SYNC_MEMBER_DTO = -130;

  public static final int WORKSPACE_SERVER_DTO = -131;

  public static final int ALIAS_DTO = -132;

  public static final int VERSION_KEY_DTO = -133;

  public static final int MEMBER_DTO = -134;

  public static final int DOCUMENT_DTO = -135;

  public static final int OSFILE_DTO = -136;

  public static final int VERSION_DTO = -137;

  public static final int MACHINE_DTO = -138;

  public static final int FOLDER_DTO = -139;

  public static final int WORKSPACE_DTO = -140;

  public static final int BROKEN_ENTITY_DTO = -141;

  public static final int IDENTITY_DTO = -142;

  public static final int PUBLIC_KEY_DTO = -143;

  public static final int EMAIL_DTO = -144;

  public static final int FILE_ACTIVITY_DTO = -145;

  /* Exception types count down from EX_BASE */
  public static final int EX_BASE = -1024;

  /**
   * EX_BASE + n rises toward zero, so the exception codes run from -1024 here up to -1008 for
   * EX_WRAPPED_EXCEPTION; a new one added as EX_BASE + 17 would be -1007.
   */
  public static final int EX_AUTH_INVALID_SIGNATURE = EX_BASE + 0;

  public static final int EX_AUTH_MACHINE_NOT_CONFIRMED = EX_BASE + 1;

  public static final int EX_CANNOT_CREATE_IDENTITY = EX_BASE + 2;

  public static final int EX_EMAIL_CHALLENGE = EX_BASE + 3;

  public static final int EX_IDENTITY_NOT_FOUND = EX_BASE + 4;

  public static final int EX_INVALID_REQUEST = EX_BASE + 5;

  public static final int EX_INVALID_REQUEST_DOCUMENT = EX_BASE + 6;

  public static final int EX_INVALID_REQUEST_VERSION = EX_BASE + 7;

  public static final int EX_LICENSE_EXPIRED = EX_BASE + 8;

  public static final int EX_LICENSE_INVALID = EX_BASE + 9;

  public static final int EX_LICENSE_EMAIL_HASH_MISMATCH = EX_BASE + 10;

  public static final int EX_LICENSE_MACHINE_NOT_ASSOCIATED = EX_BASE + 11;

  public static final int EX_MACHINE_NOT_FOUND = EX_BASE + 12;

  public static final int EX_MACHINE_NOT_ASSOCIATED = EX_BASE + 13;

  public static final int EX_NO_REGISTRATION_KEY = EX_BASE + 14;

  public static final int EX_REGISTRATION_KEY_MISMATCH = EX_BASE + 15;

  public static final int EX_WRAPPED_EXCEPTION = EX_BASE + 16;

  /**
   * Stands apart from the other message blocks at -8193 but is still registered in msgNames.
   */
  public static final int AUTO_RATIFY_MACHINE = -8193;

  /* Begin test block */

  public static final int TEST_MIN = -16777216;

  /**
   * TEST_MIN is -16777216, which is -2^24, and TEST_MAX equals TEST_MIN + 65535, so the test block
   * holds 65536 codes; none is in msgNames.
   */
  public static final int TEST_MAX = -16711681;

  /**
   * The ERR_ values form a separate positive numbering that overlaps the type codes
   * (ERR_IDENTITYNOTFOUND and NULL are both 1), so a bare int must be read in its context; 3 and
   * 11 are skipped.
   */
  public static final int ERR_IDENTITYNOTFOUND = 1;

  public static final int ERR_MACHINENOTFOUND = 2;

  public static final int ERR_MACHINENOTASSOCIATED = 4;

  public static final int ERR_EMAILCHALLENGE = 5;

  public static final int ERR_REGISTRATIONKEYMISMATCH = 6;

  public static final int ERR_NOREGISTRATIONKEY = 7;

  public static final int ERR_CANNOTCREATEIDENTITY = 8;

  public static final int ERR_LIC_INVALID_LICENSE = 9;

  public static final int ERR_LIC_EXPIRED_LICENSE = 10;

  public static final int ERR_AUTH_MACHINE_NOT_CONFIRMED = 12;

  public static final int ERR_AUTH_INVALID_SIGNATURE = 13;

  /**
   * Shares the value -1 with OBJECT_TYPE_ANY.
   */
  public static final int NULL_FINGERPRINT = -1;

  static {
    // exception codes start with EX_BASE

    msgNames.put(new Integer(ACK), "ACK");
    // Keys are boxed Integers, so a second put with an equal code would silently replace the first
    // name; each registered constant therefore needs a distinct value.
    msgNames.put(new Integer(PING), "PING");
    msgNames.put(new Integer(ERROR_REPLY), "ERROR_REPLY");
    msgNames.put(new Integer(BOOLEAN_REPLY), "BOOLEAN_REPLY");
    msgNames.put(new Integer(FINGERPRINT_REPLY), "FINGERPRINT_REPLY");

    // utility messages
    msgNames.put(new Integer(REJECT_EMAIL_CHALLENGE), "REJECT_EMAIL_CHALLENGE");
    msgNames.put(new Integer(MACHINE_ENTITY), "MACHINE_ENTITY");

    msgNames.put(new Integer(REGISTER_IDENTITY), "REGISTER_IDENTITY");
    msgNames.put(new Integer(REGISTER_EMAIL_IDENTITY), "REGISTER_EMAIL_IDENTITY");
    msgNames.put(new Integer(REGISTER_MACHINE), "REGISTER_MACHINE");
    msgNames.put(new Integer(REGISTER_LOCAL_IDENTITY_REPLY), "REGISTER_LOCAL_IDENTITY_REPLY");
    msgNames.put(new Integer(RESEND_CONFIRM_EMAIL), "RESEND_CONFIRM_EMAIL");
    msgNames.put(new Integer(CANCEL_REGISTER_IDENTITY), "CANCEL_REGISTER_IDENTITY");
    msgNames.put(new Integer(IS_RATIFY_SERVER_UPDATE_REQUIRED_REQUEST), "IS_RATIFY_SERVER_UPDATE_REQUIRED_REQUEST");
    msgNames.put(new Integer(IS_RATIFY_SERVER_UPDATE_REQUIRED_REPLY), "IS_RATIFY_SERVER_UPDATE_REQUIRED_REPLY");

    msgNames.put(new Integer(RATIFY_REQUEST), "RATIFY_REQUEST");
    msgNames.put(new Integer(RATIFY_REQUEST_DOCUMENT), "RATIFY_REQUEST_DOCUMENT");
    msgNames.put(new Integer(RATIFY_REQUEST_VERSION), "RATIFY_REQUEST_VERSION");
    msgNames.put(new Integer(RATIFY_REPLY), "RATIFY_REPLY");
    msgNames.put(new Integer(RATIFY_REPLY_DOCUMENT), "RATIFY_REPLY_DOCUMENT");
    msgNames.put(new Integer(RATIFY_REPLY_VERSION), "RATIFY_REPLY_VERSION");

    msgNames.put(new Integer(FIND_IDENTITY), "FIND_IDENTITY");
    msgNames.put(new Integer(FIND_IDENTITY_EMAIL), "FIND_IDENTITY_EMAIL");
    msgNames.put(new Integer(FIND_IDENTITY_REPLY), "FIND_IDENTITY_REPLY");

    msgNames.put(new Integer(REFRESH_IDENTITIES), "REFRESH_IDENTITIES");

    msgNames.put(new Integer(MACHINE_REGISTERED_QUERY), "MACHINE_REGISTERED_QUERY");
    msgNames.put(new Integer(FIND_MACHINES), "FIND_MACHINES");
    msgNames.put(new Integer(FIND_MACHINES_REPLY), "FIND_MACHINES_REPLY");
    msgNames.put(new Integer(FIND_SYNC_MACHINE), "FIND_SYNC_MACHINE");

    msgNames.put(new Integer(UPDATE_IDENTITY), "UPDATE_IDENTITY");
    msgNames.put(new Integer(UPDATE_IDENTITY_REPLY), "UPDATE_IDENTITY_REPLY");
    msgNames.put(new Integer(UPDATE_MACHINE), "UPDATE_MACHINE");

    msgNames.put(new Integer(IS_UPDATE_REQUIRED), "IS_UPDATE_REQUIRED");
    msgNames.put(new Integer(IS_UPDATE_REQUIRED_REPLY), "IS_UPDATE_REQUIRED_REPLY");

    msgNames.put(new Integer(DELETE_IDENTITY), "DELETE_IDENTITY");
    msgNames.put(new Integer(DELETE_MACHINE), "DELETE_MACHINE");
    msgNames.put(new Integer(IDENTIFIER_MAP), "IDENTIFIER_MAP");
    msgNames.put(new Integer(DOCUMENT_POLL_REQUEST), "DOCUMENT_POLL_REQUEST");
    msgNames.put(new Integer(DOCUMENT_POLL_REPLY), "DOCUMENT_POLL_REPLY");
    msgNames.put(new Integer(DOCUMENT_UPDATE_REQUEST), "DOCUMENT_UPDATE_REQUEST");
    msgNames.put(new Integer(DOCUMENT_UPDATE_REPLY), "DOCUMENT_UPDATE_REPLY");
    msgNames.put(new Integer(DOCUMENT_UPDATE), "DOCUMENT_UPDATE");
    msgNames.put(new Integer(VERSION_UPDATE), "VERSION_UPDATE");
    msgNames.put(new Integer(FILE_ACTIVITY_UPDATE), "FILE_ACTIVITY_UPDATE");
    

    // Insertion order has no effect on lookup, so AUTO_RATIFY_MACHINE can sit among the DTO
    // entries.
    msgNames.put(new Integer(AUTO_RATIFY_MACHINE), "AUTO_RATIFY_MACHINE");
    msgNames.put(new Integer(RELATED_VERSION_DTO), "RELATED_VERSION_DTO");

    msgNames.put(new Integer(SYNC_MEMBER_DTO), "SYNC_MEMBER_DTO");
    msgNames.put(new Integer(WORKSPACE_SERVER_DTO), "WORKSPACE_SERVER_DTO");
    msgNames.put(new Integer(ALIAS_DTO), "ALIAS_DTO");
    msgNames.put(new Integer(VERSION_KEY_DTO), "VERSION_KEY_DTO");
    msgNames.put(new Integer(MEMBER_DTO), "MEMBER_DTO");
    msgNames.put(new Integer(DOCUMENT_DTO), "DOCUMENT_DTO");
    msgNames.put(new Integer(OSFILE_DTO), "OSFILE_DTO");
    msgNames.put(new Integer(EMAIL_DTO), "EMAIL_DTO");

    msgNames.put(new Integer(VERSION_DTO), "VERSION_DTO");
    msgNames.put(new Integer(MACHINE_DTO), "MACHINE_DTO");
    msgNames.put(new Integer(FOLDER_DTO), "FOLDER_DTO");
    msgNames.put(new Integer(WORKSPACE_DTO), "WORKSPACE_DTO");
    msgNames.put(new Integer(BROKEN_ENTITY_DTO), "BROKEN_ENTITY_DTO");
    msgNames.put(new Integer(IDENTITY_DTO), "IDENTITY_DTO");
    msgNames.put(new Integer(PUBLIC_KEY_DTO), "PUBLIC_KEY_DTO");
    msgNames.put(new Integer(FILE_ACTIVITY_DTO), "FILE_ACTIVITY_DTO");

    //EXCEPTION type codes start with EX_
    msgNames.put(new Integer(EX_AUTH_INVALID_SIGNATURE), "EX_AUTH_INVALID_SIGNATURE");
    msgNames.put(new Integer(EX_AUTH_MACHINE_NOT_CONFIRMED), "EX_AUTH_MACHINE_NOT_CONFIRMED");
    msgNames.put(new Integer(EX_CANNOT_CREATE_IDENTITY), "EX_CANNOT_CREATE_IDENTITY");
    msgNames.put(new Integer(EX_EMAIL_CHALLENGE), "EX_EMAIL_CHALLENGE");
    msgNames.put(new Integer(EX_IDENTITY_NOT_FOUND), "EX_IDENTITY_NOT_FOUND");
    msgNames.put(new Integer(EX_INVALID_REQUEST), "EX_INVALID_REQUEST");
    msgNames.put(new Integer(EX_INVALID_REQUEST_DOCUMENT), "EX_INVALID_REQUEST_DOCUMENT");
    msgNames.put(new Integer(EX_INVALID_REQUEST_VERSION), "EX_INVALID_REQUEST_VERSION");
    msgNames.put(new Integer(EX_LICENSE_EXPIRED), "EX_LICENSE_EXPIRED");
    msgNames.put(new Integer(EX_LICENSE_INVALID), "EX_LICENSE_INVALID");
    msgNames.put(new Integer(EX_LICENSE_EMAIL_HASH_MISMATCH), "EX_LICENSE_EMAIL_HASH_MISMATCH");
    msgNames.put(new Integer(EX_LICENSE_MACHINE_NOT_ASSOCIATED), "EX_LICENSE_MACHINE_NOT_ASSOCIATED");
    msgNames.put(new Integer(EX_MACHINE_NOT_FOUND), "EX_MACHINE_NOT_FOUND");
    msgNames.put(new Integer(EX_MACHINE_NOT_ASSOCIATED), "EX_MACHINE_NOT_ASSOCIATED");
    msgNames.put(new Integer(EX_NO_REGISTRATION_KEY), "EX_NO_REGISTRATION_KEY");
    msgNames.put(new Integer(EX_REGISTRATION_KEY_MISMATCH), "EX_REGISTRATION_KEY_MISMATCH");
    msgNames.put(new Integer(EX_WRAPPED_EXCEPTION), "EX_WRAPPED_EXCEPTION");

  }

  /**
   * Private and empty so the class is never instantiated and is used only through its static
   * members.
   */
  private RemotableTypes() {
  }

  /**
   * Classification is only a sign test: -1, any DTO, EX_ or test code returns true, while 0 and
   * every positive code return false.
   */
  public static boolean isObjectType(int type) {
    return (type < 0);
  }

  /**
   * Inclusive bounds: isNonNullablePrimitiveType(BOOLEAN = 2) and
   * isNonNullablePrimitiveType(DOUBLE = 10) are true, while NULL (1) and STRING (11) are false.
   */
  public static boolean isNonNullablePrimitiveType(int type) {
    return (type >= NON_NULLABLE_PRIMITIVE_MIN && type <= NON_NULLABLE_PRIMITIVE_MAX);
  }

  /**
   * Looks the code up in msgNames and falls back to a built string instead of returning null, so
   * callers can log the result directly.
   */
  public static String getTypeName(int type) {
    // Boxing gives a key whose equals and hashCode match the stored Integer keys; for example -3
    // yields "PING", while INT (6) misses and yields "UNKNOWN TYPE: 6".
    String name = (String)msgNames.get(new Integer(type));
    return (name == null ? "UNKNOWN TYPE: " + type : name);
  }
}
