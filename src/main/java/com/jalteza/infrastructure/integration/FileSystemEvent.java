package com.jalteza.infrastructure.integration;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

import java.io.File;

/**
 * Describes an event that occurred to a file located within a file system.
 *
 * The file associated with the event is immutable; once set, the file cannot change. That
 * being said, the underlying java.io.File instance may modify internal state (such as caches).
 */
public class FileSystemEvent extends DispatchableEvent
{
   /**
    * Indexed by action in toString; only ADDED, REMOVED and MODIFIED are looked up here.
    */
   private static final String[] ACTIONS = {"", "added", "removed", "modified", "renamed"};

   /**
    * These values match the win32 file action codes, because the builder passes those codes
    * through unchanged. Renames arrive as win32 4 and 5 and become RENAMED.
    */
   public static final int ADDED = 1;
   public static final int REMOVED = 2;
   public static final int MODIFIED = 3;
   public static final int RENAMED = 5;

   // MISSED is an event for when there was insufficient buffer space for the file notify information.
   public static final int MISSED = -1;

   private int action;
   private File file;
   private File oldFile;

   /**
    * Create an event describing a change to the file supplied.
    *
    * @param context Context the event occurs in
    * @param action type of action the event represents
    * @param file File that the event refers to
    * @param oldFile File the file previously existed as; only non-null when the action is RENAMED
    * @pre isValidAction(action)
    * @pre file != null || action == MISSED
    */
   public FileSystemEvent(Context context, int action, File file, File oldFile)
   {
      super(context);

      Verify.argument(isValidAction(action));
      // Only a MISSED event may lack a file.
      Verify.argument(action == MISSED || file != null);

      this.action = action;
      this.file = file;
      // oldFile is not checked; it is expected only for RENAMED.
      this.oldFile = oldFile;
   }

   /**
    * Create an event describing a change to the file supplied.
    *
    * @param context Context the event occurs in
    * @param action type of action the event represents
    * @param file File that the event refers to
    * @pre isValidAction(action)
    * @pre file != null || action == MISSED
    */
   public FileSystemEvent(Context context, int action, File file)
   {
      this(context, action, file, null);
   }

   /**
    * Get the type of action the event represents.
    *
    * @return the action type
    */
   public int getAction()
   {
      return action;
   }

   /**
    * Get the file that the event refers to.
    *
    * @return the file the event refers to
    */
   public File getFile()
   {
      return file;
   }

   /**
    * Get the old file the event refers to.
    *
    * @return the old file when the action is RENAMED otherwise null
    */
   public File getOldFile()
   {
      return oldFile;
   }

   /**
    * Test if action is a valid type.
    *
    * @param action action type to test
    * @return true if action is a known valid action type
    */
   private boolean isValidAction(int action)
   {
      // Win32 action 4 is rejected, so a raw rename entry can never become an event.
      return action == MISSED || action == ADDED || action == REMOVED || action == MODIFIED || action == RENAMED;
   }

   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      StringBuffer result = new StringBuffer();

      // MISSED is tested first because its file is null and -1 is no valid index. RENAMED has its
      // own branch since ACTIONS has no index 5.
      if (action == MISSED)
      {
         result.append("File event(s) missed due to insufficient buffer.");
      }
      else if (action == RENAMED)
      {
         result.append("File renamed from '");
         result.append(oldFile);
         result.append("' to '");
         result.append(file);
         result.append("'.");
      }
      else
      {
         result.append("File ");
         result.append(ACTIONS[action]);
         result.append(": ");
         result.append(file);
      }

      return result.toString();
   }
}
