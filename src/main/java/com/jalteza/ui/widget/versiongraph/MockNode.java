/*
 * Holds one version graph node's label, creation time, layout position and size, ratified flag and
 * attached files, and links it to one child and to any number of alternate versions to form a
 * tree. Files and alternate versions live in plain arrays that the add methods replace on every
 * call with a copy one element longer. A caller still holding an array from getFiles or
 * getAltVersions therefore keeps the old contents. toString prints every field, but names linked
 * nodes only by class and hash code instead of printing them in turn.
 */
package com.jalteza.ui.widget.versiongraph;

import java.io.File;

/**
 *  Stand-in version graph node that lets UI rendering code work without
 *  document history data from the repository.
 *
 */

class MockNode
{
    /**
     * Layout coordinates and size start at 0 and change only through the setters or by direct
     * package access.
     */
    int x;
    int y;
    int width;
    int height;

    /**
     * The name of this node.
     */
    String label;

    /**
     * An array of alternate history lines.
     */
    MockNode[] altVersions = null;

    /**
     * A MockNode's child node or version.
     */
    MockNode child = null;

    /**
     * Whether or not the ratified version is this document.
     */
    boolean isRatified = true;

    /**
     * The time when this file was created.
     */
    long creationTime;

    /**
     * The files stored at this node.
     */
    File[] files = new File[0];

    /**
     * Only label and creation time are set here; isRatified starts true, files starts as an empty
     * array, and child and altVersions start null.
     */
    public MockNode (String label, long creationTime)
    {
        this.label = label;
        this.creationTime = creationTime;
    }


    public String getLabel ()
    {
        return label;
    }


    public void setLabel (String label)
    {
        this.label = label;
    }


    public MockNode getChild ()
    {
        return child;
    }


    public void setChild (MockNode child)
    {
        this.child = child;
    }


    /**
     * Returns null, not an empty array, until addAltVersion has been called at least once.
     */
    public MockNode[] getAltVersions ()
    {
        return altVersions;
    }


    public File[] getFiles ()
    {
        return files;
    }


    /**
     * Grows by copying: with two files held, a length-3 array is built, indices 0 and 1 are
     * copied, and the new file goes to index 2.
     */
    public void addFile (File file)
    {
        File[] newFiles = new File[files.length + 1];
        for (int i = 0; i < files.length; i++)
        {
            newFiles[i] = files[i];
        }

        newFiles[files.length] = file;
        files = newFiles;
    }

    /**
     * The first call creates a one-slot array; later calls copy into an array one longer. Either
     * way the new node lands in the last slot, and duplicates are stored again.
     */
    public void addAltVersion (MockNode altVersion)
    {
        if (null == altVersions)
        {
            altVersions = new MockNode[1];
        }
        else
        {
            MockNode[] newAltVersions = new MockNode[altVersions.length + 1];
            for (int i = 0; i < altVersions.length; i++)
            {
                newAltVersions[i] = altVersions[i];
            }

            altVersions = newAltVersions;
        }

        altVersions[altVersions.length - 1] = altVersion;
    }

    public long getCreationTime ()
    {
        return creationTime;
    }


    public void setCreationTime (long creationTime)
    {
        this.creationTime = creationTime;
    }


    public int getX ()
    {
        return x;
    }

    public void setX (int x)
    {
        this.x = x;
    }

    public int getY ()
    {
        return y;
    }

    public void setY (int y)
    {
        this.y = y;
    }

    public int getWidth ()
    {
        return width;
    }

    public void setWidth (int width)
    {
        this.width = width;
    }

    public int getHeight ()
    {
        return height;
    }

    public void setHeight (int height)
    {
        this.height = height;
    }

    public boolean isRatified ()
    {
        return isRatified;
    }

    public void setRatified (boolean isRatified)
    {
        this.isRatified = isRatified;
    }

    public String toString ()
    {
        StringBuffer buffer = new StringBuffer ();
        buffer.append ("\r\n*** " + getClass ().getName () + "@" + this.hashCode () + "**\r\n");

        buffer.append ("   label: " + label + "\r\n");
        buffer.append ("   creationTime: " + creationTime + "\r\n");
        buffer.append ("   x: " + x + ", y: " + y + "\r\n");
        buffer.append ("   width: " + width + ", height: " + height + "\r\n");

        if (null == files || 0 == files.length)
            buffer.append ("   files: none\r\n");
        else
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                buffer.append ("   file: " + file.getAbsolutePath () + "\r\n");
            }

        if (null == altVersions || 0 == altVersions.length)
            buffer.append ("   altVersion: none\r\n");
        else
            for (int i = 0; i < altVersions.length; i++)
            {
                MockNode altVersion = altVersions[i];
                buffer.append ("   altVersion: " + ((null != altVersion) ? altVersion.getClass ().getName () + "@" + altVersion.hashCode () : "none") + "\r\n");
            }

        // Unlike the alternate-version lines, the child is printed through its Class object, so
        // the text reads "class" followed by the name.
        buffer.append ("   child: " + ((null != child) ? child.getClass () + "@" + child.hashCode () : "none") + "\r\n");
        buffer.append ("******************************************************\r\n");

        return buffer.toString ();
    }
}
