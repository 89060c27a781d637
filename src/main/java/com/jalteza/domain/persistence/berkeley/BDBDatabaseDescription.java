/*
 * Keeps one named Berkeley DB BTREE database as a map from keys to string values, and opens that
 * database again for every single operation. Each public method wraps its request in a small
 * operator object and hands it to doWork. doWork opens the database, builds a StoredMap over it
 * with the instance's tuple bindings, runs the operator inside a thread-bound transaction, commits
 * or aborts, and then closes the database. The read helpers copy the whole content into a HashMap
 * and sort its entries by key in descending order, so the "most recent" entry is the one with the
 * greatest key.
 */
package com.jalteza.domain.persistence.berkeley;

import com.jalteza.domain.persistence.PersistenceException;
import com.jalteza.util.Verify;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.collections.CurrentTransaction;
import com.sleepycat.collections.StoredIterator;
import com.sleepycat.collections.StoredMap;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.DatabaseType;
import com.sleepycat.db.Environment;
import com.sleepycat.db.TransactionConfig;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
* BDBDatabaseDescription represents the intended structure of a Berkeley DB.
*/
public class BDBDatabaseDescription
{
// Instance variables ======================================================

   private static final Logger logger = Logger.getLogger(BDBDatabaseDescription.class);

   /**
    * The environment is shared by every operation, and databaseFilename names the database that
    * doWork opens inside it.
    */
   private Environment env;
   private String databaseFilename;
   /**
    * This default of true is always overwritten by the constructor; doWork passes the value to
    * setAllowCreate.
    */
   private boolean doCreate = true;

   /**
    * These are the primitive bindings chosen by the factory methods, so the key objects given to
    * get, put and the other operations must match the key binding's type.
    */
   private TupleBinding keyBinding;
   private TupleBinding valueBinding;

// FACTORY METHODS =========================================================

   /**
   *
   * @throws IllegalArgumentException - if one of the parameters is null.
   */
   public static BDBDatabaseDescription createIntegerKeyedDescription(Environment env, String databaseFilename, boolean doCreate)
   {
      Verify.argumentNotNull(env, "env");
      Verify.argumentNotNull(databaseFilename, "databaseFilename");

      // Keys are stored as Integer and values as String; for example, put(3, "c") stores the key 3
      // with the value "c".
      TupleBinding keyBinding = TupleBinding.getPrimitiveBinding(Integer.class);
      TupleBinding valueBinding = TupleBinding.getPrimitiveBinding(String.class);

      return new BDBDatabaseDescription(env, databaseFilename, doCreate, keyBinding, valueBinding);
   }

   /**
   *
   * @throws IllegalArgumentException - if one of the parameters is null.
   */
   public static BDBDatabaseDescription createStringKeyedDescription(Environment env, String databaseFilename, boolean doCreate)
   {
      Verify.argumentNotNull(env, "env");
      Verify.argumentNotNull(databaseFilename, "databaseFilename");

      TupleBinding keyBinding = TupleBinding.getPrimitiveBinding(String.class);
      TupleBinding valueBinding = TupleBinding.getPrimitiveBinding(String.class);

      return new BDBDatabaseDescription(env, databaseFilename, doCreate, keyBinding, valueBinding);
   }

// Constructors ============================================================

   private BDBDatabaseDescription()
   {
   }

   /**
   * Private constructor to enforce using provided Factory methods.
   */
   private BDBDatabaseDescription(Environment env, String databaseFilename, boolean doCreate, TupleBinding keyBinding, TupleBinding valueBinding)
   {
      this.env = env;
      this.databaseFilename = databaseFilename;
      this.doCreate = doCreate;
      this.keyBinding = keyBinding;
      this.valueBinding = valueBinding;
   }

// PUBLIC METHODS ==========================================================

   public String getName()
   {
      return databaseFilename;
   }

   /**
    * The count comes from copying every entry into a HashMap, so the cost grows with the size of
    * the database.
    */
   public int size() throws PersistenceException
   {
      return getTransientMap().size();
   }

   public Object get(Object key) throws PersistenceException
   {
      return doWork(new GetValue(key));
   }

   public Object put(Object key, Object value) throws PersistenceException
   {
      // The key and value are packed into an array because BinaryOperator accepts only an array of
      // exactly two elements.
      return doWork(new PutValue(new Object[] { key, value }));
   }

