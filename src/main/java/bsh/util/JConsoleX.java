package bsh.util;

import bsh.EvalError;
import bsh.Interpreter;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;

/**
 * Console that tracks the word being typed and opens a member list on Ctrl+Space.
 */
public class JConsoleX extends JConsole
{
    private static final Logger logger = Logger.getLogger(JConsoleX.class);

    private static final int DATA_COLUMN = 2;

    private JTextPane textPane;

    private Interpreter interpreter;

    private StringBuffer currentWord = new StringBuffer();
    private boolean endOfWord = false;

    // Set by the thread itself, which JConsole's constructor starts, so it has no initializer.
    private volatile Thread watcher;

    /**
     * Reads JConsole's private "text" field by reflection. This relies on that field name and its
     * JTextPane type.
     */
    public JConsoleX() throws NoSuchFieldException, IllegalAccessException {
        super();
        Field field = JConsole.class.getDeclaredField("text");
        field.setAccessible(true);
        textPane = (JTextPane)field.get(this);
    }

    /**
     * A word is the run of non-whitespace keys since the last whitespace. Whitespace only marks
     * the end, and the next non-whitespace key starts a new buffer. Backspace trims the buffer but
     * never crosses into the previous word.
     */
    public void keyTyped(KeyEvent keyevent) {
        try {
            char c = keyevent.getKeyChar();
            if (c == KeyEvent.VK_BACK_SPACE) {
                if (!endOfWord && currentWord.length() > 0) {
                    currentWord.deleteCharAt(currentWord.length() - 1);
                }
            } else if (!Character.isWhitespace(c)) {
                if (endOfWord) {
                    currentWord = new StringBuffer();
                    endOfWord = false;
                }
                currentWord.append(c);
            } else {
                // Ctrl+Space with a non-empty word opens completion instead of ending the word.
                // This lets the completed text keep extending the same word.
                if ((keyevent.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK && keyevent.getKeyChar() == ' ' && currentWord.length() > 0) {
                    displayCompletionWindow();
                } else {
                    endOfWord = true;
                }
            }
        } catch (Exception e) {
            logger.debug("", e);
        }
        // Exceptions are only logged, so the key always reaches the base console.
        super.keyTyped(keyevent);
    }

    /**
     * JConsole's watcher thread, which copies the console's output pipe to the text pane; kept so
     * that shutdown can end it.
     */
    public void run() {
        watcher = Thread.currentThread();
        super.run();
    }

    /**
     * Closes the pipe that feeds typed lines to the interpreter, so its read loop meets end of
     * input, the console's output pipe and stream, and ends the watcher thread: its pipe waits for
     * data past a close, so the thread is interrupted, and one not yet reading fails on the closed
     * pipe. Reads JConsole's private "outPipe" and "inPipe" fields by reflection, like the
     * constructor.
     */
    public void shutdown() throws IOException {
        try {
            for (String name : new String[] {"outPipe", "inPipe"}) {
                Field field = JConsole.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Closeable)field.get(this)).close();
            }
            if (watcher != null) {
                watcher.interrupt();
            }
        } catch (NoSuchFieldException e) {
            throw new IOException(e.toString());
        } catch (IllegalAccessException e) {
            throw new IOException(e.toString());
        }
        getOut().close();
    }

    public void setInterpreter(Interpreter interpreter) {
        this.interpreter = interpreter;
    }

    private void displayCompletionWindow() {
        String word = currentWord.toString();
        // A trailing dot is dropped so that "frame." evaluates "frame".
        if (word.endsWith(".")) {
            word = word.substring(0, word.length() - 1);
        }
        String className = word;
        logger.debug("word =" + word);
        try {
            // If the word evaluates to a class reference, the class name is the last
            // space-separated token of its toString. Otherwise the runtime class of the value is
            // used. If evaluation fails or yields null, the word itself is tried as a class name.
            Object o = interpreter.eval(word);
            className = o.getClass().getName();
            if (className.equals("bsh.Name$ClassIdentifier")) {
                className = o.toString();
                className = className.substring(className.lastIndexOf(" ") + 1);
            }
        } catch (EvalError evalError) {
            logger.debug("", evalError);
        } catch (Exception e) {
            logger.debug("", e);
        }
        logger.debug("classname =" + className);

        Point caretPos = new Point(0, 0);
        try {
            // The popup is anchored at the bottom-right corner of the caret, in screen
            // coordinates. If the caret position cannot be mapped, it stays at (0, 0).
            Rectangle pos = textPane.modelToView(textPane.getCaret().getDot());
            caretPos = new Point(pos.x + pos.width, pos.y + pos.height);
            SwingUtilities.convertPointToScreen(caretPos, textPane);
        } catch (BadLocationException e) {
        }

        try {
            CodeCompletionModel model = new CodeCompletionModel(className);
            SelectionWindow window = new SelectionWindow((Frame)SwingUtilities.getWindowAncestor(this), model, caretPos);
            int selection = window.showWindow();
            if (selection >= 0) {
                // DATA_COLUMN must match the display-object column of CodeCompletionModel.
                write(model.getValueAt(selection, DATA_COLUMN).toString());
            }
        } catch (ClassNotFoundException e) {
            logger.debug("", e);
            write("");
        }
    }

    /**
     * Inserts at the end of the document, not at the caret. Also appends to the current word so a
     * further Ctrl+Space completes on the extended text.
     */
    private void write(String message) {
        int len = textPane.getStyledDocument().getLength();
        textPane.select(len, len);
        textPane.replaceSelection(message);
        currentWord.append(message);
    }

}
