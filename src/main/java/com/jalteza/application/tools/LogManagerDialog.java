/*
 * Shows a window that lets the user view and change log4j logger levels while watching log output
 * live. The left side holds a sorted table of the loggers from LogManager.getCurrentLoggers, with
 * level buttons beneath it. The right side holds a text area fed by an appender attached to the
 * root logger. The table model stores rows, TableSorter supplies the view order, and the JTable
 * shows them. Every level change, F5 press or class load clears the model and refills it from
 * log4j. Selected view rows are always read back through the sorter, so they match what the user
 * sees.
 */
package com.jalteza.application.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class LogManagerDialog extends JFrame
{
    /**
     * Errors logged here also reach the dialog's own text area once MyAppender is attached to the
     * root logger.
     */
    private static final Logger logger = Logger.getLogger(LogManagerDialog.class);
    
    /**
     * Type-ahead window in milliseconds: keystrokes more than 2000 ms apart start a new search
     * prefix instead of extending the old one.
     */
    private static final long KEY_TYPED_DELAY = 2000L;
    /**
     * Each header name both creates a model column and later finds that column again through
     * table.getColumn to install the renderer.
     */
    private static final String TEXT_COLUMN_ONE = "Logger";
    private static final String TEXT_COLUMN_TWO = "Current Level";
    private static final String TEXT_COLUMN_THREE = "Full Logger Name";
 
    private static final Color SELECTION_COLOR = new Color(255, 255, 128);

    /**
     * Maps each log4j Level to the foreground colour used for buttons, menu items and table rows;
     * a level not in the map yields null from get.
     */
    private static Map levelColorMap = new HashMap();
    
    static
    {
        levelColorMap.put(Level.FATAL, new Color(128, 0, 255));
        levelColorMap.put(Level.ERROR, new Color(0, 128, 255));
        levelColorMap.put(Level.WARN, new Color(255, 0, 255));
        levelColorMap.put(Level.INFO, new Color(0, 128, 128));
        levelColorMap.put(Level.DEBUG, new Color(255, 0, 0));        
    }
    
    /**
     * Column 0 holds the Logger object itself, column 1 its effective level text and column 2 its
     * full name.
     */
    private LoggerTableModel model;
    private JTable table;
    private JButton fatalButton, errorButton, warnButton, infoButton, debugButton;
    /**
     * The JTable shows the sorter, not the model, so row indexes from the table are view indexes
     * and must be resolved through the sorter.
     */
    private TableSorter sorter;
    /**
     * Filled in createButtons; enableButtons and addListeners loop over it, so createButtons must
     * run before either is called.
     */
    private JButton[] buttons;
    private ActionListener buttonListener;
    private JPanel tablePanel;
    /**
     * One shared PopupListener instance is attached to every level item of each right-click menu.
     */
    private MouseListener mouseListener;

    /**
     * tablePanel and both listeners are created before createContents, because createTable and
     * createButtons add into tablePanel and addListeners attaches the listeners.
     */
    public LogManagerDialog() throws HeadlessException
    {
        this.setTitle("Logger Manager");        
        tablePanel = new JPanel(new BorderLayout());
        
        buttonListener = new ButtonActionListener();
        mouseListener = new PopupListener();
        createContents();     
    }

    /**
     * The look and feel is set before any component is built so that new components pick it up;
     * addListeners needs table and buttons, and populateTable needs the model, so this order must
     * be kept.
     */
    private void createContents()
    {
        getContentPane().setLayout(new BorderLayout());
        setLookAndFeel();
        createTable();
        createButtons();
        addListeners();
        populateTable(model);
        pack();
    }

    private void addListeners()
    {
        // dispose() also fires windowClosed, which runs the listener registered in createTable
        // that detaches the appender from the root logger.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) 
            {
                dispose();
            }
        });
        
        //Ask to be notified of selection changes.
        rowSM = table.getSelectionModel();
        // Selection only ever enables the level buttons; they are disabled again solely by
        // changeLogLevel, so clearing a selection by hand leaves them enabled.
        rowSM.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e) {
                //Ignore extra messages.
                if (e.getValueIsAdjusting()) return;

                if (!rowSM.isSelectionEmpty())
                {
                    enableButtons(true);
                }
            }
        });
        
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].addActionListener(buttonListener);
        }
        
        table.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e) 
            {
                if (e.getKeyCode() == KeyEvent.VK_F5)
                {
                    refreshTable();
                }
            }

            // keyBuffer starts null and lastKeyTypedTime starts at 0, so the first key always
            // creates a fresh buffer. Typing "r" then "o" within 2 s searches for "ro" and selects
            // the first row, in sort order, whose short name starts with "ro" in any case.
            public void keyTyped(KeyEvent e) 
            {
                long keyTypeTime = System.currentTimeMillis();
                
                if ((keyTypeTime - lastKeyTypedTime) > KEY_TYPED_DELAY)
                {
                    keyBuffer = new StringBuffer();
                }

                lastKeyTypedTime = keyTypeTime;
                keyBuffer.append(e.getKeyChar());
                
                int index = getStartsWithIndex(keyBuffer.toString(), 0);

                if (index >= 0)
                {
                    table.setRowSelectionInterval(index, index);
                    Rectangle cellRect = table.getCellRect(index, 0, false);
                    table.scrollRectToVisible(cellRect);
                }
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(final MouseEvent e)
            {
                // A right click on a row outside the current selection replaces the selection with
                // that row, while a right click inside a multi-row selection keeps it so the whole
                // group can be changed.
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    int row = table.rowAtPoint(e.getPoint());

                    if (!table.isRowSelected(row))
                    {
                        table.changeSelection(row, 0, false, false);
                    }
                    
                    // A new menu is built on each click; each item's text equals Level.toString(),
                    // which is what changeLogLevel matches on.
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem fatalItem = new JMenuItem(Level.FATAL.toString());
                    JMenuItem errorItem = new JMenuItem(Level.ERROR.toString());
                    JMenuItem warnItem = new JMenuItem(Level.WARN.toString());
                    JMenuItem infoItem = new JMenuItem(Level.INFO.toString());
                    JMenuItem debugItem = new JMenuItem(Level.DEBUG.toString());
                    
                    fatalItem.setForeground((Color)levelColorMap.get(Level.FATAL));
                    errorItem.setForeground((Color)levelColorMap.get(Level.ERROR));
                    warnItem.setForeground((Color)levelColorMap.get(Level.WARN));
                    infoItem.setForeground((Color)levelColorMap.get(Level.INFO));
                    debugItem.setForeground((Color)levelColorMap.get(Level.DEBUG));
          
                    fatalItem.addMouseListener(mouseListener);
                    errorItem.addMouseListener(mouseListener);
                    warnItem.addMouseListener(mouseListener);
                    infoItem.addMouseListener(mouseListener);
                    debugItem.addMouseListener(mouseListener);
                    
                    menu.add(fatalItem);
                    menu.add(errorItem);
                    menu.add(warnItem);
                    menu.add(infoItem);
                    menu.add(debugItem);
                    menu.addSeparator();

                    final JMenuItem loadClassItem = new JMenuItem("Load Class");
                    menu.add(loadClassItem);
                    loadClassItem.addMouseListener(new MouseAdapter() 
                    {
                        public void mousePressed(MouseEvent e) 
                        {
                            Point point = new Point(e.getX(), e.getY());
                            
                            // The press position is relative to the menu item, so it is converted
                            // to screen coordinates because setLocation on the top-level dialog
                            // expects them.
                            SwingUtilities.convertPointToScreen(point, loadClassItem);
                            LoadClassDialog dialog = new LoadClassDialog((Frame)SwingUtilities.getWindowAncestor(LogManagerDialog.this), point);
                            // LoadClassDialog.show() calls pack(), so this size is replaced by the
                            // preferred size of the label and field.
                            dialog.setSize(50, 20);
                            dialog.show();
                        }
                    });
                    
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        
        
    }
    
    /**
     * Small borderless popup with a class name field. Enter runs Class.forName on the text, which
     * initialises the class so loggers it creates in static initialisation are registered. The
     * table is then refreshed and that class's logger is selected.
     */
    private class LoadClassDialog extends JDialog
    {
        public LoadClassDialog(Frame owner, Point location)
        {
            super(owner);
            setUndecorated(true);
            
            JPanel panel = new JPanel(new FlowLayout());
            
            JLabel label = new JLabel("ClassName: ");
            final JTextField className = new JTextField(20);
            
            panel.add(label);
            panel.add(className);
            getContentPane().add(panel);
            setLocation(location);
            
            // Losing focus closes the popup, so clicking anywhere else dismisses it without
            // loading anything.
            className.addFocusListener(new FocusAdapter()
            {
                public void focusLost(FocusEvent e)
                {
                    dispose();
                }
            });
            
            className.addKeyListener(new KeyAdapter()
            {
                public void keyTyped(KeyEvent e) 
                {
                    // The escape key delivers character code 27, the same value as VK_ESCAPE, so
                    // this comparison detects it in keyTyped.
                    if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
                    {
                        dispose();
                    }
                    
                    if (e.getKeyChar() == KeyEvent.VK_ENTER)
                    {
                        // On success or failure the finally block closes the popup; a missing
                        // class is only logged, and that message appears in the dialog's own text
                        // area.
                        try
                        {
                            Class.forName(className.getText());
                            refreshTable();
                            // Highlighting needs a logger whose full name equals the class name,
                            // ignoring case; otherwise the selection is left as it is.
                            highlightLogger(className.getText());
                        } catch (ClassNotFoundException e1)
                        {
                            logger.error("Description of what failed:", e1);
                            
                        } finally
                        {
                            dispose();
                        }
                    }
                }
            });

        }
        
        /**
         * Packing here sizes the undecorated dialog to its contents right before it appears.
         */
        public void show()
        {
            pack();
            super.show();
        }
    }
    
    private class PopupListener extends MouseAdapter
    {
        /**
         * Acts on mousePressed rather than on an action event, and passes the item's text, such as
         * "WARN", to changeLogLevel.
         */
        public void mousePressed(MouseEvent e)
        {
            JMenuItem menuItem = (JMenuItem)e.getSource();
            
            changeLogLevel(menuItem.getText());
        }
    }

    /**
     * Set in addListeners and read inside the selection listener, which checks whether any row
     * remains selected.
     */
    private ListSelectionModel rowSM;
    private StringBuffer keyBuffer;
    private long lastKeyTypedTime;

    /**
     * Maps the level text back to a Level by comparing it with each Level.toString(), then sets
     * that level on every selected logger and rebuilds the table. With assertions disabled,
     * unmatched text leaves level null, and log4j treats a null level as inheriting from the
     * parent logger.
     */
    private void changeLogLevel(String levelText)
    {
        assert levelText != null;
        
        Level level = null;
        int[] selectedRows = table.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++)
        {
            // selectedRows are view indexes, so the Logger is fetched through the sorter to get
            // the logger the user actually sees on that row.
            Logger logger = (Logger)sorter.getValueAt(selectedRows[i], 0);

            if (levelText.equals(Level.FATAL.toString()))
            {
                level = Level.FATAL;
                
            } else if (levelText.equals(Level.ERROR.toString()))
            {
                level = Level.ERROR;
                
            } else if (levelText.equals(Level.WARN.toString()))
            {
                level = Level.WARN;
                
            } else if (levelText.equals(Level.INFO.toString()))
            {
                level = Level.INFO;

            } else if (levelText.equals(Level.DEBUG.toString()))
            {
                level = Level.DEBUG;
                
            } else
            {
                assert false: "Invalid level";
            }

            logger.setLevel(level);
            
            enableButtons(false);
        }
        
        // The rebuild removes every row, which also drops the selection, and shows the new
        // effective levels, including those of child loggers that inherit the change.
        refreshTable();
    }
    
    /**
     * Rebuilds the model from scratch, so loggers created since the last refresh appear too.
     */
    private void refreshTable()
    {
        clearTable(model);
        populateTable(model);
    }

    /**
     * Matches full names exactly, ignoring case. If several rows match, the last one in view order
     * wins; with no match, nothing is selected or scrolled.
     */
    private void highlightLogger(String loggerName)
    {
        int index = -1;
        String seachString = loggerName.toLowerCase();
        
        for (int i = 0; i < sorter.getRowCount(); i++)
        {
            Logger logger = (Logger)sorter.getValueAt(i, 0);
            String value = logger.getName().toLowerCase();

            if (value.equals(seachString))
            {
                index = i;
            }
        }

        if (index >= 0)
        {
            table.setRowSelectionInterval(index, index);
            Rectangle cellRect = table.getCellRect(index, 0, false);
            table.scrollRectToVisible(cellRect);
        }
    }
    
    private void setLookAndFeel()
    {
        try
        {
            // The Windows look and feel is named by class; where it cannot be loaded, the failure
            // is logged and the current look and feel stays.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        }
        catch (Exception ex)
        {
            logger.error("Could not set look and feel", ex);
        }
    }

    private void createButtons()
    {
        fatalButton = new JButton(Level.FATAL.toString());
        errorButton = new JButton(Level.ERROR.toString());
        warnButton = new JButton(Level.WARN.toString());
        infoButton = new JButton(Level.INFO.toString());
        debugButton = new JButton(Level.DEBUG.toString());

        fatalButton.setForeground((Color)levelColorMap.get(Level.FATAL));
        errorButton.setForeground((Color)levelColorMap.get(Level.ERROR));
        warnButton.setForeground((Color)levelColorMap.get(Level.WARN));
        infoButton.setForeground((Color)levelColorMap.get(Level.INFO));
        debugButton.setForeground((Color)levelColorMap.get(Level.DEBUG));
        
        buttons = new JButton[] {fatalButton, errorButton, warnButton, infoButton, debugButton};
        // Buttons start disabled and are enabled only once a row is selected.
        enableButtons(false);
                
        JPanel radioPanel = new JPanel(new FlowLayout());
        radioPanel.add(fatalButton);
        radioPanel.add(errorButton);
        radioPanel.add(warnButton);
        radioPanel.add(infoButton);
        radioPanel.add(debugButton);
        
        tablePanel.add(radioPanel, BorderLayout.SOUTH);
    }
    
    private void createTable()
    {
        model = new LoggerTableModel();
        model.addColumn(TEXT_COLUMN_ONE);
        model.addColumn(TEXT_COLUMN_TWO);
        model.addColumn(TEXT_COLUMN_THREE);
        
        sorter = new TableSorter(model);
        // The model reports Logger.class for column 0, which is the class this comparator is
        // registered under, so loggers sort by short name.
        sorter.setColumnComparator(Logger.class, new LoggerComparator());
        // sort the logger column ascending
        sorter.setSortingStatus(0, TableSorter.ASCENDING);
        table = new JTable(sorter);

        sorter.setTableHeader(table.getTableHeader());

        // One renderer serves all three columns, so every cell in a row takes the colour of that
        // row's logger level.
        ColorCellRenderer cellRenderer = new ColorCellRenderer();
        
        table.getColumn(TEXT_COLUMN_ONE).setCellRenderer(cellRenderer);
        table.getColumn(TEXT_COLUMN_TWO).setCellRenderer(cellRenderer);
        table.getColumn(TEXT_COLUMN_THREE).setCellRenderer(cellRenderer);

        table.setSelectionBackground(SELECTION_COLOR);
        
        JScrollPane tableScrollPane = new JScrollPane(table);
        
        tablePanel.add(tableScrollPane, BorderLayout.CENTER);

        final JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setFont(new Font("Lucida Console", Font.PLAIN, 11));

        final JScrollPane textAreaScroll = new JScrollPane(textArea);
        textAreaScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        textAreaScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        textAreaScroll.setPreferredSize(new Dimension(500, 200));

        textArea.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(final MouseEvent e)
            {
                if (e.getButton() == MouseEvent.BUTTON3)
                {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem clearItem = new JMenuItem("Clear all");
                    
                    clearItem.addMouseListener(new MouseAdapter()
                    { 
                        public void mousePressed(MouseEvent e)
                        {
                            textArea.setText("");
                        }
                    });

                    menu.add(clearItem);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        
        
        // Keeps the log scrolled to the bottom as text arrives, but only while nothing is
        // selected, so a user can select and read older lines without being pulled away.
        final JScrollBar scrollBar = textAreaScroll.getVerticalScrollBar();
        scrollBar.addAdjustmentListener(new AdjustmentListener() 
        {
            public void adjustmentValueChanged(final AdjustmentEvent e) 
            {
                if ((textArea.getSelectionEnd() - textArea.getSelectionStart()) < 1)
                {
                    scrollBar.setValue(scrollBar.getMaximum());
                }
            }
        });
        
        // Events that reach the root logger are copied into the text area. The appender is removed
        // on windowClosed so a closed window no longer receives them.
        final Logger rootLogger = LogManager.getRootLogger();
        final Appender myAppender = new MyAppender(textArea);
        rootLogger.addAppender(myAppender);
        
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, textAreaScroll);
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerSize(10);
        
        getContentPane().add(splitPane, BorderLayout.CENTER);

        addWindowListener(new WindowAdapter() { 
            public void windowClosed(WindowEvent e) 
            { 
                rootLogger.removeAppender(myAppender);
            }
        });
    }
    
    private class ButtonActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            JButton button = (JButton)e.getSource();
            
            changeLogLevel(button.getText());
        }
    }

    /**
     * Repeatedly removes row 0 until the model is empty; an empty model leaves the loop at once.
     */
    private void clearTable(LoggerTableModel model)
    {
        while (model.getRowCount() > 0)
        {
            model.removeRow(0);
        }
    }
    
    private void populateTable(LoggerTableModel model)
    {
        for (Enumeration enumeration = LogManager.getCurrentLoggers(); enumeration.hasMoreElements();)
        {
            Logger logger = (Logger)enumeration.nextElement();
            // getEffectiveLevel walks up to the nearest ancestor with a level set, so loggers with
            // no level of their own still show the level that applies to them.
            model.addRow(new Object[] { logger, logger.getEffectiveLevel().toString(), logger.getName() });
        }
    }
    
    private void enableButtons(boolean enable)
    {
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setEnabled(enable);
        }
    }
    
    /**
     * Compares upper-cased short names, so "x.alpha" sorts before "a.b.Zeta" because "ALPHA" comes
     * before "ZETA"; package prefixes are ignored.
     */
    private class LoggerComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Logger logger1 = (Logger)o1;
            Logger logger2 = (Logger)o2;
            return getShortName(logger1).toUpperCase().compareTo(getShortName(logger2).toUpperCase());
        }
    }
    
    private class LoggerTableModel extends DefaultTableModel
    {
        /**
         * Cells are read-only; levels change only through the buttons and menu.
         */
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        public Class getColumnClass(int columnIndex)
        {
            return columnIndex == 0 ? Logger.class : String.class;
        }
    }

    /**
     * Returns the text after the last dot: "com.x.Foo" gives "Foo", a name with no dot is returned
     * whole, and a name ending in a dot gives "".
     */
    private static String getShortName(Logger logger)
    {
        String shortName = logger.getName();
        
        int index = logger.getName().lastIndexOf('.');
        
        if (index > -1)
        {
            shortName = shortName.substring(index + 1);
        }
        
        return shortName;
    }
          
    private class ColorCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * table.getModel() here is the sorter, so the view row given to the renderer resolves to
         * the correct logger. The level colour is set after super's call, so it also overrides the
         * selection foreground.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Logger logger = (Logger)table.getModel().getValueAt(row, 0);
            Color color = (Color)levelColorMap.get(logger.getEffectiveLevel());

            c.setForeground(color);
            
            // Converting to the model index keeps the short name on the logger column even if the
            // user drags columns into a new order.
            if (table.convertColumnIndexToModel(column) == 0)
            {
                setText(getShortName(logger));
            }
            
            return c;
        }
    }
    
    public static void main(String[] args)
    {
        LogManagerDialog dialog = new LogManagerDialog();
        dialog.show();
    }
    
    /**
     * Writes each formatted event into the text area. It borrows the layout of the first
     * ConsoleAppender on the root logger, or else uses a default PatternLayout. Filters, error
     * handler, name and layout setters are not kept.
     */
    private class MyAppender implements Appender
    {
        private JTextArea textArea;
        private Layout layout;
        
        public MyAppender(JTextArea textArea)
        {
            this.textArea = textArea;

            Logger root = LogManager.getRootLogger();
            
            for (Enumeration enumeration = root.getAllAppenders(); enumeration.hasMoreElements(); )
            {
                Appender appender = (Appender)enumeration.nextElement();
                
                if (appender instanceof ConsoleAppender)
                {
                    layout = appender.getLayout();
                    break;
                }
            }
            
            if (layout == null)
            {
                layout = new PatternLayout();
            }
        }

        public void addFilter(Filter newFilter)
        {
        }

        public Filter getFilter()
        {
            return null;
        }

        public void clearFilters()
        {
        }

        public void close()
        {
        }

        /**
         * When the layout does not render throwables itself, each stack trace line from the event
         * is appended followed by a line separator; events without a throwable add nothing more.
         */
        public void doAppend(LoggingEvent event)
        {
            this.textArea.append(layout.format(event));
            
            if (layout.ignoresThrowable())
            {
                String[] s = event.getThrowableStrRep();
                
                if (s != null)
                {
                    int len = s.length;
                    
                    for (int i = 0; i < len; i++)
                    {
                        this.textArea.append(s[i]);
                        this.textArea.append(Layout.LINE_SEP);
                    }
                }
            }
        }

        public String getName()
        {
            return null;
        }

        public void setErrorHandler(ErrorHandler errorHandler)
        {
        }

        public ErrorHandler getErrorHandler()
        {
            return null;
        }

        public void setLayout(Layout layout)
        {
        }

        public Layout getLayout()
        {
            return null;
        }

        public void setName(String name)
        {
        }

        public boolean requiresLayout()
        {
            // Returning false tells log4j this appender needs no layout set from configuration,
            // since it picks its own in the constructor.
            return false;
        }
    }
    
    /**
     * Returns the first row in view order whose Logger's short name starts with the prefix,
     * ignoring case, or -1 when none does. The column index must point at a column holding Logger
     * objects; the key handler passes 0.
     */
    private int getStartsWithIndex(String startsWith, int columnIndex)
    {
        String seachString = startsWith.toLowerCase();
        
        for (int i = 0; i < sorter.getRowCount(); i++)
        {
            Logger logger = ((Logger)sorter.getValueAt(i, columnIndex));
            String value = getShortName(logger).toLowerCase();

            if (value.startsWith(seachString))
            {
                return i;
            }
        }
        
        return -1;
    }
}