   public Object removeKey(Object key) throws PersistenceException
   {
      return doWork(new RemoveKey(key));
   }

   public boolean containsKey(Object key) throws PersistenceException
   {
      return ((Boolean)doWork(new ContainsKey(key))).booleanValue();
   }

   public boolean isEmpty() throws PersistenceException
   {
      // The throwaway Object is passed only because the StoredMapOperator constructor rejects
      // null; IsEmpty never reads it.
      return ((Boolean)doWork(new IsEmpty(new Object()))).booleanValue();
   }

   /**
   * Provides an transient Map of all the entries in the database.
   */
   public Map getTransientMap() throws PersistenceException
   {
      return (Map)doWork(new GetTransientMap(new Object()));
   }

// Private helper methods ==================================================

   private Object doWork(StoredMapOperator operator) throws PersistenceException
   {
      Object result = null;
      Database descriptionDatabase = null;
      try
      {
         DatabaseConfig dbConfig = new DatabaseConfig();
         dbConfig.setType(DatabaseType.BTREE);
         // When doCreate is false and the database does not exist, openDatabase fails, and the
         // FileNotFoundException or DatabaseException is rethrown as a PersistenceException.
         dbConfig.setAllowCreate(doCreate);
         dbConfig.setTransactional(true);

         descriptionDatabase = env.openDatabase(null, databaseFilename, null, dbConfig);

         // The final argument true makes the StoredMap writable, which PutValue and RemoveKey
         // need.
         StoredMap map = new StoredMap(descriptionDatabase, keyBinding, valueBinding, true);

         // CurrentTransaction ties the transaction to the calling thread, so the StoredMap calls
         // inside execute take part in it without receiving it explicitly.
         final CurrentTransaction txn = CurrentTransaction.getInstance(env);
         txn.beginTransaction(TransactionConfig.DEFAULT);

         try
         {
            result = operator.execute(map);
         }
         catch(RuntimeException e)
         {
            // A runtime failure inside the operator aborts the transaction before it is rethrown,
            // so a commit is reached only when execute succeeds.
            txn.abortTransaction();
            throw e;
         }
         txn.commitTransaction();

      }
      catch(DatabaseException e)
      {
         throw new PersistenceException("Unable to open: " + databaseFilename, e);
      }
      catch(FileNotFoundException e)
      {
         throw new PersistenceException("Unable to find database file: " + databaseFilename, e);
      }
      finally
      {
         // The database is closed on success and on failure alike; a failed close is only logged
         // at debug level, so it cannot replace the result or the exception already thrown.
         if(descriptionDatabase != null)
         {
            try
            {
               descriptionDatabase.close();
            }
            catch(Exception e)
            {
               logger.debug("Unable to close " + databaseFilename + ": " + e.getMessage());
            }
         }
      }

      return result;
   }

// Object methods ==========================================================

   public String toString()
   {
      return getClass().getName() + toStringDetail();
   }

   public String toStringDetail()
   {
      // The output lists entries greatest key first; keys 1 and 3 in a database named counts give
      // "([counts] 3->c; 1->a)".
      String msg = "([" + databaseFilename + "] ";
      try
      {
         boolean addComma = false;
         Iterator iterator = getOrderedEntries().iterator();
         while(iterator.hasNext())
         {
            Map.Entry entry = (Map.Entry)iterator.next();

            if(addComma)
            {
               msg += "; ";
            }

            msg += entry.getKey();
            msg += "->";
            // The cast relies on the String value binding that both factory methods set.
            msg += ((String)entry.getValue());

            addComma = true;
         }
      }
      catch(PersistenceException e)
      {
         // A read failure becomes part of the returned text instead of being thrown, so toString
         // never throws a PersistenceException.
         msg += "Unable to read content: " + e.getMessage();
      }

      msg += ")";
      return msg;
   }

// Business methods ========================================================

   public Object getMostRecentKey() throws PersistenceException
   {
      // An empty database gives null here and in getMostRecentValue.
      Map.Entry entry = this.getMostRecentEntry();
      if(entry == null)
      {
         return null;
      }
      return entry.getKey();
   }

   public Object getMostRecentValue() throws PersistenceException
   {
      Map.Entry entry = this.getMostRecentEntry();
      if(entry == null)
      {
         return null;
      }
      return entry.getValue();
   }

