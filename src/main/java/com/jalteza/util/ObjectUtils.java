package com.jalteza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains convenience methods that should be part of
 * java.lang.Object, but are not.  This class is <em>NOT</em> a dumping
 * ground for useful utilities.  Please only add methods
 * that apply to <em>all</em> objects.
 */
public abstract class ObjectUtils
{
  /**
   * Checking equality of two objects.  Handles the
   * case where either or both objects can be null.
   *
   * @param lhs Object to compare
   * @param rhs Object to compare
   * @return <code>true</code> if the objects are equal,
   *         <code>false</code> if not.
   */
  public static boolean equals(Object lhs, Object rhs)
  {
    // A null lhs equals only a null rhs. Otherwise lhs's own equals decides, so the result can
    // differ when the arguments are swapped and the two classes disagree.
    return lhs == null ? null == rhs : lhs.equals(rhs);
  }

  /**
   * Testing the equality of two byte[].
   *
   * @param array1 Object to compare
   * @param array2 Object to compare
   * @return <code>true</code> if the arrays are equal, <code>false</code> if not
   */
  public static boolean equals(byte[] array1, byte[] array2)
  {
    // Two null arrays count as equal, but one null and one non-null never do.
    if (array1 == null && array2 == null)
      return true;
    else if (array1 == null || array2 == null)
      return false;

    // Comparing lengths first keeps the loop index inside both arrays.
    if (array1.length != array2.length)
      return false;

    for (int i = 0; i < array1.length; i++)
    {
      if (array1[i] != array2[i])
        return false;
    }
    return true;
  }

  /**
   * Test if a string is non-<code>null</code> and of 0 length.
   *
   * @param string String to test
   *
   * @return True if the string is not <code>null</code> and of 0 length, false
   * otherwise (including for <code>null</code>)
   */
  public static boolean isEmpty(String string)
  {
    // Unlike isEmptyOrNull, null gives false here: "" is true and null is false.
    return (string != null && string.length() < 1);
  }

  /**
   * Test if a string is <code>null</code> or of 0 length.
   *
   * @param string String to test
   *
   * @return True if the string is <code>null</code> or of 0 length, false
   * otherwise
   */
  public static boolean isEmptyOrNull(String string)
  {
    return (string == null || string.length() < 1);
  }

  /**
   * Test if a collection is <code>null</code> or empty.
   *
   * @param col Collection to test
   *
   * @return True if the collection is <code>null</code> or empty, false
   * otherwise
   */
  public static boolean isEmptyOrNull(Collection col)
  {
    return (col == null || col.isEmpty());
  }

  /**
   * Test if a string is not <code>null</code> and of non-zero length.
   *
   * @param string String to test
   *
   * @return True if the string is not <code>null</code> and non-zero length,
   * false otherwise
   */
  public static boolean isNotEmpty(String string)
  {
    return !isEmptyOrNull(string);
  }

  /**
   * Test if a collection is not <code>null</code> and not empty.
   *
   * @param col Collection to test
   *
   * @return True if the collection is not <code>null</code> and not empty,
   * false otherwise
   */
  public static boolean isNotEmpty(Collection col)
  {
    return !isEmptyOrNull(col);
  }

  /**
   * Returns the number of interfaces/superclasses that must be traversed in
   * order to go from <code>descendant</code> to <code>ancestor</code>. For
   * example, <code>getInheritanceDistance({@link java.util.List
   * List.class}, {@link java.util.ArrayList ArrayList.class})</code> would
   * return 1, since <code>ArrayList.class</code> directly implements the
   * <code>List.class</code> interface.
   *
   * @param ancestor the ancestor to search for.
   * @param descendant the descendant to search from.
   * @return the distance between <code>descendant</code> and
   * <code>ancestor</code>, following the shortest path through interfaces
   * and superclasses.
   * @throws IllegalArgumentException if either of the arguments is <code>null</code>,
   * or if <code>ancestor</code> is not assignment-compatible with <code>descendant</code>.
   */
  public static int getInheritanceDistance(Class ancestor, Class descendant)
  {
    Verify.argument(ancestor != null);
    Verify.argument(descendant != null);
    Verify.argument(ancestor.isAssignableFrom(descendant),
            "ancestor is not assignment-compatible with descendant");

    if (ancestor.equals(descendant))
      return 0;

    // Arrays.asList is fixed-size, so it is copied into an ArrayList so the superclass can be
    // appended. An interface's getSuperclass is not added, which is why a root interface reaches
    // Object only through the empty branch.
    List<Class> parentClasses = new ArrayList<Class>(Arrays.asList(descendant.getInterfaces()));
    if (!descendant.isInterface())
      parentClasses.add(descendant.getSuperclass());
    int result = Integer.MAX_VALUE;
    if (parentClasses.isEmpty())
    {
      // an interface without super-interfaces can only descend from Object
      assert descendant.isInterface();
      assert ancestor.equals(Object.class) : ancestor;
      result = 1;
    }
    else
    {
      for (Iterator<Class> i=parentClasses.iterator(); i.hasNext();)
      {
        Class parent = i.next();
        try
        {
          // A parent that does not descend from ancestor fails the check in the recursive call
          // with IllegalArgumentException. Ignoring it leaves only paths that reach ancestor.
          // Because ancestor is assignable from descendant, at least one parent succeeds, so
          // result is below Integer.MAX_VALUE before the increment.
          result = Math.min(result, getInheritanceDistance(ancestor, parent));
        }
        catch (IllegalArgumentException e) {} // 'ancestor' isn't an ancestor of that parent class
      }
      // Counts the step from descendant to its nearest parent. For example, List from ArrayList
      // gives 0 for the List parent, plus 1, so 1.
      result += 1;
    }
    assert result != Integer.MAX_VALUE;
    return result;
  }

