/*
 * Holds a TreePath whose last element is a File, together with a bitmask of flags (hidden, has
 * children, cut) that every constructor computes from the file. updateState recomputes the hidden
 * and has-children bits and reports whether anything changed, which lets the model skip UPDATED
 * events for unchanged entries.
 */
package com.jalteza.ui.widget.model;

import com.jalteza.infrastructure.ui.util.WindowsFileSystem;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import java.io.File;

public class FileSystemTreePath extends TreePath {

    public static int NO_INTERNAL_MODEL_CHANGE = -1;
    /**
     * These are bit flags combined in state, and NORMAL_STATE is the empty mask.
     */
    public static int NORMAL_STATE = 0;
    public static int CUT_STATE = 1;
    public static int HIDDEN_STATE = 2;
    public static int HAS_CHILDREN = 4;

    private int state = NORMAL_STATE;

    public FileSystemTreePath() {
        updateState();
    }

    public FileSystemTreePath(File element) {
        super(element);
        updateState();
    }

    public FileSystemTreePath(String element) {
        super(new File(element));
        updateState();
    }

    public FileSystemTreePath(File[] pathPieces) {
        super(pathPieces);
        updateState();
    }

    public FileSystemTreePath(TreePath parent, File child) {
        super(parent, child);
        updateState();
    }

    public FileSystemTreePath(TreePath parent, String child) {
        super(parent, new File(child));
        updateState();
    }

    public File getFile() {
        return (File) getLastPathElement();
    }

    public void setFile(File file) {
        updateLastElement(file);
    }

    /**
     * Returns true if the state changed
     */
    public boolean updateState() {
        // Only HIDDEN_STATE and HAS_CHILDREN are recomputed, so CUT_STATE is kept. A path with no
        // file, such as the root, counts as visible and having children. Example: state 4 with the
        // file now hidden becomes 6, and true is returned.
        int originalState = state;
        File file = getFile();
        boolean isHidden = false;
        boolean hasChildren = true;

        if (file != null) {
            isHidden = file.isHidden();
            hasChildren = WindowsFileSystem.isTraversable(file);
        }

        setStateValue(HIDDEN_STATE, isHidden);
        setStateValue(HAS_CHILDREN, hasChildren);

        return (originalState != state);
    }

    public void setStateValue(int stateToSet, boolean value) {
        if (value) {
            state |= stateToSet;
        } else {
            state &= ~stateToSet;
        }
    }

    public boolean checkStateValue(int itemToCheck) {
        // Returns true when every bit of the mask is set, so checkStateValue(NORMAL_STATE) is
        // always true.
        return ((state & itemToCheck) == itemToCheck);
    }

    public String getDisplayName() {
        return WindowsFileSystem.getSystemDisplayName(getFile());
    }

    public String toString() {
        return String.valueOf(getFile());
    }

    /**
     * Any root equals any root TreePath. Otherwise only FileSystemTreePaths of equal length with
     * equal last files match; middle elements are not compared, so the same file at the same depth
     * under different parents counts as equal.
     */
    public boolean equals(Object o) {

        if (o == null || !(o instanceof TreePath)) {
            return false;
        }

        if (isRoot()) {
            if (!((TreePath) o).isRoot()) {
                return false;
            }
            return true;
        }

        if (!(o instanceof FileSystemTreePath)) {
            return false;
        }

        FileSystemTreePath comparePath = (FileSystemTreePath) o;
        if (comparePath.getLength() != getLength()) {
            return false;
        }

        return getLastPathElement().equals(comparePath.getLastPathElement());
    }
}
