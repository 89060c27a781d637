/*
 * Checks preference key/value pairs against a table of rows given at construction, each row
 * holding a key name, a null flag, a type tag and optional type parameters. validate finds the row
 * for the key and applies that type's rule, throwing PreferenceValueException on failure. Keys
 * with no row pass unless the caller asks for list membership. getValidValue builds a replacement
 * value and then runs validate on it, so a bad replacement also throws. parseInt is shared by the
 * integer checks in both paths.
 */
package com.jalteza.infrastructure.preference;

import com.jalteza.util.Verify;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

// Validates the preference keys and their values
public class PreferenceValidator
{
  private static final Logger logger =
      Logger.getLogger(PreferenceValidator.class);

  /**
   * Column positions within each row: 0 is the key name, 1 the Boolean null flag, 2 the type tag,
   * and 3 and 4 hold type-specific parameters (the range bounds, or an enum's String[] at 3).
   */
  private static final int PREF_NAME_ARRAY_INDEX = 0;
  private static final int PREF_NULL_ALLOWED_ARRAY_INDEX = 1;
  private static final int PREF_TYPE_ARRAY_INDEX = 2;
  private static final int PREF_PARAM_1_ARRAY_INDEX = 3;
  private static final int PREF_PARAM_2_ARRAY_INDEX = 4;

  /** Valid types for preference keys
   * Boolean value types can be specified using Strings <code>true</code>
   * and <code>false</code> */
  public static final String STRING_TYPE = new String("STRING_TYPE");
  /**
   * Type tags are compared with equals, so a row may hold any String with the same text; these
   * distinct instances carry no meaning of their own.
   */
  public static final String BOOLEAN_TYPE = new String("BOOLEAN_TYPE");
  public static final String INT_TYPE = new String("INT_TYPE");
  public static final String INT_RANGE_TYPE = new String("INT_RANGE_TYPE");
  public static final String ENUM_TYPE = new String("ENUM_TYPE");
  public static final String DATE_TYPE = new String("DATE_TYPE");
  public static final String LOG_LEVEL_TYPE = new String("LOG_LEVEL_TYPE");

  /** Preference key nullable types */
  public static final Boolean NULL_ALLOWED = new Boolean(true);
  /**
   * Column 1 is unboxed into a boolean, so a row may use these constants or any other Boolean.
   */
  public static final Boolean NULL_NOT_ALLOWED = new Boolean(false);

  // The log level string values as constants
  public static final String FATAL = "FATAL";
  public static final String ERROR = "ERROR";
  public static final String WARN = "WARN";
  public static final String INFO = "INFO";
  public static final String DEBUG = "DEBUG";

  /** The ordered array of log levels. */
  public static final String[] LOG_LEVELS = new String[] {
    "", FATAL, ERROR, WARN, INFO, DEBUG };

  /**
   * Each row's length must fit its type: more than the type column, exactly 5 entries for
   * INT_RANGE_TYPE and exactly 4 for ENUM_TYPE, as the asserts in validate check. The array is
   * kept as passed, not copied.
   */
  private Object[][] parameterArray = null;

  /**
   * Date values must parse as month/day/four-digit-year followed by hours:minutes:seconds. One
   * static instance is shared by every validator.
   */
  private static final DateFormat dateFormat =
    new SimpleDateFormat("M/d/yyyy hh:mm:ss");

  public PreferenceValidator(Object [][] parameterArray)
  {
    this.parameterArray = parameterArray;
  }

  public void validate (String keyName, Object keyValue)
  throws PreferenceValueException
  {
    // Overload that never requires the key to appear in the table.
    validate(keyName, keyValue, false);
  }

