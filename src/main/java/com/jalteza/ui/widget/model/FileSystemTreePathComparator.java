package com.jalteza.ui.widget.model;

import com.jalteza.infrastructure.ui.util.NComparator;
import com.jalteza.infrastructure.ui.util.WindowsFileSystem;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import java.io.File;
import java.text.Collator;

/**
 * Sorts folders before files, treating compressed zip folders as files, then orders by last path
 * element.
 */
public class FileSystemTreePathComparator extends NComparator {

    public int compare(Object o1, Object o2) throws IllegalArgumentException {

        if (!(o1 instanceof TreePath) || !(o2 instanceof TreePath)) {
            throw new IllegalArgumentException("o1 and o2 must be TreePath2s");
        }

        /*
         * First check file system types. If o1 is folder and o2 isn't, then
         * it's less than
         */
        if ((o1 instanceof FileSystemTreePath) && (o2 instanceof FileSystemTreePath)) {
            File file1 = ((FileSystemTreePath) o1).getFile();
            File file2 = ((FileSystemTreePath) o2).getFile();

            // check if o1 is a folder and o2 isn't
            if (!WindowsFileSystem.isCompressedZippedFolder(file1) && file1.isDirectory()) {
                if (WindowsFileSystem.isCompressedZippedFolder(file2) || !file2.isDirectory()) {

                    // file1 is a directory and file 2 isn't, so file1 is less
                    // than
                    return applySortAscending(-1);
                }
            } else if (!WindowsFileSystem.isCompressedZippedFolder(file2) && file2.isDirectory()) {

                // file2 is a directory and file1 isn't, so file1 is greater
                // than
                return applySortAscending(1);
            }
        }

        Object sort1 = ((TreePath) o1).getLastPathElement();
        Object sort2 = ((TreePath) o2).getLastPathElement();
        int result;

        /*
         * Otherwise, decide on the natural ordering of the given sort value
         */
        if (sort1 instanceof String && sort2 instanceof String) {
            // Locale-sensitive comparison; TERTIARY strength keeps case and accent differences.
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.TERTIARY);
            result = collator.compare((String) sort1, (String) sort2);
        } else {
            // Both elements must be mutually Comparable, otherwise this cast or compareTo throws.
            // For File elements the ordering is system-dependent.
            result = ((Comparable) sort1).compareTo(sort2);
        }
        return applySortAscending(result);
    }

    private int applySortAscending(int result) {
        if (!isSortOrderAscending()) {
            result = -result;
        }
        return result;
    }

}