   public Map.Entry getMostRecentEntry() throws PersistenceException
   {
      List entries = getOrderedEntries();
      if(entries.isEmpty())
      {
         return null;
      }
      // Index 0 holds the greatest key because of the descending sort; for the Integer keys 1, 5
      // and 3, the entry with key 5 is returned.
      return (Map.Entry)entries.get(0);
   }

   /**
   * Return a sorted List of Map.Entry instances.
   */
   public List getOrderedEntries() throws PersistenceException
   {
      Map m = getTransientMap();

      // The entries are copied into a list, which is sorted without touching the map returned by
      // getTransientMap.
      List entries = new ArrayList(m.entrySet());
      Collections.sort(entries, new EntryComparator());

      return entries;
   }

// Business helper classes =================================================

   private static class EntryComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         Map.Entry entry1 = (Map.Entry)o1;
         Map.Entry entry2 = (Map.Entry)o2;

         Comparable s1 = (Comparable)entry1.getKey();
         Comparable s2 = (Comparable)entry2.getKey();

         // Negating compareTo reverses the natural order; for the Integer keys 2 and 7, compareTo
         // is negative, so the result is positive and 7 sorts first. String keys compare
         // lexicographically, so "9" sorts before "10".
         return -1 * s1.compareTo(s2);
      }
   }

// Stored Map helper classes ===============================================

   private abstract static class StoredMapOperator
   {
      /**
       * The constructor guarantees this is never null; subclasses unpack it into key or into key
       * and value.
       */
      protected Object param;

      protected StoredMapOperator(Object param)
      {
         Verify.argumentNotNull(param, "param");
         this.param = param;
      }

      public abstract Object execute(StoredMap map);
   }

   private abstract static class UnaryOperator extends StoredMapOperator
   {
      protected Object key;

      protected UnaryOperator(Object param)
      {
         super(param);

         // A bare key is accepted as it is, and a one-element array is unwrapped; new Object[]{5}
         // gives the key 5, while a longer array fails Verify.argument.
         key = param;
         if(param instanceof Object[])
         {
            Verify.argument(((Object[])param).length == 1, "parameter must be length 1");
            key = ((Object[])param)[0];
         }
      }
   }

   private abstract static class BinaryOperator extends StoredMapOperator
   {
      protected Object key;
      protected Object value;

      protected BinaryOperator(Object param)
      {
         super(param);
         // Anything other than a two-element array is rejected, so key and value are always set
         // from positions 0 and 1.
         Verify.argument(param instanceof Object[] && ((Object[])param).length == 2, "parameter must be length 2");
         key = ((Object[])param)[0];
         value = ((Object[])param)[1];
      }
   }

   /**
   * Reads the value stored for a key.
   */
   private static class GetValue extends UnaryOperator
   {
      public GetValue(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         return map.get(key);
      }
   }

   private static class PutValue extends BinaryOperator
   {
      public PutValue(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         // This returns the value the key held before, or null when the key is new, and put passes
         // it on to its caller.
         return map.put(key, value);
      }
   }

   private static class RemoveKey extends UnaryOperator
   {
      public RemoveKey(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         // This returns the removed value, or null when the key was absent.
         return map.remove(key);
      }
   }

   private static class ContainsKey extends UnaryOperator
   {
      public ContainsKey(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         return Boolean.valueOf(map.containsKey(key));
      }
   }

   private static class IsEmpty extends UnaryOperator
   {
      public IsEmpty(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         return Boolean.valueOf(map.isEmpty());
      }
   }

   /**
   * Returns a populated transient Map.
   */
   private static class GetTransientMap extends UnaryOperator
   {
      public GetTransientMap(Object param)
      {
         super(param);
      }

      public Object execute(StoredMap map)
      {
         Map results = new HashMap();
         // When the map is empty, no iterator or cursor is opened at all.
         if(!map.isEmpty())
         {
            Iterator iterator = map.entrySet().iterator();
            try
            {
               while(iterator.hasNext())
               {
                  Map.Entry entry = (Map.Entry)iterator.next();
                  // The copy goes into a HashMap, which loses the key order; getOrderedEntries
                  // restores an order by sorting.
                  results.put(entry.getKey(), entry.getValue());
               }
            }
            finally
            {
               // Closing in finally releases the cursor even if iteration throws, and it does so
               // inside execute, before doWork commits or aborts the transaction.
               StoredIterator.close(iterator);
            }
         }
         return results;
      }
   }
}
