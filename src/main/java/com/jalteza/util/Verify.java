package com.jalteza.util;

/**
 * VERY simple Rule Checker type class that should be used
 * to programmatically enforce invariants.  Use this class
 * for invariants that should NEVER be allowed and should
 * never be caught in a <code>try</code> block.
 */
public final class Verify {

  /**
   * Only static checks, so no instances. Argument checks throw IllegalArgumentException, state
   * checks throw IllegalStateException, and index checks throw IndexOutOfBoundsException, all
   * unchecked.
   */
  private Verify() {}

  /**
   * Verifies that <code>test</code> is true.
   *
   * @param test the condition to verify.
   * @throws IllegalArgumentException if <code>test</code> is <code>false</code>.
   */
  public static void argument(boolean test) {
    // Throws without a message. Callers such as getInheritanceDistance rely on this exception type
    // when they catch it.
    if (!test) {
      // TODO: I18N
      throw new IllegalArgumentException();
    }
  }

  /**
   * Verifies that <code>test</code> is true.
   *
   * @param test the condition to verify.
   * @param message the message to pass to the {@link IllegalArgumentException}.
   * @throws IllegalArgumentException if <code>test</code> is <code>false</code>.
   */
  public static void argument(boolean test, String message) {
    if (!test) {
      // TODO: I18N
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Verifies that an argument field is not <code>null</code>.
   *
   * @param argument the argument to test.
   * @param argumentName the name of the argument, used in the exception message.
   * @throws IllegalArgumentException  if <code>argument</code> is <code>null</code>.
   */
  public static void argumentNotNull(Object argument, String argumentName)
  {
    // The message is argumentName followed by " cannot be null". A null name appears as "null".
    if (argument == null)
    {
      // TODO: I18N
      throw new IllegalArgumentException(argumentName + " cannot be null");
    }
  }

  /**
   * Verifies that an argument is not <code>null</code>.
   *
   * @param argument the argument to test.
   * @throws IllegalArgumentException if <code>argument</code> is <code>null</code>.
   */
  public static void argumentNotNull(Object argument)
  {
    if (argument == null)
    {
      // TODO: I18N
      throw new IllegalArgumentException("Argument cannot be null");
    }
  }

  /**
   * Verifies that <code>expression</code> is true.
   *
   * @param expression the expression (boolean condition) to verify.
   * @throws IllegalStateException if <code>expression</code> is <code>false</code>.
   */
  public static void state(boolean expression)
  {
    // Use state for a bad object condition rather than a bad argument, so callers can tell the two
    // apart by exception type.
    if (!expression)
    {
      // TODO: I18N
      throw new IllegalStateException();
    }
  }

  /**
   * Verifies that a field is not <code>null</code>.
   *
   * @param field the object to test.
   * @param fieldName the name of the field, used in the exception message.
   * @throws IllegalStateException if <code>field</code> is <code>null</code>.
   */
  public static void fieldNotNull(Object field, String fieldName)
  {
    if (field == null)
    {
      // TODO: I18N
      throw new IllegalStateException(fieldName + " cannot be null");
    }
  }


  /**
   * Verifies that <code>expression</code> is true.
   *
   * @param expression the expression (boolean condition) to verify.
   * @param message the message to pass to the {@link IllegalStateException}.
   * @throws IllegalStateException if <code>expression</code> is <code>false</code>.
   */
  public static void state(boolean expression, String message)
  {
    if (!expression)
    {
      // TODO: I18N
      throw new IllegalStateException(message);
    }
  }

  /**
   * Verifies that <code>test</code> is true.
   *
   * @param test the condition to verify.
   * @throws IndexOutOfBoundsException if <code>test</code> is <code>false</code>.
   */
  public static void index(boolean test)
  {
    // Use for positions and sizes, so the failure matches what collections and arrays throw for
    // bad indexes.
    if (!test)
    {
      // TODO: I18N
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Verifies that <code>test</code> is true.
   *
   * @param test the condition to verify.
   * @param message the message to pass to the {@link IndexOutOfBoundsException}.
   * @throws IndexOutOfBoundsException if <code>test</code> is <code>false</code>.
   */
  public static void index(boolean test, String message)
  {
    if (!test)
    {
      // TODO: I18N
      throw new IndexOutOfBoundsException(message);
    }
  }
}
