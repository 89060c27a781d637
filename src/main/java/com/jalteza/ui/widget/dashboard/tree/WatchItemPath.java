/*
 * A tree path for watch items that holds the document, file entity, local file and activity of a
 * node, plus flags for drag, expansion and temporary state. Renderers read these fields to build
 * labels and icons. When they have nothing better, they use toString, which gives the last path
 * element's text.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.ui.widget.tree.TreePath;

import java.io.File;

public class WatchItemPath extends TreePath {
	
	private DocumentEntity document = null;
	private FileEntity fileEntity = null;
	private WatchItemActivity activity = null;
	private File file = null;
	/**
	 * A new path can be dragged, is not temporary and is not expandable until the setters change
	 * that.
	 */
	private boolean canDrag = true;
	private boolean isTemporary = false;
	
	private boolean isExpandable = false;
	
	/**
	 * @param element
	 */
	public WatchItemPath(Object element) {
		super(element);
	}
	
	/**
	 * @param element
	 */
	public WatchItemPath(String element) {
		super(element);
	}
	
	/**
	 * @param paths
	 */
	public WatchItemPath(Object [] paths) {
		super(paths);
	}
	
	/**
	 * @param parent
	 * @param child
	 */
	public WatchItemPath(TreePath parent, String child) {
		super(parent, child);
	}
	
	/**
	 * @param parent
	 * @param lastPathElement
	 */
	public WatchItemPath(TreePath parent, Object lastPathElement) {
		super(parent, lastPathElement);
	}
	
	public String toString() {
		return getLastPathElement().toString();
	}

	public void setExpandable(boolean expandable) {
		this.isExpandable = expandable;
	}
	
	public boolean isExpandable() {
		return this.isExpandable;
	}
	
	/**
	 * Watch items never accept drops.
	 */
	public boolean isDropAllowed() {
		return false;
	}
	
	public void setDragAllowed(boolean canDrag) {
		this.canDrag = canDrag;
	}
	
	public boolean isDragAllowed() {
		return this.canDrag;
	}
	
	/**
	 * The tooltip uses the first value that is set: the file entity's path, then the local file's
	 * absolute path, then the display name.
	 */
	public String getToolTip() {
		if (null != fileEntity) {
			return fileEntity.getPath();
		} else if (null != file) {
			return file.getAbsolutePath();
		} else {
			return getDisplayName();
		}
	}
	
	public FileEntity getFileEntity() {
		return this.fileEntity;
	}
	
	public void setFileEntity(FileEntity fileEntity) {
		// fileEntity must not be null, since isEmail is called on it. An email entity also
		// replaces the display name with "In Email".
		if (fileEntity.isEmail()) {
			setDisplayName("In Email");
		}
		this.fileEntity = fileEntity;
	}
	
	public File getFile() {
		return this.file;
	}
	
	public void setFile(File file) {
		this.file = file;
	}

	public DocumentEntity getDocument() {
		return this.document;
	}
	
	public void setDocument(DocumentEntity document) {
		this.document = document;
	}

	public WatchItemActivity getActivity() {
		return activity;
	}

	public void setActivity(WatchItemActivity activity) {
		this.activity = activity;
	}
	
	public boolean isTemporary() {
		return this.isTemporary;
	}
	
	public void setTemporary(boolean temporary) {
		this.isTemporary = temporary;
	}
	
	/**
	 * The document id comes first, then the file entity's document id. A path built from a
	 * DocumentEntity and one built from a FileEntity of the same document therefore hash alike;
	 * with neither set, the TreePath hash is used.
	 */
	public int hashCode() {
	    if (null != document) {
	        return document.getId().hashCode();
	    }
	    else if (null != fileEntity) {
            return fileEntity.getDocumentId().hashCode();
        }
	    else {
	        return super.hashCode();
	    }
	        
	}
}
