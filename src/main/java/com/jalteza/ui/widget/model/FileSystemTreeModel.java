/*
 * Keeps a tree model of the file system in step with the disk. getChildren lists a directory, or
 * the system roots at the root path, turns each entry into a FileSystemTreePath and reconciles the
 * result with the children the superclass already holds: new ones are added, existing ones get
 * their state refreshed and vanished ones are removed. One file can appear under several tree
 * paths, so a multi-valued map from canonical File to every registered path sits beside the
 * superclass structure, and add, remove, renameFile and the file-based helpers keep that map and
 * the tree in step. addFile and resolvePathsFromFile build every path a file should have from the
 * paths registered for its parent, so a parent must be registered before its children are added.
 * The remaining methods serve drag and drop and copy and paste: they turn paths into absolute file
 * names and hand copying, moving and deleting to WindowsFileSystem.
 */
package com.jalteza.ui.widget.model;

import com.jalteza.infrastructure.os.windows.Win32;
import com.jalteza.infrastructure.os.windows.Win32Impl;
import com.jalteza.infrastructure.ui.util.WindowsFileSystem;
import com.jalteza.infrastructure.ui.widget.tree.DefaultTreeModel;
import com.jalteza.infrastructure.ui.widget.tree.TreeModelChangedEvent;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;
import com.jalteza.util.Verify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.MultiHashMap;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class FileSystemTreeModel extends DefaultTreeModel {

    /**
     * Maps each file's canonical form to the list of all tree paths that show it, so that adding,
     * removing or renaming one file reaches every place it appears; every access below happens
     * while holding this map's monitor.
     */
    private MultiHashMap fileToTreePathHash = new MultiHashMap();
    /**
     * Set once verifyFileSystemRootsAreInModel has loaded the roots, so later resolvePathsFromFile
     * calls skip that work; nothing resets it.
     */
    private boolean rootsVerified = false;

    synchronized public void add(TreePath pathToItem) {
        add(pathToItem, true);
    }

    /**
     * Registers a FileSystemTreePath under every tree path its parent file currently has, not only
     * under the parent it names; the root, paths already in the model and paths of any other type
     * are ignored.
     */
    synchronized public void add(TreePath pathToItem, boolean shouldNotify) {
        Verify.argument(pathToItem != null, "pathToItem cannot be null");

        /*
         * Some checks
         */
        if (pathToItem.isRoot()) {
            return;
        }

        if (contains(pathToItem)) {
            return;
        }

        /*
         * if it's a FileTreePath, there is some special code needed for
         * determining the actual paths that need to be added. Other paths are
         * ignored.
         */
        if (pathToItem instanceof FileSystemTreePath) {
            FileSystemTreePath fileTreePath = (FileSystemTreePath) pathToItem;
            File file = fileTreePath.getFile();

            // Top-level entries need no parent lookup, so they are added and registered directly.
            if (fileTreePath.getParentPath().isRoot()) {
                /*
                 * the parent is the root, so it gets added at root level
                 */
                super.add(pathToItem, shouldNotify);
                synchronized (fileToTreePathHash) {
                    putInTreePathHash(file, pathToItem);
                }
                return;
            }

            // Below the top level the parent must itself be a FileSystemTreePath, and its file is
            // the key for finding all the parent's paths.
            File tempParentFile = ((FileSystemTreePath) fileTreePath.getParentPath()).getFile();

            synchronized (fileToTreePathHash) {
                ArrayList parentFileList = getFromTreePathHash(tempParentFile);

                // Precondition: the parent file must already be registered, through an earlier add
                // or getChildren, or this state check fails.
                Verify.state(parentFileList != null, "there is no array list for the given parent file");
                // Example: the parent directory is registered under paths P1 and P2, and
                // pathToItem hangs under P1; pathToItem is added under P1, and a new path for the
                // same file is built under P2 and added unless the file already lists it.
                for (int i = 0; i < parentFileList.size(); i++) {
                    FileSystemTreePath parentPath = (FileSystemTreePath) parentFileList.get(i);

                    // equals compares only length and last file, so a parent reached along another
                    // route, with the same depth and file, counts as the same parent.
                    if (pathToItem.getParentPath().equals(parentPath)) {
                        super.add(pathToItem, shouldNotify);
                        putInTreePathHash(file, pathToItem);
                    } else {
                        FileSystemTreePath newPath = new FileSystemTreePath(parentPath, file);
                        Collection collection = getFromTreePathHash(file);
                        if (collection == null || (collection != null && !collection.contains(newPath))) {
                            // Mirrored paths always notify, whatever shouldNotify says.
                            super.add(newPath, true);
                            putInTreePathHash(file, newPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes a path's hidden and has-children flags and sends an UPDATED event only when those
     * flags changed, so unchanged entries cause no event.
     */
    public void smartUpdate(TreePath path) {
        if (path instanceof FileSystemTreePath) {
            if (((FileSystemTreePath) path).updateState()) {
                notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.UPDATED));
            }
        }
    }

    synchronized public void remove(TreePath pathToItem) {
        remove(pathToItem, true);
    }

    /**
     * Removing one path of a file removes every path registered for that file and then drops the
     * file's entry; a file not in the map, or a path of another type, leaves the tree untouched.
     */
    synchronized protected void remove(TreePath pathToItem, boolean shouldNotify) {

        /*
         * Some checks
         */
        if (pathToItem.isRoot()) {
            return;
        }

        if (pathToItem instanceof FileSystemTreePath) {
            FileSystemTreePath fileTreePath = (FileSystemTreePath) pathToItem;
            File file = fileTreePath.getFile();
            synchronized (fileToTreePathHash) {
                ArrayList tempPathList = getFromTreePathHash(file);

                if (tempPathList != null) {
                    for (int i = 0; i < tempPathList.size(); i++) {
                        FileSystemTreePath currentPath = (FileSystemTreePath) tempPathList.get(i);

                        if (currentPath.equals(pathToItem)) {
                            // Only the path asked for honours shouldNotify; the file's other paths
                            // always notify.
                            super.remove(currentPath, shouldNotify);
                        } else {
                            super.remove(currentPath, true);
                        }
                    }
                    removeFromTreePathHash(file);
                }
            }
        }
    }

    public List getChildren(TreePath parent) {
        return getChildren(parent, false);
    }

    /**
     * Reads the disk for parent and reconciles the model with it. If parent is neither the root
     * nor a directory, the entry list is empty and every child the model held is removed. For
     * children already in the model, the returned objects are new instances that compare equal to
     * the model's.
     */
    public List getChildren(TreePath parent, boolean shouldNotify) {

        List currentFileSystemList = null;
        File[] candidateFiles = null;

        Verify.argument(parent != null, "parent cannot be null");

        if (parent.isRoot()) {
            candidateFiles = WindowsFileSystem.getFileSystemRoots();
        } else if (parent instanceof FileSystemTreePath) {
            File parentFile = ((FileSystemTreePath) parent).getFile();
            if (parentFile != null && parentFile.isDirectory()) {
                // listFiles can return null, and convertFileArrayToPaths treats that as no
                // entries.
                candidateFiles = parentFile.listFiles();
            }
        }

        // convert the fileArray into TreePaths.
        currentFileSystemList = convertFileArrayToPaths(parent, candidateFiles);

        // Read before consolidation, so it reflects what the model held until now.
        List currentModelList = super.getChildren(parent);

        // now insert the current file paths into the model
        consolidateChildrenForRefresh(currentFileSystemList, currentModelList, shouldNotify);

        return currentFileSystemList;
    }

    /**
     * Re-reads a path's children from disk, optionally through its whole loaded subtree; paths not
     * in the model, or whose children were never loaded, are left alone, so a refresh never forces
     * a first load.
     */
    public void refreshPath(FileSystemTreePath treePath, boolean recurse) {

        /*
         * Cannot refresh a path that isn't in the model. this a client issue -
         * they need to get it in themselves.
         */
        if (!contains(treePath)) {
            return;
        }
        /*
         * if is doesn't have children or if it has never had it's children set,
         * then don't do anything
         */
        if (!hasChildren(treePath) || !parentToChildrenMap.containsKey(treePath)) {
            // A missing key in parentToChildrenMap is taken to mean the children were never
            // loaded.
            return;
        }

        /*
         * it is ok to force a refresh of children
         */
        getChildren(treePath, true);

        /*
         * now refresh children that also have children
         */
        if (recurse) {

            /*
             * refresh the children (recursively)
             */
            List currentModelChildren = super.getChildren(treePath);
            // Children whose own children were never loaded stop at the guard above, so the
            // recursion covers only the loaded part of the subtree.
            for (int i = 0; i < currentModelChildren.size(); i++) {
                TreePath childPath = (TreePath) currentModelChildren.get(i);
                if (childPath instanceof FileSystemTreePath) {
                    refreshPath((FileSystemTreePath) childPath, recurse);
                }
            }
        }
    }

    /**
     * Runs two passes: each disk path is added if missing or refreshed through smartUpdate, then
     * each model path no longer on disk is removed with notification. Example: disk {a, b} and
     * model {b, c} give a added, b refreshed and c removed. Removing c also removes c's file from
     * every other parent through remove.
     */
    private void consolidateChildrenForRefresh(List currentFileSystemList, List currentModelList,
            boolean shouldNotifyForAddedChildren) {

        // add the paths that are new on the file system and update the state
        // of those already in the model
        for (int i = 0; i < currentFileSystemList.size(); i++) {
            TreePath path = (TreePath) currentFileSystemList.get(i);

            if (!currentModelList.contains(path)) {
                add(path, shouldNotifyForAddedChildren);
            } else {
                smartUpdate(path);
            }
        }

        // now remove any item in the tree that no longer exist
        for (int i = 0; i < currentModelList.size(); i++) {
            TreePath treePath = (TreePath) currentModelList.get(i);

            if (!currentFileSystemList.contains(treePath)) {
                remove(treePath, true);
            }
        }
    }

    /**
     * Returns the list held for the file's canonical form, or null if the file was never
     * registered.
     */
    public ArrayList getPathsFromFile(File file) {
        synchronized (fileToTreePathHash) {
            return getFromTreePathHash(file);
        }
    }

    /**
     * Other path types answer by loading their children through getChildren, which also reconciles
     * the model. The root always reports children, and a file path asks WindowsFileSystem whether
     * its file can be traversed, without listing it.
     */
    public boolean hasChildren(TreePath parent) {
        Verify.argument(parent != null, "parent must not be null");

        if (!(parent instanceof FileSystemTreePath)) {
            return getChildren(parent).size() > 0;
        }

        if (parent.isRoot()) {
            return true;
        }

        return WindowsFileSystem.isTraversable(((FileSystemTreePath) parent).getFile());
    }

    /**
     * Builds one path per entry, skipping hidden non-directories. Entries of the root, or of a
     * null parent, become single-element paths, and the rest are appended to parent. A null array
     * yields an empty list.
     */
    private List convertFileArrayToPaths(TreePath parent, File[] files) {

        List list = new ArrayList();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File currentFile = files[i];
                if (!isFiltered(currentFile)) {
                    FileSystemTreePath newPath = null;

                    if (parent == null || parent.isRoot()) {
                        newPath = new FileSystemTreePath(currentFile);
                    } else {
                        newPath = new FileSystemTreePath(parent, currentFile);
                    }

                    if (newPath != null) {
                        newPath.updateState();
                        list.add(newPath);
                    }
                }
            }
        }
        return list;
    }

    // hidden files are filtered out, hidden directories are kept
    private static boolean isFiltered(File file) {
        Verify.argument(file != null);
        if (file.isHidden() && !file.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the new name in the old file's directory and delegates; a file with no parent, such
     * as a drive root, fails the state check.
     */
    public void renameFile(File oldFile, String newName) {
        File parentFile = oldFile.getParentFile();
        Verify.state(parentFile != null, "parent of the oldFile cannot be null");

        File newFile = new File(oldFile.getParentFile(), newName);

        renameFile(oldFile, newFile);
    }

    /**
     * Changes only the model, not the disk: each registered path of oldFile has its last element
     * replaced and sends an UPDATED event, then the map entry moves to newFile's canonical form.
     * Files that are not registered are ignored.
     */
    public void renameFile(File oldFile, File newFile) {

        Verify.argument(oldFile != null, "Original File cannot be null");
        Verify.argument(newFile != null, "New File cannot be null");

        Verify.argument(oldFile.getParentFile().equals(newFile.getParentFile()),
                "both the new and old files must have the same parent");

        ArrayList pathList = getPathsFromFile(oldFile);
        if (pathList == null) {
            return;
        }
        for (int i = 0; i < pathList.size(); i++) {
            TreePath path = (TreePath) pathList.get(i);

            if (path instanceof FileSystemTreePath) {
                ((FileSystemTreePath) path).setFile(newFile);
                // Listeners run while the map still keys these paths under oldFile; the rekeying
                // follows below.
                notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.UPDATED));
            }
        }
        // The same path objects are re-registered, so the tree and the map keep pointing at
        // identical instances.
        synchronized (fileToTreePathHash) {
            removeFromTreePathHash(oldFile);
            for (int i = 0; i < pathList.size(); i++) {
                putInTreePathHash(newFile, (TreePath) pathList.get(i));
            }
        }
    }

    /**
     * Unlike smartUpdate, sends an UPDATED event for every registered path even when its flags did
     * not change.
     */
    public void updateFileState(File file) {
        ArrayList pathList = getPathsFromFile(file);
        if (pathList == null) {
            return;
        }
        for (int i = 0; i < pathList.size(); i++) {
            TreePath path = (TreePath) pathList.get(i);
            if (path instanceof FileSystemTreePath) {
                ((FileSystemTreePath) path).updateState();
                notifyListeners(new TreeModelChangedEvent(this, path, TreeModelChangedEvent.UPDATED));
            }
        }
    }

    /**
     * Returns false for a null, missing or already registered file. When the file has no parent,
     * or its parent is registered, every path the file should have is resolved and added;
     * otherwise nothing is added, yet true is still returned.
     */
    public boolean addFile(File file) {
        if (file == null || !file.exists() || containsKeyInTreePathHash(file)) {
            return false;
        }

        List pathList;
        File parentFile = file.getParentFile();

        if (parentFile == null || containsFile(parentFile)) {
            pathList = resolvePathsFromFile(file);

            for (int i = 0; i < pathList.size(); i++) {
                TreePath treePath = (TreePath) pathList.get(i);
                // add() already mirrors each path under the parent's other paths, so later
                // iterations usually find their path present and return early.
                add(treePath);
            }
        }

        return true;
    }

    /**
     * Removes every tree path of a registered file; files that are not registered are ignored.
     */
    public void removeFile(File file) {
        if (containsFile(file)) {

            /*
             * remove the TreePath from the xref cache
             */
            List pathList = getPathsFromFile(file);
            if (pathList == null) {
                return;
            }

            for (int i = 0; i < pathList.size(); i++) {
                TreePath treePath = (TreePath) pathList.get(i);
                // Each remove call drops all paths registered for the path's file and then the
                // file's map entry.
                remove(treePath);
            }
        }
    }

    public boolean containsFile(File file) {
        if (file == null) {
            return false;
        }

        return containsKeyInTreePathHash(file);
    }

    /**
     * Resolves the set of FileTreePaths that the model should contain based on
     * the given file
     */
    public List resolvePathsFromFile(File file) {

        /*
         * need to make sure all the system files/folders are in the model.
         * cheap to call again
         */
        verifyFileSystemRootsAreInModel();

        ArrayList list = new ArrayList();

        // A null or missing file yields an empty list, and nothing is added to the model here.
        if (file != null && file.exists()) {
            list = addToParentPathList(list, file);
        }

        return list;
    }

    /**
     * Builds, without registering anything, one path for file under each path its parent has. A
     * file with no parent gets a single-element path. An unregistered parent is resolved the same
     * way first, walking up until a registered ancestor or a root is reached. Example: a parent
     * directory registered under two tree paths gives two returned paths.
     */
    private ArrayList addToParentPathList(List list, File file) {
        Verify.argument(file != null);

        File parentFile = file.getParentFile();

        ArrayList returnValue = new ArrayList();

        if (parentFile == null) {
            FileSystemTreePath parentPath = new FileSystemTreePath(file);
            returnValue.add(parentPath);
        } else {
            ArrayList parentPathArrayList = null;

            synchronized (fileToTreePathHash) {
                parentPathArrayList = getFromTreePathHash(parentFile);
            }

            if (parentPathArrayList == null) {
                // the parent isn't known yet, so resolve its paths first
                parentPathArrayList = addToParentPathList(list, parentFile);
            }

            for (int i = 0; i < parentPathArrayList.size(); i++) {
                FileSystemTreePath parentPath = (FileSystemTreePath) parentPathArrayList.get(i);

                // make the child file match the form of the parent's file
                // before building the path under that parent
                File fixedFile = WindowsFileSystem.makeChildFileLikeParent(parentPath.getFile(), file);
                FileSystemTreePath newPath = new FileSystemTreePath(parentPath, fixedFile);

                returnValue.add(newPath);
            }
        }

        return returnValue;
    }

    /**
     * Makes a path present by first ensuring its parent, recursively, and then loading the
     * parent's children from disk with notification. A path whose file is not in that listing, or
     * that has no parent, stays absent.
     */
    public void ensurePathInModel(TreePath originalTreePath) {

        if (!contains(originalTreePath)) {
            TreePath parentPath = originalTreePath.getParentPath();

            if (parentPath != null) {
                if (!contains(parentPath)) {
                    ensurePathInModel(parentPath);
                }

                // force retrieval of the original tree path
                getChildren(parentPath, true);
            }
        }
    }

    /**
     * Loads, once per model, the root's children, each of their children, and the children of the
     * "My Computer" and "My Network Places" system folders found among those, so that later path
     * resolution finds these parents registered. The flag is set only after all loading has
     * finished.
     */
    public void verifyFileSystemRootsAreInModel() {

        if (rootsVerified) {
            return;
        }

        TreePath treePath = null;

        // first get all children from the root path - this will populate all
        // the root folders from the FileSystem even if we have never touched
        // it before.
        FileSystemTreePath rootPath = new FileSystemTreePath();
        List rootChildren = getChildren(rootPath, true);

        for (int i = 0; i < rootChildren.size(); i++) {
            treePath = (TreePath) rootChildren.get(i);

            // now retrieve each of children from the file system root path
            // of the root children
            List deskTopChildren = getChildren(treePath, true);

            for (int j = 0; j < deskTopChildren.size(); j++) {
                treePath = (TreePath) deskTopChildren.get(j);

                if (treePath instanceof FileSystemTreePath) {
                    FileSystemTreePath fileTreePath = (FileSystemTreePath) treePath;
                    File file = fileTreePath.getFile();

                    /*
                     * Very specifically load the "My Computer" and "My Network
                     * Places" folders
                     */
                    if (WindowsFileSystem.isSystemFolder(file)) {
                        String systemFolderName = WindowsFileSystem.getSystemFolderName(file);

                        if (systemFolderName.equals("My Computer")
                                || systemFolderName.equals("My Network Places")) {

                            // force population of children
                            getChildren(fileTreePath, true);
                        }
                    }
                }
            }
        }
        /*
         * so we don't need to re-verify since the roots are compliant now
         */
        rootsVerified = true;
    }

    /**
     * The four map helpers key by canonical file, so different spellings of one file share an
     * entry; when canonicalisation throws IOException, the file is used as given. Callers hold the
     * map's lock, except containsKeyInTreePathHash, which takes it itself.
     */
    private ArrayList getFromTreePathHash(File file) {
        ArrayList list = null;
        try {
            list = (ArrayList) fileToTreePathHash.get(file.getCanonicalFile());
        } catch (IOException e) {
            list = (ArrayList) fileToTreePathHash.get(file);
        }
        return list;
    }

    private void putInTreePathHash(File file, TreePath treePath) {
        try {
            fileToTreePathHash.put(file.getCanonicalFile(), treePath);
        } catch (IOException e) {
            fileToTreePathHash.put(file, treePath);
        }
    }

    private void removeFromTreePathHash(File file) {
        try {
            fileToTreePathHash.remove(file.getCanonicalFile());
        } catch (IOException e) {
            fileToTreePathHash.remove(file);
        }
    }

    private boolean containsKeyInTreePathHash(File file) {
        boolean returnValue = false;
        synchronized (fileToTreePathHash) {
            try {
                returnValue = fileToTreePathHash.containsKey(file.getCanonicalFile());
            } catch (IOException e) {
                returnValue = fileToTreePathHash.containsKey(file);
            }
        }
        return returnValue;
    }

    /**
     * Text drops are refused: Verify.state is given a false condition, and false is returned.
     */
    public boolean dndHandleDropTextTransfer(TreePath targetPath, String value) {
        Verify.state(false, "We shouldn't allow TextTransfer in the FileSystemTreeModel");
        return false;
    }

    /**
     * A drag is allowed only when every path is a FileSystemTreePath, so an empty list passes.
     */
    public boolean dndDragCanDrag(List sourceTreePaths) {

        for (int i = 0; i < sourceTreePaths.size(); i++) {
            TreePath treePath = (TreePath) sourceTreePaths.get(i);
            if (!(treePath instanceof FileSystemTreePath)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the first offered type that FileTransfer supports, or else keeps the current type.
     */
    public TransferData dndGetPreferredDataType(TransferData[] dataTypes, TransferData currentType) {
        Transfer preferredTransfer = FileTransfer.getInstance();

        for (int i = 0; i < dataTypes.length; i++) {
            TransferData dataType = dataTypes[i];
            if (preferredTransfer.isSupportedType(dataType)) {
                return dataType;
            }
        }

        return currentType;
    }

    /**
     * Only file transfers onto a directory are accepted; there, no detail, default and link become
     * a move, while copy and move pass through. Example: DROP_LINK over a directory gives
     * DROP_MOVE, and any detail over a plain file gives DROP_NONE.
     */
    public int dndGetDetailForTarget(TreePath dropPath, List dragPaths, int originalDetail, TransferData transferData) {
        FileTransfer fileTransfer = FileTransfer.getInstance();

        if (!fileTransfer.isSupportedType(transferData)) {
            return DND.DROP_NONE;
        }

        if (dropPath instanceof FileSystemTreePath) {
            FileSystemTreePath filePath = (FileSystemTreePath) dropPath;
            if (filePath.getFile().isDirectory()) {
                // no detail, the default detail and link all become a move
                int returnDetail = originalDetail;
                switch (originalDetail) {
                    case DND.DROP_NONE:
                    case DND.DROP_LINK:
                    case DND.DROP_DEFAULT:
                        returnDetail = DND.DROP_MOVE;
                        break;
                }
                return returnDetail;
            }
        }

        return DND.DROP_NONE;

    }

    public boolean dndHandleDropFileTransfer(TreePath targetPath, String[] fileList, int detail, int handle) {
        // Supplies a Win32Impl to the private overload, which takes the Win32 instance to use.
        return dndHandleDropFileTransfer(targetPath, fileList, detail, handle, new Win32Impl());
    }

    private boolean dndHandleDropFileTransfer(TreePath targetPath, String[] fileList, int detail, int handle,
            Win32 win32) {
        /*
         * note that if we were unable to handle this paste operation, that's
         * ok, it's not a problem if they just
         * change/copy/move the files directly themselves. The model will update
         * itself
         */

        boolean returnValue = true;

        // A null, root or non-file target returns true without acting, and so does any detail
        // other than copy or move below.
        if (targetPath == null || !(targetPath instanceof FileSystemTreePath) || targetPath.isRoot()) {
            return returnValue;
        }

        FileSystemTreePath filePath = (FileSystemTreePath) targetPath;
        // The single destination is the target path's own file, given as an absolute path.
        String[] destination = new String[] { filePath.getFile().getAbsolutePath() };
        switch (detail) {
            case DND.DROP_COPY:
                returnValue = WindowsFileSystem.copyFiles(fileList, destination, win32, handle);
                break;
            case DND.DROP_MOVE:
            case DND.DROP_TARGET_MOVE:
                returnValue = WindowsFileSystem.moveFiles(fileList, destination, win32, handle);
                break;
        }

        return returnValue;
    }

    /**
     * No text data is offered for drags.
     */
    public String dndHandleDragSetDataTextTransfer(List treePaths) {
        return null;
    }

    public String[] dndHandleDragSetDataFileTransfer(List treePaths) {
        return setDataFileTransfer(treePaths);
    }

    public void dndHandleDragFinished(List sourceTreePaths, int detail, boolean initiatedInThisApplication, int handle) {
        dndHandleDragFinished(sourceTreePaths, detail, initiatedInThisApplication, handle, new Win32Impl());
    }

    private void dndHandleDragFinished(List sourceTreePaths, int detail, boolean initiatedInThisApplication, int handle,
            Win32 win32) {
        // Only a move dropped outside this application leads to deleting the dragged files here.
        if (detail != DND.DROP_MOVE || initiatedInThisApplication) {
            return;
        }

        // we only need to do this for moves outside of this application
        String[] fileList = new String[sourceTreePaths.size()];
        for (int i = 0; i < sourceTreePaths.size(); i++) {
            TreePath treePath = (TreePath) sourceTreePaths.get(i);

            if (treePath instanceof FileSystemTreePath) {
                FileSystemTreePath filePath = (FileSystemTreePath) treePath;
                fileList[i] = filePath.getFile().getAbsolutePath();
            } else {
                // A path that is not a FileSystemTreePath fails this state check, and its slot in
                // fileList stays null.
                Verify.state(false, "dndHandleDragFinished attempted to move non-File objects");
            }
        }

        WindowsFileSystem.deleteFiles(fileList, true, win32, handle);

    }

    /**
     * Converts the paths to absolute file names; a single non-file path makes the whole result an
     * empty array.
     */
    protected String[] setDataFileTransfer(List treePaths) {
        String[] returnValue = new String[treePaths.size()];

        for (int i = 0; i < treePaths.size(); i++) {
            TreePath treePath = (TreePath) treePaths.get(i);
            if (!(treePath instanceof FileSystemTreePath)) {
                // cancel the drag
                return new String[] { };
            }

            FileSystemTreePath filePath = (FileSystemTreePath) treePath;
            returnValue[i] = filePath.getFile().getAbsolutePath();
        }

        return returnValue;
    }

    /**
     * Returns the same absolute file names that a drag would supply.
     */
    public String[] cnpCopyTreePathsFileTransfer(List treePaths) {
        return setDataFileTransfer(treePaths);
    }

    /**
     * We cannot "Cut" for Filesystem controllers
     */
    public void cnpCutTreePaths(List treePaths) {
        // We cannot really do a cut for a Windows OS environment
    }

    /**
     * Text Transfers not allowed for Filesystem controllers.
     */
    public boolean cnpDoPasteTextTransfer(TreePath treePath, String textValue, boolean move, int handle) {
        /*
         * We should be disabling the paste option for FileSystemTreeModel
         * controllers
         */
        return false;
    }

    /**
     * The move flag is not passed on, so this overload always copies.
     */
    public boolean cnpDoPasteFileTransfer(TreePath treePath, String[] fileList, boolean move, int handle) {
        return cnpDoPasteFileTransfer(treePath, fileList, handle, new Win32Impl());
    }

    /**
     * 
     * @param treePath
     * @param fileList
     * @param handle
     * @param win32
     */
    public boolean cnpDoPasteFileTransfer(TreePath treePath, String[] fileList, int handle, Win32 win32) {
        // A target that is not a FileSystemTreePath returns true without copying anything.
        boolean returnValue = true;

        if (treePath instanceof FileSystemTreePath) {
            FileSystemTreePath filePath = (FileSystemTreePath) treePath;
            String destination = filePath.getFile().getAbsolutePath();

            /*
             * we always want to do a "copy" for copy and paste. If the files
             * don't exist or were sourced from the cut commands, then other
             * items will remove files as necessary.
             */
            returnValue = WindowsFileSystem.copyFiles(fileList, new String[] { destination }, win32, handle);

        }

        return returnValue;
    }
}
