/*
 * A ListModel that also reports a name through getName.
 */
package com.jalteza.infrastructure.ui.widget.list;

public interface NamedListModel extends ListModel {


    public abstract String getName();
}
