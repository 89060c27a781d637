/*
 * Renders watch item rows of the tree from a WatchItemPath. Both label and icon come from
 * comparing a document's latest known and latest available master versions. Temporary paths get a
 * fixed image and their own text. A current document shows its reference file name and the
 * document image; an out-of-date one adds the author in parentheses and gets the stale image.
 */
package com.jalteza.ui.widget.dashboard.tree;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.ui.util.ImageCache;
import com.jalteza.infrastructure.ui.util.TreeCellRenderer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class WatchItemRenderer implements TreeCellRenderer {
		
		private static Image imgDocument = null;
		private static Image imgStale = null;
		private static Image imgChromie = null;
		private static Image imgAdornment = null;

		/**
		 * The images are static and are loaded only while imgDocument is null, so the first
		 * instance's cache supplies them for every later instance.
		 */
		public WatchItemRenderer(ImageCache imgCache) {
			if (null == imgDocument) {
				imgChromie = imgCache.getImage("dashboard_chromie.GIF");
				imgDocument = imgCache.getImage("dashboard_doc_icon.gif");
				imgStale = imgCache.getImage("dashboard_version_icon.gif");
				imgAdornment = imgCache.getImage("dashboard_plus.GIF");
			}
		}
		
		public String toString(Object obj) {

			WatchItemPath path = (WatchItemPath) obj;

			if (!path.isTemporary()) {

				DocumentEntity document = null;

				document = path.getDocument();

				String fName = null;

				if (null != document) {
					fName = document.getReferenceFileName(); 
				} 

				if (null != document && null != fName) {
					VersionEntity latestAvail = document.getLatestAvailableMasterVersion();

					VersionEntity latestK = document.getLatestKnownMasterVersion();

					// When the versions differ, the label becomes e.g. "name.doc (author display
					// name)", or "name.doc (Unknown Author)" if the known version has no author.
					if (latestK.equals(latestAvail)) { 
						return fName;
					} else {
						IdentityEntity identity = latestK.getAuthor();
						if (null != identity) {
							return fName + " (" + latestK.getAuthor().getDisplayName() + ")";
						} else {
							return fName + " (Unknown Author)";
						}
					}
				}
			}
			// This is the fallback for temporary paths and for paths with no document or file
			// name: the last path element's text, trimmed.
			return obj.toString().trim();
		}

		public Image toImage(Object obj) {
			WatchItemPath path = (WatchItemPath) obj;

			if (!path.isTemporary()) {

				DocumentEntity document = path.getDocument();
				FileEntity fileEntity = path.getFileEntity();

				// A path holding only a file entity still gets a status icon through that entity's
				// document.
				if (null == document && null != fileEntity) {
					document = fileEntity.getDocument();
				}

				if (null != document) {
					VersionEntity latestK = document.getLatestKnownMasterVersion();

					VersionEntity latestAvail = document.getLatestAvailableMasterVersion();

					if (latestK.equals(latestAvail)) {
						return imgDocument;
					} else {
						return imgStale;
					}
				}
			} else {
				return imgChromie;
			}
			// A non-temporary path with no document at all gets the stale image.
			return imgStale;
		}

		public Point getImageSize(Object obj) {
			// Every row reports the document image's size, or null if it never loaded.
			if (null != imgDocument) {
				Rectangle bounds =  imgDocument.getBounds();
				return new Point(bounds.width - bounds.x, bounds.height - bounds.y);
			}
			return null;
		}

		public String getToolTip(Object obj) {
			return "";
		}


		public Image toImageAdornment(Object obj) {
			return null;
		}
		
		public Image toExpandedImage(Object obj, boolean expanded) {
			return null;
		}

	}
