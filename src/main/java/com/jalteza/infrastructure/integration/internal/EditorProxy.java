package com.jalteza.infrastructure.integration.internal;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.util.IoUtils;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A class that encapsulates the exposed interface Editor. This presents a consistent editor interface to clients, but
 * allows for multiple editors to be connected at once, one set per file extension.
 * 
 */
public class EditorProxy implements Editor {

    private static final Logger logger = Logger.getLogger(EditorProxy.class.getName());

    /**
     * A map of currently connected editors.
     */
    private Map connectedEditors = Collections.synchronizedMap(new HashMap(10));

    /**
     * Default editor to use when no editor is connected.
     */
    private Editor disconnectedEditor;

    /**
     * The maximum amount of times to retry a failed editor operation.
     */
    private static final int MAX_RETRIES = 1;

    /** 
     * Win32 interface used to launch editors
     */
    private Win32 win32;

    /**
     * Creates an editor proxy that uses a DisconnectedEditor as the disconnected editor.
     */
    public EditorProxy() {
        this.disconnectedEditor = new DisconnectedEditor();
    }

    /**
     * Creates an editor proxy that uses the editor passed in as the disconnected editor.
     * 
     * @param defaultEditor Default editor to use when there is no reference document. Can't be null.
     */
    public EditorProxy(Editor defaultEditor) {
        // Not checked here. getEditor asserts it is non-null when it falls back to it.
        this.disconnectedEditor = defaultEditor;
    }

    /**
     * Sets a win32 interface to use in the editor proxy.
     * 
     * @param win32  win32
     */
    void setWin32(Win32 win32) {
        // Package-private so a Win32 can be supplied. Otherwise compare creates a Win32Impl the
        // first time it must launch an editor.
        this.win32 = win32;
    }

    /**
     * Adds the editor to this proxy's list of available editors for a particular format. If a connected editor for the
     * given format is already available, both are wrapped in a MultiInstanceEditor.
     * 
     * @param editor Editor to connect.
     * @param forExtension Format to use editor for.
     */
    public void addEditor(Editor editor, String forExtension) {
        Verify.argument(editor != null, "'editor' can't be null");
        Verify.argument(forExtension != null, "'forExtension' can't be null");

        // Editors that are not connected are ignored and never stored.
        if (editor.isConnected() == true) {
            // This lookup also drops a stale disconnected entry, so a dead editor is replaced
            // rather than wrapped with the new one.
            Editor currentEditor = getConnectedEditor(forExtension);
            if (currentEditor == null || currentEditor.isConnected() == false) {
                connectedEditors.put(keyFromExtension(forExtension), editor);
            } else {
                // The existing wrapper gains an instance and the map entry stays the same.
                if (currentEditor instanceof MultiInstanceEditor) {
                    ((MultiInstanceEditor) currentEditor).addInstance(editor);

                } else {
                    // Create a MultiInstanceEditor that wraps the current and the new editors
                    MultiInstanceEditor miEditor = new MultiInstanceEditor(currentEditor, editor);
                    connectedEditors.put(keyFromExtension(forExtension), miEditor);
                }
            }
        }
    }

    /**
     * Gets the editor to use for the given file extension.
     * 
     * @param extension Extension to get editor for.
     */
    private Editor getEditor(String extension) {
        // Never returns null: with no connected editor for the extension, the disconnected editor
        // is used.
        assert extension != null;
        Editor editor = getConnectedEditor(extension);
        if (editor == null) {
            editor = this.disconnectedEditor;
        }
        assert editor != null;
        return editor;
    }

    /**
     * Gets the connected editor associated with an extension. If there is no editor associated with the extension or
     * the associated editor is not running, returns null.
     * 
     * @param extension Extension to get editor for.
     */
    private Editor getConnectedEditor(String extension) {
        assert extension != null;
        // Disconnected entries are removed lazily here, on lookup, rather than when the editor
        // goes away.
        Editor editor = (Editor) connectedEditors.get(keyFromExtension(extension));
        if (editor != null && editor.isConnected() == false) {
            connectedEditors.remove(keyFromExtension(extension));
            editor = null;
        }
        return editor;
    }

