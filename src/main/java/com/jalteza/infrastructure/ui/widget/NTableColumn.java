package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.ui.util.SWTUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Column for  table.
 */
public class NTableColumn {

   /**
    * Default margin for a column in pixels.
    */
   public static final int COLUMN_MARGIN = 6;

   /**
    * Column width.
    */
   private int width;

   /**
    * Column header text.
    */
   private String text;

   /**
    * Column alignment.
    */
   private int alignment;

   /**
    * Whether or not the column is resizable.
    */
   private boolean resizeable = true;

   /**
    * Column header image.
    */
   private Image image;

   /**
    * Control listeners for resize events and such.
    */
   private List controlListeners = new ArrayList();

   /**
    * Selection listeners for clicks and such.
    */
   private List selectionListeners = new ArrayList();

   /**
    * Actual column in table, not used for construction purposes.
    */
   private TableColumn actualColumn;

   /**
    * Construct a <code>NTableColumn</code> with default parameters.  Calls
    * <code>NTableColumn(null, null, 0, SWT.LEFT)</code>.
    */
   public NTableColumn() {
       // Holds column settings until a TableColumn is bound, then forwards to it. Getters read the
       // widget's current value back first, so changes made in the UI are seen.
       this(null, null, 0, SWT.LEFT);
   }

   /**
    * Construct an <code>NTableColumn</code> with the specified width.  Calls
    * <code>NTableColumn(null, null, width, SWT.LEFT)</code>.
    *
    * @param width The width of the column.
    */
   public NTableColumn(int width) {
       this(null, null, width, SWT.LEFT);
   }

   /**
    * Construct an <code>NTableColumn</code> with the specified header and width.
    * Calls <code>NTableColumn(text, null, width, SWT.LEFT)</code>.
    *
    * @param text  Column header.
    * @param width The width of the column.
    */
   public NTableColumn(String text, int width) {
       this(text, null, width, SWT.LEFT);
   }

   /**
    * Construct a <code>NTableColumn</code> with the given text, width and alignment.
    * Calls <code>NTableColumn(text, null, width, alignment)</code>.
    *
    * @param text      Column header text.
    * @param width     Column width in pixels.
    * @param alignment Column alignment.
    */
   public NTableColumn(String text, int width, int alignment) {
       this(text, null, width, alignment);
   }

   /**
    * Construct a <code>NTableColumn</code> with the given text, image, width and
    * alignment.
    *
    * @param text      Column header text.
    * @param width     Column width in pixels.
    * @param alignment Column alignment.
    * @param image     Column header image.
    */
   public NTableColumn(String text, Image image, int width, int alignment) {
       this.text = text;
       this.image = image;

       this.width = width;
       this.alignment = alignment;
   }

   /**
    * Updates TableColumn.
    *
    * @param column The column to synchronize with.
    */
   void setColumn(TableColumn column) {
       // Cleared first so the getters below return this object's stored values, not those of an
       // earlier widget.
       actualColumn = null;

       if (getText() != null) {
           column.setText(getText());
       }
       // Alignment, image, resizability and width are always pushed. Text is pushed only when not
       // null.
       column.setAlignment(getAlignment());
       column.setImage(getImage());
       column.setResizable(isResizeable());
       column.setWidth(getWidth());

       // Listeners registered before binding are attached to the new widget here.
       for (Iterator iterator = controlListeners.iterator(); iterator.hasNext();) {
           column.addControlListener(((ControlListener) iterator.next()));
       }

       for (Iterator iterator = selectionListeners.iterator(); iterator.hasNext();) {
           column.addSelectionListener(((SelectionListener) iterator.next()));
       }

       // Assigned last, so setters from now on also update the widget.
       actualColumn = column;
   }

   /**
    * Return the <code>TableColumn</code> associated with this column.  May be
    * null if not set.
    *
    * @return The <code>TableColumn</code> reflecting the appearance of this
    *         column.
    */
   TableColumn getColumn() {
       return actualColumn;
   }


   /**
    * Add a listener to this column.  If the <code>TableColumn</code> is set, the
    * listener is added as well.
    *
    * @param listener The listener to add.
    */
   public synchronized void addControlListener(ControlListener listener) {
       // Kept in the list so it is attached to any widget bound later by setColumn.
       controlListeners.add(listener);
       if (actualColumn != null) {
           actualColumn.addControlListener(listener);
       }
   }

