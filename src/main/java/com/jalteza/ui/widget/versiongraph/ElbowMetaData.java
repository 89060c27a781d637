package com.jalteza.ui.widget.versiongraph;

import org.eclipse.swt.graphics.Image;

/**
 * This class stores the metadata that is used when writing the elbow
 * 
 */
class ElbowMetaData {
	/**
	 * Elbow image data
	 */
	public Image image;

	/**
	 * Selected Elbow image data
	 */
	public Image selectedImage;

	/**
	 * X coord of the bounding rectangle
	 */
	public int x;

	/**
	 * Y coord of the bounding rectangle
	 */
	public int y;

	/**
	 * Constructor
	 * 
	 * @param image
	 *            Elbow image
	 * @param selectedImage
	 *            Selected elbow image
	 * @param x
	 *            X location
	 * @param y
	 *            Y location
	 */
	public ElbowMetaData(Image image, Image selectedImage, int x, int y) {
		// The references are stored as given. Nothing here copies or disposes the images, so
		// whoever supplies them manages their lifetime.
		this.image = image;
		this.selectedImage = selectedImage;
		this.x = x;
		this.y = y;
	}
}
