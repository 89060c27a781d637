/*
 * A modal, undecorated popup that shows a table model and returns the row the user picks. The
 * constructor builds a headerless table whose first two columns render icons and preselects row 0.
 * It adds a mouse listener for double clicks and a key listener for Enter, Escape and type-ahead.
 * showWindow blocks while the dialog is visible; the listeners store the choice in selectedIndex
 * and dispose the dialog, which lets showWindow return it, with -1 meaning nothing was chosen.
 */
package bsh.util;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A window for selecting a table row.
 */
public class SelectionWindow extends JDialog
{
    private TableModel model;
    private JTable table;
    private JScrollPane scrollPane;
    private int selectedIndex;

    /**
     * Each typed character other than Enter and Escape accumulates here for the life of the
     * window; nothing clears it.
     */
    private StringBuffer keyBuffer;

    private static final int DATA_COLUMN = 2;

    public SelectionWindow(Frame parent, TableModel model, Point position) {
        super(parent, true);
        this.selectedIndex = -1;
        this.setLocation(position);

        keyBuffer = new StringBuffer();

        this.setUndecorated(true);

        this.model = model;

        table = new JTable(model);

        table.setShowGrid(false);
        table.setTableHeader(null);
        table.getColumnModel().getColumn(0).setMaxWidth(10);
        table.getColumnModel().getColumn(1).setMaxWidth(10);
        table.getColumnModel().getColumn(0).setCellRenderer(new IconRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new IconRenderer());
        // Requires at least one row, because JTable rejects this interval on an empty model.
        table.setRowSelectionInterval(0, 0);

        scrollPane = new JScrollPane(table);
        getContentPane().add(scrollPane);


        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The first click of a double click has already selected the row, so its index is
                // taken as is, without the Enter path's adjustment.
                if (e.getClickCount() > 1) {
                    // a double click
                    selectedIndex = table.getSelectedRow();
                    dispose();
                }
            }
        });

        table.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                switch (e.getKeyChar()) {
                    case '\n': {
                        selectedIndex = getSelectedIndex();
                        dispose();
                        break;
                    }
                    // Escape closes the window and leaves the index at -1.
                    case KeyEvent.VK_ESCAPE: {
                        dispose();
                        break;
                    }
                    default: {
                        keyBuffer.append(e.getKeyChar());
                        // The prefix search ignores case and returns the first match, so typing
                        // "ge" selects the first row whose text starts with "ge"; with no match
                        // the selection stays put.
                        int index = getStartsWithIndex(keyBuffer.toString(), DATA_COLUMN);
                        if (index >= 0) {
                            table.setRowSelectionInterval(index, index);
                            Rectangle cellRect = table.getCellRect(index, DATA_COLUMN, false);
                            table.scrollRectToVisible(cellRect);
                        }
                    }
                }
            }
        });
    }

    public TableModel getModel() {
        return model;
    }

    public int showWindow() {
        this.pack();
        this.setVisible(true);
        return selectedIndex;
    }

    /**
     * Steps back one row and wraps row 0 to the last row, so 3 gives 2 and 0 gives the last index.
     * JTable's own Enter action has already moved the selection down a row, wrapping at the end,
     * before this keyTyped runs.
     */
    private int getSelectedIndex() {
        int index = table.getSelectedRow();
        if (--index == -1) {
            index = table.getRowCount()-1;
        }
        return index;
    }

    private int getStartsWithIndex(String startsWith, int columnIndex) {
        startsWith = startsWith.toLowerCase();
        for (int i = 0; i < model.getRowCount(); i++) {
            String value = model.getValueAt(i, columnIndex).toString().toLowerCase();
            if (value.startsWith(startsWith)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Displays the contents of the icon column as an Icon.
     */
    class IconRenderer extends DefaultTableCellRenderer {
        /**
         * Icons are shown as images; anything else, including the null given for members with no
         * access icon, goes to the default text handling.
         */
        protected void setValue(Object value) {
            if (value instanceof Icon) {
                setIcon((Icon)value);
            } else {
                super.setValue(value);
            }
        }
    }

    /**
     * Demo that builds one window over JDialog's members, shows it again on each button press and
     * prints the returned index.
     */
    public static void main(String[] args) throws Exception {
        JFrame frame = new JFrame();
        frame.setSize(300, 300);
        JButton button = new JButton("Press me");

        final CodeCompletionModel model = new CodeCompletionModel("javax.swing.JDialog");
        final SelectionWindow window = new SelectionWindow(frame, model, new Point(10, 10));

        frame.getContentPane().add(button);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int selection = window.showWindow();
                System.out.println("selection = " + selection);
            }
        });

        frame.show();
    }
}