    /**
     * Extracts the extension from a filename.
     * 
     * @param fileName Name to get extension for.
     */
    private String getExtension(String fileName) {
        assert fileName != null;
        return IoUtils.getFileExtension(new File(fileName));
    }

    /**
     * Use this method to get the internal key off the extension.
     * 
     * @param extension extension of file
     * 
     * @return a key based on the extension
     */
    private String keyFromExtension(String extension) {
        assert extension != null;
        // Lower-cased so "DOC" and "doc" share one map entry. Every lookup and put must go through
        // this method.
        return extension.toLowerCase();
    }

    /**
     * Not supported by the proxy.
     * 
     * @throws UnsupportedOperationException always.
     */
    public boolean isConnected() {
        // The proxy cannot report a single state. Passing a proxy to addEditor would therefore
        // throw, because addEditor calls isConnected.
        throw new UnsupportedOperationException();
    }

    /**
     * Determines if a file has a given property.
     * 
     * @param fileName File to check. Can't be null.
     * @param propertyName Property to check for. Can't be null.
     * 
     * @return True if the file has the property, otherwise false.
     * 
     * @throws AIException
     */
    public boolean fileHasProperty(final String fileName, final String propertyName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Verify.argument(propertyName != null, "'propertyName' can't be null");
        // A one-element array carries the result out of the anonymous delegator, which can only
        // capture final locals.
        final boolean[] result = new boolean[1];
        // Retry count starts at 0.
        fileOpenEditorWithRetryTemplate(fileName, 0, new EditorDelegator() {
            public void delegateTo(Editor editor) throws AIException {
                result[0] = editor.fileHasProperty(fileName, propertyName);
            }
        });
        return result[0];
    }

    /**
     * @param fileName File to get properties for. Can't be null.
     * 
     * @return Properties list for the file.
     * 
     * @throws AIException
     */
    public Properties getFileProperties(final String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");

        final Properties[] result = new Properties[1];
        fileOpenEditorWithRetryTemplate(fileName, 0, new EditorDelegator() {
            public void delegateTo(Editor editor) throws AIException {
                result[0] = editor.getFileProperties(fileName);
            }
        });
        return result[0];
    }