  /**
   * Returns the package name for the specified class.  If the
   * specified class is in the default package (which contains the
   * classes that don't have a declared package), this method will
   * return the String "" (the empty string).
   *
   * @param clazz the <code>Class</code> in which to return the
   * package name.  Cannot be <code>null</code>.
   * @return the package name
   */
  public static String getPackageName(Class clazz)
  {
    Verify.argument(clazz != null);

    String result = "";
    Package pkg = clazz.getPackage();
    if (pkg != null)
      result = pkg.getName();
    return result;
  }

  /**
   * Gets the unqualified class name of the specified class,
   * by removing the package name and the following '.'.
   *
   * @param clazz the <code>Class</code> object to retrieve the
   * unqualified class name from.
   *
   * @return the unqualified part of the class name.
   */
  public static String getUnqualifiedClassName(Class clazz)
  {
    Verify.argument(clazz != null);

    Package pkg = clazz.getPackage();
    if (pkg != null)
    {
      // Use Package name length to accomodate nested Classes -
      // otherwise we'd have to search for the '.' before the nested Class
      String pkgName = pkg.getName();
      String className = clazz.getName();
      // The +1 drops the '.' after the package. For example, "a.b.Outer$Inner" in package "a.b"
      // becomes "Outer$Inner".
      return pkgName.length() == 0 ? className : className.substring(pkgName.length() + 1);
    }
    return clazz.getName();
  }

  /**
   * Gets the unqualified part of a class name, i.e. everything after the last '.'.
   *
   * @param className the fully qualified class name; cannot be <code>null</code> or empty.
   * @return the unqualified part of the class name.
   */
  public static String getUnqualifiedClassName(String className)
  {
    Verify.argument(className != null);
    Verify.argument(className.length() != 0);

    // With no '.', lastIndexOf returns -1, so the whole name is kept. For example,
    // "java.util.List" becomes "List" and "List" stays "List".
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /*
   * Tests whether <code>list</code> contains any duplicate elements.
   *
   * @param list the list to test.
   * @return true if and only if <code>list</code> has duplicate elements.
   */
  public static boolean containsDuplicates(List list)
  {
    boolean result = false; // stays false if no dupes are found below
    // A null list reports no duplicates, so removeDuplicates returns null for null.
    if (list == null || list.size() <= 1)
      result = false; // everything's unique when there's 0 or 1 elements
    else
    {
      // The last element cannot have a later duplicate, so it is skipped. lastIndexOf differs from
      // i only when an equal element appears after i. This costs O(n^2) equals calls.
      for (int i=0, limit = list.size()-1; i<limit; i++)
      {
        Object item = list.get(i);
        if (i != list.lastIndexOf(item))
        {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Removes duplicate elements from <code>list</code>, keeping the first
   * occurrence of each element.
   * <p>
   * Note: <code>list</code> itself is never modified; when it contains
   * duplicates, the unique elements are copied into a new list.
   *
   * @param list the list in which to remove dupes.  Note that the elements in <code>list</code>
   * must be <em>consistant</em> and properly implement {@link Object#equals equals}.
   * @return <code>list</code> itself if already unique, otherwise a new <code>ArrayList</code>.
   */
  public static List removeDuplicates(List list)
  {
    // Returns the same instance when it is already unique, so callers must not assume a copy.
    if (!containsDuplicates(list))
      return list;
    else
    {
      List uniqueList = new ArrayList(list.size());
      for (int i=0, limit=list.size(); i<limit; i++)
      {
        Object item = list.get(i);
        // Keeps the first occurrence and the original order. Each lookup scans uniqueList, so the
        // cost is O(n^2).
        int found = uniqueList.indexOf(item);
        if (found == -1)
          uniqueList.add(item);
      }

      assert !containsDuplicates(uniqueList);
      return uniqueList;
    }
  }
}
