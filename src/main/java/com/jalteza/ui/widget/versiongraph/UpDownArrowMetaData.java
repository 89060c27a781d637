/*
 * Plain holder with public fields for one arrow: its up or down direction, x position, halo start
 * and y span.
 */
package com.jalteza.ui.widget.versiongraph;

class UpDownArrowMetaData {
	public boolean	isPointingUp;
	public int		xPosition;
	public int		haloBegin;
	public int		yBegin;
	public int		yEnd;
	
	public UpDownArrowMetaData( boolean pointingUp, int xPos, int halo, int begin, int end) {
		this.isPointingUp	= pointingUp;
		this.xPosition		= xPos;
		this.haloBegin		= halo;
		this.yBegin			= begin;
		this.yEnd			= end;
	}
}
