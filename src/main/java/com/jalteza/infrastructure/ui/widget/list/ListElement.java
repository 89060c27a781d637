package com.jalteza.infrastructure.ui.widget.list;

import org.eclipse.swt.graphics.Image;

/**
 * One row of a {@link DefaultListModel}: a label, an optional image and a data value. Two
 * elements are equal when their data values are equal (null equals null); label and image play
 * no part.
 */
public class ListElement {

    private Object label;
    private Image image;
    private Object data;

    public ListElement(Object label, Object data) {
        this(label, null, data);
    }

    public ListElement(Object label, Image image, Object data) {
        this.label = label;
        this.image = image;
        this.data = data;
    }

    public Object getLabel() {
        return label;
    }

    public void setLabel(Object label) {
        this.label = label;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ListElement)) {
            return false;
        }
        Object other = ((ListElement) obj).data;
        return data == null ? other == null : data.equals(other);
    }

    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
