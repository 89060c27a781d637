/*
 * Declares a widget accessor, selected-object access, and refresh and edit operations.
 */
package com.jalteza.ui.util;

public interface Selectable {

	public Object getWidget();

	public abstract Object getSelected();

	public abstract void refreshSelected();

	public void refreshParent();

	public void editSelected();

}
