package com.jalteza.infrastructure.ui.widget.tree;

/**
 * Utility class that manages model information through path objects.
 * Using a path object allows generic identification that a particular object,
 * or part of an object, exists from the root of the model.
 * 
 * Default implementation is to use this class, but you can create path objects
 * that may optimize the use of model specific objects. For example, a path object
 * to represent a directory may contain an actual reference to a File object,
 * instead of having multiple path components for each component of the directory
 * path.
 * 
 */
public class TreePath {

    /**
     * Hash code used for the root path
     */
    protected static final int ROOT_HASH = "root".hashCode();

    /**
     * Keep reference to the parent path up the hierarchy
     */
    protected TreePath parentPath;

    /**
     * List of object to uniquely identify a path from the root
     */
    protected Object[] path;

    /**
     * A tool tip to display for the TreePath, may be null to not display any tool tip.
     */
    protected String toolTip = null;

    private Object data;

    /**
     * The only way to get a null parent. Every root made by setParentPath is also empty, so all
     * roots are equal and share ROOT_HASH.
     */
    public TreePath() {
        // Special constructor to handle initializing
        // a valid (albeit bogus) root path
        path = new Object[0];
        parentPath = null;
    }

    public TreePath(Object pathElement) {
        path = new Object[1];
        path[0] = pathElement;
        setParentPath();
    }

    public TreePath(String pathElement) {
        path = new Object[1];
        path[0] = pathElement;
        setParentPath();
    }

    public TreePath(Object[] pathElement) {
        // The array is kept without copying, so later changes by the caller show through. Parents
        // are built eagerly, so [a,b,c] creates [a,b], [a] and a root.
        path = pathElement;
        setParentPath();
    }

    public TreePath(TreePath parent, Object child) {
        constructorHelper(parent, child);
    }

    public TreePath(TreePath parent, String child) {
        constructorHelper(parent, child);
    }

    private void constructorHelper(TreePath parent, Object child) {
        // Add to parent path...
        Object[] p = parent.getPath();
        // Parent [a,b] with child c gives [a,b,c]. The given parent object is kept rather than
        // rebuilt, and a null parent throws NullPointerException.
        path = new Object[p.length + 1];

        // Copy parent path
        int i = 0;
        for (i = 0; i < p.length; i++) {
            path[i] = p[i];
        }
        path[i] = child;

        parentPath = parent;
    }

    /**
     * Get the number of elements that define the path
     * 
     * @return The length of the path
     */
    public int getLength() {
        // Only this method tolerates a null array; the others assume it is set.
        if (null == path) {
            return 0;
        }
        return path.length;
    }

    /**
     * Determine the parent TreePath
     */
    protected void setParentPath() {
        // Make a parent path...
        if (path.length <= 1) {
            // Then this is root path...
            parentPath = new TreePath();
        } else {
            Object[] p = new Object[path.length - 1];
            System.arraycopy(path, 0, p, 0, p.length);
            parentPath = new TreePath(p);
        }
    }

    /**
     * Get the path elements of this path
     * 
     * @return The path that defines this Item (as an Object array)
     */
    public Object[] getPath() {
        // Return a copy of the array to dissuade changes and allow
        // us the flexibility of knowing the internal data structure
        Object[] cloned = new Object[path.length];
        // Shallow copy: the array is new but the elements are shared.
        for (int i = 0; i < cloned.length; i++) {
            cloned[i] = path[i];
        }
        return cloned;
    }

    /**
     * Gets the last element of the path. This is more efficient than getPath().length-1
     * 
     * @return The last element of the path
     */
    public Object getLastPathElement() {
        if (path.length > 0) {
            return path[path.length - 1];
        }
        return null;
    }

    /**
     * Replace the last path element
     * 
     * @param element The element to be replaced at the end of the path
     * @return Always <code>false</code>
     */
    public boolean setLastPathElement(Object element) {
        // Changes the path in place. hashCode depends on the last element, so renaming a path
        // already stored in a model changes where lookups find it.
        if (null != path) {
            if (path.length > 0) {
                path[path.length - 1] = element;
            }
        }
        return false;
    }