  //validate the key and value.
  public void validate (String keyName, Object keyValue, boolean checkOnList)
  throws PreferenceValueException
  {
    Verify.argument(keyName != null && keyName.length() > 0, "keyName is null or empty");

    // The scan stops at the first row whose name equals the key, so a later row for the same key
    // is never consulted.
    boolean bKeyFound = false;
    int length = this.parameterArray.length;
    for (int index = 0; index < length && bKeyFound == false; index++) {
      String keyIndexName =
          (String) parameterArray[index][PREF_NAME_ARRAY_INDEX];

      assert (parameterArray[index].length >= PREF_PARAM_1_ARRAY_INDEX);

      if (keyIndexName.equals(keyName)) {
        bKeyFound = true;

        if(logger.isDebugEnabled()) {
          logger.debug(
            new StringBuffer().append("validating key ").append(keyName)
              .append(" value ").append(keyValue).append(" ").toString());
        }

        assert parameterArray[index][PREF_NULL_ALLOWED_ARRAY_INDEX] instanceof Boolean;
        boolean allowNull = (Boolean)
                                parameterArray[index][PREF_NULL_ALLOWED_ARRAY_INDEX];

        // A null value passes or fails on the row's null flag alone, and no type rule is reached.
        if (keyValue == null) {
          if (allowNull) {
            return;
          } else {
            throw new PreferenceValueException( new StringBuffer().append(
              "the value is null or empty when it is not allowed to be for key ")
                                                .append(keyName).toString());
          }
        }


        String type = (String)parameterArray[index][PREF_TYPE_ARRAY_INDEX];
        String keyValueS = keyValue.toString();
        if (type.equals(STRING_TYPE)) {
          // Requires an actual String instance: an Integer 5 under a STRING_TYPE key is rejected
          // even though its text would read fine.
          if( !( keyValue instanceof String) )
            throw new PreferenceValueException(
              new StringBuffer().append("Invalid string value specified: ").
                append(keyValue).append(" for key ").append(keyName).toString());
        }
        else if (type.equals(BOOLEAN_TYPE)) {
          // Boolean objects pass at once. Anything else passes only if its text is "true" or
          // "false" in any case, so "Yes" or "1" is rejected.
          if( keyValue instanceof Boolean) return;
          if(!("TRUE".equalsIgnoreCase(keyValueS) || "FALSE".equalsIgnoreCase(keyValueS)))
            throw new PreferenceValueException(
              new StringBuffer().append("Invalid boolean value specified: ").
                append(keyValue).append(" for key ").append(keyName).toString());
        }
        else if (type.equals(DATE_TYPE)) {
          try {
            dateFormat.parse(keyValueS);
          } catch ( ParseException e)  {
            throw new PreferenceValueException(
              new StringBuffer().append("Invalid date format: ").append(keyValue).
                append(" for key ").append(keyName).toString());
          }
        }
        else if (type.equals(INT_TYPE) || type.equals(INT_RANGE_TYPE)) {
          // Both integer types accept an Integer, or text that parses as a decimal int. parseInt
          // throws on anything else, e.g. "12a".
          int integerValue = parseInt(keyName, keyValue);
          //if the value is within the int range, we are done
          if (type.equals(INT_RANGE_TYPE)) {

            assert (parameterArray[index].length == (PREF_PARAM_2_ARRAY_INDEX + 1));
            assert (parameterArray[index][PREF_PARAM_1_ARRAY_INDEX] instanceof Integer);
            assert (parameterArray[index][PREF_PARAM_2_ARRAY_INDEX] instanceof Integer);

            int lowerNumber = ((Integer) parameterArray[index][PREF_PARAM_1_ARRAY_INDEX]).
                intValue();
            int higherNumber = ((Integer) parameterArray[index][PREF_PARAM_2_ARRAY_INDEX]).
                intValue();

            // The bounds are inclusive: with 1 and 10, the values 1 and 10 pass, while 0 and 11
            // throw.
            if (integerValue < lowerNumber || integerValue > higherNumber) {
              throw new PreferenceValueException(
                new StringBuffer().append("Invalid integer: ").append(integerValue).
                  append(", must be >= ").append(lowerNumber).append(" and <= ").
                  append(higherNumber).append(" for key ").append(keyName).toString());
            }
          }
        } else if (type.equals((ENUM_TYPE)) || type.equals(LOG_LEVEL_TYPE)) {
          //go through each element and compare for the key value
          String[] stringArray;
          if(type.equals(ENUM_TYPE)) {
            //enum types have an extra element which is the enum type array
            assert parameterArray[index].length == (PREF_PARAM_1_ARRAY_INDEX + 1);
            assert parameterArray[index][PREF_PARAM_1_ARRAY_INDEX] instanceof String[];
            stringArray = (String[])
                    parameterArray[index][PREF_PARAM_1_ARRAY_INDEX];
          } else {
            stringArray = LOG_LEVELS;
          }

          StringBuffer errorString = new StringBuffer(new StringBuffer().append(
            "the requested value,").append(keyValue).append(" must be in the set: ").toString());
          for (int stringIndex = 0; stringIndex < stringArray.length; stringIndex++) {
            String member = stringArray[stringIndex];
            errorString.append(new StringBuffer().append(" ").append(member).toString());
            // Matching is case-sensitive on the value's text, so "debug" fails a LOG_LEVEL_TYPE
            // key while "DEBUG" passes. The throw comes only after the whole set has been checked,
            // so the message lists every member.
            if (member.equals(keyValueS)) {
              return;
            }
          }
          //none of the members are equal to the key value so an exception is thrown.
          throw new PreferenceValueException(errorString.toString());
        }
        else {
          // A row with an unknown type tag fails with an AssertionError when assertions are on.
          // Otherwise it is reported as a PreferenceValueException.
          assert (false);
          throw new PreferenceValueException(
            new StringBuffer().append("Invalid data type in parameter validation array:").
             append(type).toString());
        }
      }
    } //end for

    // Keys missing from the table are accepted unless checkOnList is true.
    if(checkOnList && !bKeyFound) {
      throw new PreferenceValueException(
        "the requested key is not found on the validating list");
    }
  }