    /**
     * Delegates to the connected editor if it has the file open, retrying on timeouts, and otherwise to the
     * disconnected editor.
     * 
     * @param fileName
     * @param retry
     * @param delegator
     * @throws AIException
     */
    private void fileOpenEditorWithRetryTemplate(String fileName, int retry, EditorDelegator delegator)
            throws AIException {
        // preconditions
        assert fileName != null;
        assert delegator != null;

        // The connected editor is used only when it has the file open. Otherwise the call falls
        // through to the disconnected editor.
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                // The delegated call runs inside this try, so timeouts from it are retried as well
                // as timeouts from isFileOpen.
                if (editor.isFileOpen(fileName)) {
                    delegator.delegateTo(editor);
                    return;
                }

            } catch (AITimeoutException e) {
                // With MAX_RETRIES = 1, attempts are made at retry 0 and 1. The timeout from
                // the second attempt is rethrown.
                if (retry >= MAX_RETRIES) {
                    throw e;
                }
                logger.debug("Timeout on try " + (retry + 1) + ". Trying again.");
                // The retry looks the editor up again, so a replacement connected in the meantime
                // is picked up.
                fileOpenEditorWithRetryTemplate(fileName, retry + 1, delegator);
                return;

            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            } catch (AIException e) {
                // Ignore only ERRNUM_NOT_OPEN
                if (e.getErrorNumber() != AIException.ERRNUM_NOT_OPEN) {
                    throw e;
                }
            }
        }

        // Reached when there is no connected editor, the file is not open in it, it disconnected,
        // or it returned error 501.
        delegator.delegateTo(this.disconnectedEditor);
    }

    /**
     * Determines if a file's properties can be set.
     * 
     * @param fileName File to check. Can't be null.
     * 
     * @return True if properties can be set, otherwise false.
     */
    public boolean canSetFileProperties(String fileName) {
        Verify.argument(fileName != null, "'fileName' can't be null");
        // Unlike the other file calls, this does not check whether the connected editor has the
        // file open.
        return getEditor(getExtension(fileName)).canSetFileProperties(fileName);
    }

    /**
     * Sets the properties of a file.
     * 
     * @param fileName File to set properties for. Can't be null.
     * @param properties Properties to set. Can't be null.
     * @param force Passed on to the editor.
     * @param promptSaveAs Passed on to the editor.
     * 
     * @throws AIException
     */
    public void setFileProperties(String fileName, Properties properties, boolean force, boolean promptSaveAs)
            throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Verify.argument(properties != null, "'properties' can't be null");

        // Same routing as fileOpenEditorWithRetryTemplate, but timeouts are not retried here.
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                if (editor.isFileOpen(fileName)) {
                    editor.setFileProperties(fileName, properties, force, promptSaveAs);
                    return;
                }
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            } catch (AIException e) {
                // Ignore only ERRNUM_NOT_OPEN
                if (e.getErrorNumber() != AIException.ERRNUM_NOT_OPEN) {
                    throw e;
                }
            }
        }

        this.disconnectedEditor.setFileProperties(fileName, properties, force, promptSaveAs);
    }

    /**
     * Opens a file.
     * 
     * @param fileName File to open. Can't be null.
     * 
     * @throws AIException
     */
    public void openFile(String fileName) throws AIException, IOException {
        Verify.argument(fileName != null, "'fileName' can't be null");

        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                // The connected editor opens the file without any isFileOpen check. AIExceptions
                // other than a disconnect propagate.
                editor.openFile(fileName);
                return;
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        this.disconnectedEditor.openFile(fileName);
    }

    /**
     * Determines if a file is open.
     * 
     * @param fileName Name of file to check. Can't be null.
     * @return True if file is open, otherwise false.
     * @throws AIException
     */
    public boolean isFileOpen(String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                return editor.isFileOpen(fileName);
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        // With no connected editor the answer is false. The disconnected editor is not consulted
        // here, unlike in isFileWriteable.
        return false;
    }

    /**
     * Determines if a file is writable.
     * 
     * @param fileName Name of file to check. Can't be null.
     * @return True if file is writable, otherwise false.
     * @throws AIException
     */
    public boolean isFileWriteable(String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");

        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {

                return editor.isFileWriteable(fileName);
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        // Falls back to the disconnected editor's answer when no connected editor can answer.
        return disconnectedEditor.isFileWriteable(fileName);
    }

    /**
     * Determines if a file is modified.
     * 
     * @param fileName Name of file to check. Can't be null.
     * @return True if file is modified, otherwise false.
     * @throws AIException
     */
    public boolean isFileModified(String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                return editor.isFileModified(fileName);
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        // With no connected editor the file is reported as unmodified.
        return false;
    }

    /**
     * Replaces the contents of a file with the data in an InputStream.
     * 
     * @param fileName File to have contents replaced. Can't be null.
     * @param newData An input stream that is the source for the file's new data. Can't be null.
     * 
     * @throws IOException
     */
    public void replaceFile(String fileName, InputStream newData) throws IOException {
        // No null check on fileName here. getExtension only asserts it.
        getEditor(getExtension(fileName)).replaceFile(fileName, newData);
    }

    /**
     * Add menu items specific for the file in the appropriate editor.
     * 
     * @param fileName Name of the file that the specialized menu is based off of.
     * @param menuItems Name-value pairs for menuItems.
     * 
     * @throws AIException
     */
    public void updateMenuForFile(String fileName, Map menuItems) throws AIException {
        // A no-op when no editor is connected. A disconnect raised by the editor propagates to the
        // caller.
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            editor.updateMenuForFile(fileName, menuItems);
        }
    }

    /**
     * Check to see if the given file has focus in the respective editor.
     * 
     * @param fileName Name of the file to see if it has focus.
     * 
     * @return true if file has focus, false otherwise.
     * 
     * @throws AIException
     */
    public boolean doesFileHaveFocus(String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                return editor.doesFileHaveFocus(fileName);
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        return false;
    }

    /**
     * Get file with focus in respective editor.
     * 
     * @param fileName The fileName is passed in to be able to determine which proxy to talk to depending on
     *        extension
     * 
     * @return file name with focus in respective editor
     * 
     * @throws AIException
     */
    public String getFileWithFocus(String fileName) throws AIException {
        Verify.argument(fileName != null, "'fileName' can't be null");
        Editor editor = getConnectedEditor(getExtension(fileName));

        if (editor != null) {
            try {
                return editor.getFileWithFocus(fileName);
            } catch (AIDisconnectedException e) {
                this.connectedEditors.remove(editor);
            }
        }

        // Null means no connected editor for this extension could answer.
        return null;
    }

    /**
     * @see Editor#compare(String, String, String, String, String, String, Properties)
     */
    public void compare(String fileName1, String author1LongName, String author1ShortName,
            String fileName2, String author2LongName, String author2ShortName, Properties properties)
            throws AIException, IOException {
        Verify.argument(fileName1 != null);
        Verify.argument(author1LongName != null);
        Verify.argument(author1ShortName != null);
        Verify.argument(fileName2 != null);
        Verify.argument(author2LongName != null);
        Verify.argument(author2ShortName != null);

        // Constants for polling to see if an editor has been connected
        final int numWaitChecks = 30;
        // At most 30 polls of 500 ms, so about 15 seconds before giving up.
        final int waitTime = 500; // ms

        String extension = getExtension(fileName1);
        Editor editor = getConnectedEditor(extension);

        // Try to bring up the appropriate editor
        if (editor == null) {

            // Created lazily so a Win32 supplied through setWin32 takes precedence.
            if (win32 == null) {
                win32 = new Win32Impl();
            }

            // Throws AIException for any extension without a known executable, before any polling.
            String[] exe = getExecutableFromExtension(extension);
            Verify.state(exe[0] != null);
            // After launching, the new editor is expected to connect back through addEditor, which
            // the loop below polls for.
            win32.shellExecute("open", exe[0], exe[1]);
        }

        // Poll to see if the editor has connected yet
        fetchEditor: for (int i = 0; i < numWaitChecks; i++) {

            // If an editor was already connected, the loop exits on the first pass without
            // sleeping.
            if (editor != null) {
                break fetchEditor;
            }

            try {
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // Don't care -- poll again
            }

            // Sees editors added by addEditor while this thread sleeps.
            editor = getConnectedEditor(extension);

        }

        // Compare and throw exception if we can't find an editor
        if (editor != null) {
            editor.compare(fileName1, author1LongName, author1ShortName, fileName2, author2LongName,
                    author2ShortName, properties);
        } else {

            throw new AIException("Could not find an editor or open a new one");
        }

    }

    /**
     * Gets the executable and arguments from a given extension.
     * 
     * @param extension extension to get the executable for
     * @return a string array where [0] is the executable and [1] is the arguments
     */
    private String[] getExecutableFromExtension(String extension) throws AIException {
        Verify.argument(extension != null);
        if (extension.equalsIgnoreCase(DisconnectedEditor.getWordExtension())) {
            // The Word extension is the only one mapped to an executable.
            return new String[] { "winword.exe", "-embedding" };
        } else {
            throw new AIException("Can't determine executable from extension");
        }
    }
}