    /**
     * Update the last element of the path.
     * 
     * @param element Item to replace the last path
     */
    public void updateLastElement(Object element) {
        if (path.length > 0) {
            path[path.length - 1] = element;
        }
    }

    /**
     * Gets the parent path
     * 
     * @return The parent path of this path, <code>null</code> for a path
     *         created with the no-argument constructor
     */
    public TreePath getParentPath() {
        return parentPath;
    }

    /**
     * Test equality of this path and the specified path
     * 
     * @param object The object this path should compare with
     * @return <code>true</code> if the paths are the same
     */
    public boolean equals(Object object) {
        // Compares only the elements. The parent, tooltip, data and subclass are ignored, and a
        // null element in this path throws NullPointerException.
        if (object != null && object instanceof TreePath) {

            TreePath comparePath = (TreePath) object;

            // Compare paths...
            if (comparePath.getLength() != this.getLength()) {
                return false;
            }

            // Compare paths...
            Object[] compareArray = comparePath.getPath();
            for (int i = 0; i < path.length; i++) {

                // Compare paths...
                if (!path[i].equals(compareArray[i])) {
                    return false;
                }
            }

            // Passed all tests
            return true;
        }

        // Object passed was null or was not a TreePath, so no equality
        return false;
    }

    /**
     * Returns the hashcode based on the last object on the path
     * If path is root, ROOT_HASH is returned
     * 
     * @return hashcode
     */
    public int hashCode() {
        // Uses only the last element, which stays consistent with equals. For example, [a,x] and
        // [b,x] hash alike but are not equal.
        if (isRoot()) {
            // Always return the static root hash so we can
            // easily identify
            return ROOT_HASH;
        }

        // Use last pathname
        int hashCode = path[path.length - 1].hashCode();
        return hashCode;
    }

    public String toString() {
        // The output starts with the element-based hash code, not an identity hash.
        StringBuffer buf = new StringBuffer(getClass().getName() + "@" + hashCode() + " ");
        buf.append("IS ROOT: " + isRoot() + " ");
        buf.append('[');
        for (int i = 0; i < path.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(path[i].toString());
        }
        buf.append(']');
        return buf.toString();
    }

    /**
     * Get the last element as the display name for the path (as defined by convention in getPath)
     * 
     * @return The display name of this path
     */
    public String getDisplayName() {
        // Interpret last pathname as the display name
        return getLastPathElement().toString();
    }

    /**
     * Set the display name for this path. The default implementation sets the last pathname in the path to the given
     * name
     * 
     * @param name The new name of the path
     * @return the result of setLastPathElement
     */
    public boolean setDisplayName(String name) {
        return setLastPathElement(name);
    }

    /**
     * Get whether this path is the root of the model, that is, has no elements.
     * 
     * @return True if this path is the root of the model
     */
    public boolean isRoot() {
        // Any path with no elements is the root, whichever constructor made it.
        return path.length < 1;
    }

    /**
     * Whether this path can be expanded or not. This tells the TreeView that there are
     * more children for this path and so it should be considered expandable
     * 
     * @return True by default
     */
    public boolean isExpandable() {
        return true;
    }

    /**
     * Whether this can be a target for dragging
     * 
     * @return True by default, sub-classes should override if enforcing a separate rule is necessary
     */
    public boolean isDropAllowed() {
        return true;
    }

    /**
     * Whether this path can be a source for dragging
     * 
     * @return True by default, sub-classes should override if specific criteria must be met
     */
    public boolean isDragAllowed() {
        return true;
    }

    /**
     * Return some relevant information about the path for display in a mouse over event
     * 
     * @return A string of text to display in a tooltip
     */
    public String getToolTip() {
        return toolTip;
    }

    /**
     * Set the tooltip for this path if desired
     * 
     * @param tip Tooltip to display when mousing over this path
     */
    public void setToolTip(String tip) {
        this.toolTip = tip;
    }
    
    /**
     * Get the associated data for this path
     * 
     * @return The associated data with this path
     */
    public Object getData() {
        return data;
    }
    
    /**
     * Set the associated data for this path
     * 
     * @param data Data to be associated with this path
     */
    public void setData(Object data) {
        this.data = data;
    }

}