  /**
   * Computes a replacement for a value that failed validation. For an INT_RANGE_TYPE key, a value
   * at or below the lower bound yields the lower bound, and any other parsable value yields the
   * upper bound: with bounds 1 and 10, -5 gives 1 and 50 gives 10. A non-numeric value makes
   * parseInt throw. Other listed keys take whatever defaultProperties holds for the key, which may
   * be null, and unlisted keys keep the given value.
   */
  public Object getValidValue(String keyName, Object keyValue, Properties defaultProperties)
  throws PreferenceValueException
  {
    int length = parameterArray.length;
    boolean bKeyFound = false;
    Object returnValue = keyValue;
    for (int index = 0; index < length && bKeyFound == false; index++) {
      String keyIndexName =
        (String) parameterArray[ index ][ PREF_NAME_ARRAY_INDEX ];
      if (keyIndexName.equals(keyName)) {
        bKeyFound = true;
        String type = (String)parameterArray[index][PREF_TYPE_ARRAY_INDEX];
        if (type.equals(INT_RANGE_TYPE)) {
          int integerValue = parseInt(keyName, keyValue);
          //parse the value, set it to the nearest default value (lower or higher range)
          int lowerNumber = ((Integer) parameterArray[index][PREF_PARAM_1_ARRAY_INDEX]).
              intValue();
          int higherNumber = ((Integer) parameterArray[index][PREF_PARAM_2_ARRAY_INDEX]).
              intValue();

          if (integerValue <= lowerNumber) {
            returnValue = new Integer(lowerNumber);
          } else {
            returnValue = new Integer(higherNumber);
          }
        } else {
          returnValue = defaultProperties.get(keyName);
        }
      }
    }

    // The result is validated again without the list check, so a default that breaks the row's
    // rule, or a null where null is not allowed, makes this method throw.
    validate(keyName, returnValue);
    return returnValue;
  }

  private int parseInt(String keyName, Object keyValue)
      throws PreferenceValueException
  {
    int integerValue = 0;
    // Integer objects are unboxed directly; anything else goes through toString and
    // Integer.parseInt. A Long 5 therefore parses, but a Double 3.0 fails because its text is
    // "3.0".
    if (keyValue instanceof Integer) {
      integerValue = ((Integer)keyValue).intValue();
    }
    else {

      try {
        String keyValueS=keyValue.toString();
        
        integerValue = Integer.parseInt(keyValueS);
      } catch (NumberFormatException e) {
        throw new PreferenceValueException(
          new StringBuffer().append("Invalid integer string: ")
            .append(keyValue).append(" for key ").append(keyName).toString());
      }
    }
    return integerValue;
  }
}
