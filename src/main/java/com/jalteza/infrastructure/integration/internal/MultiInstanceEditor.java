/*
 * Presents several Editor instances as one Editor, forwarding each call to the first instance for
 * which it applies. Before most operations it drops instances whose isConnected returns false, so
 * the list only shrinks as editors disconnect. File operations mostly pick the first instance that
 * reports the file open. Busy, disconnected or file-access failures on one instance move the
 * search on to the next. When no instance succeeds, a method throws, returns a default, or, for
 * menu updates, does nothing.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MultiInstanceEditor implements com.jalteza.infrastructure.integration.internal.Editor {

    /**
     * Kept in the order instances were added, so earlier instances are always tried first.
     */
    private List instances = new ArrayList(10);

    /**
     * Starts with two required instances; more are appended by addInstance. Duplicates aren't
     * checked, so an editor added twice is tried twice.
     */
    public MultiInstanceEditor(Editor editor1, Editor editor2) {
        Verify.argument(editor1 != null, "'editor1' can't be null");
        Verify.argument(editor2 != null, "'editor2' can't be null");

        instances.add(editor1);
        instances.add(editor2);
    }


    public void addInstance(Editor editor) {
        Verify.argument(editor != null, "'editor' can't be null");

        instances.add(editor);
    }


    /**
     * True while at least one instance still reports itself connected; the pruning here removes
     * the others permanently.
     */
    public boolean isConnected() {
        // when connection closes we expect to remove
        // it from the instances list
        cleanUpDisconnectedInstances();
        return instances.size() > 0;
    }


    /**
     * Returns the answer of the first instance that has the file open, even when that answer is
     * false. If no instance answers, handlePropertyFailure throws on both of its paths, so the
     * final return false is never reached.
     */
    public boolean fileHasProperty(String fileName, String propertyName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Verify.argument(propertyName != null, "'propertyName' can't be null");

        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                // isFileOpen itself may throw busy or disconnected; that also skips this instance.
                if (editor.isFileOpen(fileName) == false) {
                    continue;
                }

                return editor.fileHasProperty(fileName, propertyName);
            }
            catch (AIBusyException e) {
                // continue the iteration
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
                // continue the iteration
            }
        }

        handlePropertyFailure();
        return false;
    }


    /**
     * Picks an instance the same way as fileHasProperty; the null return after
     * handlePropertyFailure is never reached because that method always throws.
     */
    public java.util.Properties getFileProperties(String fileName) throws AIException {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.isFileOpen(fileName) == false) {
                    continue;
                }

                return editor.getFileProperties(fileName);
            }
            catch (AIBusyException e) {
                // continue the iteration
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
                // continue the iteration
            }
        }

        handlePropertyFailure();
        return null;
    }


    /**
     * Returns true if any connected instance allows it, without checking whether the file is open
     * there, and never throws a checked exception.
     */
    public boolean canSetFileProperties(String fileName) {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {  
            Editor editor = (Editor)iter.next();
            if ( editor.canSetFileProperties(fileName) == true) {
                return true;
            }
        }
        return false;
    }
    
      
    /**
     * Applies the properties only in the first instance with the file open, then stops. If none
     * succeeds, handlePropertyFailure throws.
     */
    public void setFileProperties(String fileName, Properties properties,
                                  boolean force, boolean promptSaveAs) throws AIException {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.isFileOpen(fileName) == false) {
                    continue;
                }

                editor.setFileProperties(fileName, properties, force, promptSaveAs);
                return;
            }
            catch (AIBusyException e) {
                // continue the iteration
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
                // continue the iteration
            }
        }

        handlePropertyFailure();
    }


    /**
     * Opens the file in the first instance that isn't busy or disconnected. Other AIExceptions and
     * IOExceptions from an editor propagate, and with no usable instance this throws
     * AIDisconnectedException.
     */
    public void openFile(String fileName) throws AIException, IOException {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                editor.openFile(fileName);
                return;
            }
            catch (AIDisconnectedException e) {
                // ignore
            }
            catch (AIBusyException e) {
                // ignore
            }
        }

        throw new AIDisconnectedException("No connected editors.");
    }
    
    
    public boolean isFileOpen(String fileName) throws AIException {
        // A busy instance causes an exception only when no other instance reports the file open.
        return getOpenFileInstance(fileName) != null ? true : false;
    }


    /**
     * Asks the file system first: a file that File.canWrite rejects, including one that doesn't
     * exist, gives false without asking any editor. Otherwise the editor that has the file open
     * decides, or true if none does.
     */
    public boolean isFileWriteable(String fileName) throws AIException {
        File file = new File(fileName);
        if (!file.canWrite()) {
            return false;
        }
        
        Editor editor = getOpenFileInstance(fileName);
        if (editor == null) {
            //not open in editor - we know it's not read only.
            return true;
        }
        else {
            return editor.isFileWriteable(fileName);
        }
    }
    
    
    public boolean doesFileHaveFocus(String fileName) throws AIException {
        // Follows the same busy-then-throw rule as isFileOpen, applied to focus.
        return getFileHasFocusInstance(fileName) != null ? true : false;
    } 
    
    
    /**
     * Returns the first non-null answer. Busy, disconnected and file-access failures are all
     * swallowed, so null can mean either no focus or no instance that could answer.
     */
    public String getFileWithFocus(String fileName) throws AIException {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                String focusFileName = editor.getFileWithFocus(fileName);

                if (focusFileName != null) {
                    return focusFileName;
                }
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
                // continue the iteration
            }
            catch (AIBusyException e) {
                // continue the iteration
            }
        }

        return null;
    }
    
    
    public void replaceFile(String fileName, InputStream newData) throws IOException {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    
    /**
     * Updates the menu only in the first instance with the file open. If there is none, it returns
     * silently instead of throwing like the property methods.
     */
    public void updateMenuForFile(String fileName, java.util.Map menuItems) throws AIException {
        cleanUpDisconnectedInstances();
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.isFileOpen(fileName) == false) {
                    continue;
                }

                editor.updateMenuForFile(fileName, menuItems);
                return;
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
                // continue the iteration
            }
            catch (AIBusyException e) {
                // continue the iteration
            }
        }
    }


    /**
     * Returns the first instance that reports the file open. A busy exception is kept and rethrown
     * only if no instance claims the file. For instances [busy, open] the second is returned,
     * while [busy, closed] throws, and only the last busy exception is kept.
     */
    private Editor getOpenFileInstance(String fileName) throws AIException {
        cleanUpDisconnectedInstances();
        AIBusyException caughtException = null;
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.isFileOpen(fileName) == true) {
                    return editor;
                }
            }
            catch (AIBusyException e) {
                // store the caught exception for later
                caughtException = e;
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
        }

        if (caughtException != null) {
            throw caughtException;
        }

        return null;
    }


    /**
     * Same search as getOpenFileInstance, but asks doesFileHaveFocus instead of isFileOpen.
     */
    private Editor getFileHasFocusInstance(String fileName) throws AIException {
        cleanUpDisconnectedInstances();
        AIBusyException caughtException = null;
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.doesFileHaveFocus(fileName) == true) {
                    return editor;
                }
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (AIBusyException e) {
                // store the caught exception for later
                caughtException = e;
            }
        }

        if (caughtException != null) {
            throw caughtException;
        }

        return null;
    }


    private void cleanUpDisconnectedInstances() {
        // Collected first and then removed, so the instance list isn't changed while it is being
        // iterated.
        List instancesToRemove = new ArrayList(10);
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            if (editor.isConnected() == false) {
                instancesToRemove.add(editor);
            }
        }

        instances.removeAll(instancesToRemove);
    }


    /**
     * Always throws: AIDisconnectedException when no instances remain after pruning, otherwise
     * AIFileAccessException, meaning connected editors exist but none served the file.
     */
    private void handlePropertyFailure() throws AIException {
        cleanUpDisconnectedInstances();

        if (instances.size() == 0) {
            throw new AIDisconnectedException("No connected editors");
        }
        else {
            throw new com.jalteza.infrastructure.integration.internal.AIFileAccessException("No editors with file open");
        }
    }
    
    /**
     * True as soon as an instance with the file open reports it modified. A stored busy exception
     * is thrown only when no instance reports a modification.
     */
    public boolean isFileModified(String fileName) throws AIException {
        cleanUpDisconnectedInstances();

        AIBusyException caughtException = null;
        Iterator iter = instances.iterator();
        while (iter.hasNext()) {
            Editor editor = (Editor)iter.next();
            try {
                if (editor.isFileOpen(fileName) == false) {
                    continue;
                }
                if (editor.isFileModified(fileName) == true) {
                    return true;
                }
            }
            catch (AIDisconnectedException e) {
                // continue the iteration
            }
            catch (AIBusyException e) {
                // store the caught exception for later
                caughtException = e;
            }
        }

        if (caughtException != null) {
            throw caughtException;
        }

        return false;
    }

    /**
     * Compares in the first instance with fileName1 open or, failing that, the last instance. For
     * example, with instances [A, B] and the file open in neither, B runs the comparison.
     */
    public void compare(String fileName1, String author1LongName,
                        String author1ShortName, String fileName2,
                        String author2LongName, String author2ShortName,
                        Properties properties) throws IOException, AIException{
      cleanUpDisconnectedInstances();
      Iterator iter = instances.iterator();
      while (iter.hasNext()) {
          Editor editor = (Editor)iter.next();
          try {
            // the last instance is used even when the file isn't open in it
            if (editor.isFileOpen(fileName1) == false && iter.hasNext() ) {
              continue;
            }
            editor.compare(fileName1, author1LongName, author1ShortName,
                           fileName2, author2LongName, author2ShortName,
                           properties);
            return;
         }
         catch (AIDisconnectedException e) {
            // continue the iteration
          }
          catch (com.jalteza.infrastructure.integration.internal.AIFileAccessException e) {
            // continue the iteration
          }
          catch (AIBusyException e) {
            // continue the iteration
          }
      }
      // Reached when the list is empty or every instance tried failed as busy, disconnected or
      // unable to access the file.
      throw new AIException("Unable to find a connected editor for the comparing files");
  }

}