   /**
    * Remove a listener from this column.  If the <code>TableColumn</code> is set,
    * the listener is removed as well.
    *
    * @param listener The listener to remove.
    */
   public synchronized void removeControlListener(ControlListener listener) {
       // Also removed from the list, so a widget bound later does not get it.
       controlListeners.remove(listener);
       if (actualColumn != null) {
           actualColumn.removeControlListener(listener);
       }
   }

   /**
    * Add a listener to this column.  If the <code>TableColumn</code> is set, the
    * listener is added as well.
    *
    * @param listener The listener to add.
    */
   public synchronized void addSelectionListener(SelectionListener listener) {
       selectionListeners.add(listener);
       if (actualColumn != null) {
           actualColumn.addSelectionListener(listener);
       }
   }

   /**
    * Remove a listener from this column.  If the <code>TableColumn</code> is set,
    * the listener is removed as well.
    *
    * @param listener The listener to remove.
    */
   public synchronized void removeSelectionListener(SelectionListener listener) {
       selectionListeners.remove(listener);
       if (actualColumn != null) {
           actualColumn.removeSelectionListener(listener);
       }
   }

   /**
    * Gets the width in pixels of this column.
    *
    * @return The width in pixels of this column.
    */
   public int getWidth() {
       if (actualColumn != null) {
           // Reads the widget's width back, so a width dragged by the user is returned and stored.
           setWidth(actualColumn.getWidth());
       }

       return width;
   }

   /**
    * Sets the width in pixels of this column.
    *
    * @param width The width in pixels of this column.
    */
   public void setWidth(int width) {
       this.width = width;

       if (actualColumn != null) {
           actualColumn.setWidth(width);
       }
   }

   /**
    * Gets the header text of this column.
    *
    * @return The header text of the column.
    */
   public String getText() {
       if (actualColumn != null) {
           // A null widget text does not overwrite the stored text.
           if (actualColumn.getText() != null) {
               setText(actualColumn.getText());
           }
       }

       return text;
   }

   /**
    * Sets the header text of this column.
    *
    * @param text The header text of this column.
    */
   public void setText(String text) {
       this.text = text;

       // A null text is stored, but the widget keeps its previous header text.
       if (text != null) {
           if (actualColumn != null) {
               actualColumn.setText(text);
           }
       }
   }

   /**
    * Gets the alignment of this column.  The alignment can be set to
    * SWT.LEFT, SWT.CENTER or SWT.RIGHT.
    *
    * @return The alignment of the column.
    */
   public int getAlignment() {
       if (actualColumn != null) {
           // Like the other getters, the widget value replaces the stored one whenever a widget is
           // bound.
           setAlignment(actualColumn.getAlignment());
       }

       return alignment;
   }

   /**
    * Sets the alignment of this column.
    *
    * @param alignment The alignment of this column.
    */
   public void setAlignment(int alignment) {
       this.alignment = alignment;

       if (actualColumn != null) {
           actualColumn.setAlignment(alignment);
       }
   }

   /**
    * Gets whether or not the column is resizeable.
    *
    * @return Whether or not the column is resizeable.
    */
   public boolean isResizeable() {
       if (actualColumn != null) {
           setResizeable(actualColumn.getResizable());
       }

       return resizeable;
   }

   /**
    * Sets whether or not this column is resizeable.
    * To disable resizing you would call this method with false.
    *
    * @param resizeable Whether or not this column is resizeable.
    */
   public void setResizeable(boolean resizeable) {
       this.resizeable = resizeable;

       if (actualColumn != null) {
           actualColumn.setResizable(resizeable);
       }
   }

   /**
    * Gets the column header image.
    *
    * @return The column header image or null for no image.
    */
   public Image getImage() {
       if (actualColumn != null) {
           setImage(actualColumn.getImage());
       }

       return image;
   }

   /**
    * Sets the column header image.
    *
    * @param image The column header image, otherwise null for no image.
    */
   public void setImage(Image image) {
       this.image = image;

       if (actualColumn != null) {
           actualColumn.setImage(image);
       }
   }

   /**
    * Calculates the width of a column that will fit the specified
    * number of characters, including the column margin.
    *
    * @param display  Parent display.
    * @param numChars Number of characters to fit in the column.
    */
   public static int getCharColumnWidth(Display display, int numChars) {
       // The width of 'e' times the character count, plus the 6 px margin. Ten characters with 'e'
       // at 7 px gives 70 + 6 = 76.
       return (numChars * SWTUtils.getCharWidth(display, 'e')) + COLUMN_MARGIN;
   }
}
