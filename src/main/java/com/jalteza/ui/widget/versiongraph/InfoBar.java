package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.ui.util.ImageCache;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * The InfoBar is drawn as a message box inside the main drawing canvas, with an OK
 * button that closes it.
 * <br><br>
 * Simple formatting is supported by embedding simple HTML tags in the message string.
 * At the moment, this supports bold, italic, underline, emphasis and line breaks.
 * <br><br>
 * The shared fonts, colors and cursor are disposed as a part of the parent Canvas disposal.
 *
 */

public class InfoBar
{
    private static final Logger logger = Logger.getLogger (InfoBar.class);
    private static Font FONT_NORMAL = null;
    private static Font FONT_BOLD = null;
    private static Font FONT_ITALIC = null;
    private static Font FONT_BOLD_ITALIC = null;
    private static Color COLOR_NORMAL = null;
    private static Color COLOR_HILITE = null;
    private static Cursor CURSOR_HAND = null;
    private static int resourceUsers = 0;

    private Canvas parent;
    private Image imgTileBegin;
    private Image imgTileMiddle;
    private Image imgTileEnd;
    private Rectangle drawArea;
    private int lineCount;
    private List lineTable;
    private boolean isVisible = false;
    private boolean isCursorHand = false;

    private String btnOKLabel = "OK";
    private Rectangle btnOKBounds = null;
    private Point btnOKExtent = null;

    // Various numbers
    private static final int BAR_HEIGHT_ADDITION = 30;
    private static final int GUTTER_WIDTH = 10;        // Space between the begin tile and the message text
    private static final int IMAGE_OFFSET = 6;
    private static final int LINE_SPACE = 2;
    private static final int OK_GUTTER_SIZE = 8;

    /**
     * @param parent Canvas on which this InfoBar will be drawn
     * @param imgCache Repository for standard images
     */
    public InfoBar (Canvas parent, ImageCache imgCache)
    {
        this.parent = parent;
        imgTileBegin = imgCache.getImage ("vg_yellow_info_bubble.gif");
        imgTileMiddle = imgCache.getImage ("vg_yellow_info_bar_tile.gif");
        imgTileEnd = imgCache.getImage ("vg_yellow_info_bar_tile.gif");
        createResources ();
        setListeners ();
    }

    /**
     * Specifies the rectangular area that this InfoBar will use for drawing.
     *
     * @param parent Canvas on which this InfoBar will be drawn
     * @param imgCache Repository for standard images
     * @param drawBox Rectangular drawing area used by the InfoBar
     */
    public InfoBar (Canvas parent, ImageCache imgCache, Rectangle drawBox)
    {
        this.parent = parent;
        imgTileBegin = imgCache.getImage ("vg_yellow_info_bubble.gif");
        imgTileMiddle = imgCache.getImage ("vg_yellow_info_bar_tile.gif");
        imgTileEnd = imgCache.getImage ("vg_yellow_info_bar_tile.gif");
        this.drawArea = drawBox;
        lineTable = new ArrayList ();
        createResources ();
        setListeners ();
    }


    private void setListeners ()
    {
        parent.addMouseMoveListener (new MouseMoveListener ()
        {
            public void mouseMove (MouseEvent e)
            {
                if (isVisible ())
                {
                    if (isInsideOkButton (e))
                    {
                        // The flag keeps setCursor from being called on every mouse move; the
                        // cursor changes only on entering or leaving the button.
                        if (!isCursorHand)
                        {
                            isCursorHand = true;
                            parent.setCursor (CURSOR_HAND);
                        }
                    }
                    else
                    {
                        if (isCursorHand)
                        {
                            isCursorHand = false;
                            parent.setCursor (null);
                        }
                    }
                }
            }
        });

        parent.addMouseListener (new MouseListener ()
        {
            public void mouseDoubleClick (MouseEvent e)
            {
                handleMouseClick (e);
            }

            // A press or a double click on the button closes the bar.
            public void mouseDown (MouseEvent e)
            {
                handleMouseClick (e);
            }

            public void mouseUp (MouseEvent e)
            {
            }
        });

        parent.addDisposeListener (new DisposeListener ()
        {
            public void widgetDisposed (DisposeEvent e)
            {
                handleWidgetDisposed ();
            }
        });
    }


    private void handleMouseClick (MouseEvent e)
    {
        // Closing casts the parent to VGCanvas, so any other Canvas fails here with a
        // ClassCastException.
        if (isInsideOkButton (e))
        {
            // Mouse moves are ignored once the bar is hidden, so the hand cursor is reset here;
            // otherwise it would stay after the bar closes.
            isCursorHand = false;
            parent.setCursor (null);
            ((VGCanvas) parent).showInfoBar (null);
            parent.redraw ();
        }
    }


    /**
     * Edges are inclusive, so the hit area is one pixel wider and taller than the label extent.
     * Always false until the first paint sets btnOKBounds.
     */
    private boolean isInsideOkButton (MouseEvent e)
    {
        // If we're inside the OK button.
        if (null != btnOKBounds)
            if (e.x >= btnOKBounds.x && e.x <= btnOKBounds.x + btnOKBounds.width)
                if (e.y >= btnOKBounds.y && e.y <= btnOKBounds.y + btnOKBounds.height)
                    return true;

        return false;
    }


    /**
     * Used as a flag to determine whether or not user interaction on the InfoBar,
     * such as hovering over the OK button, should be handled.
     *
     * @return whether or not the InfoBar is visible
     */
    public synchronized boolean isVisible ()
    {
        return isVisible;
    }


    /**
     * The InfoBar keeps track of its visibility.
     *
     * @param isVisible whether-or-not the InfoBar is currently visible
     */
    public synchronized void setVisible (boolean isVisible)
    {
        this.isVisible = isVisible;
    }


    /**
     * Get the rectangular area used by an InfoBar.
     *
     * @return The rectangular area used by the InfoBar
     */
    public Rectangle getDrawArea ()
    {
        return drawArea;
    }


    /**
     * Set the rectangular area used by an InfoBar.
     *
     * @param drawArea  The rectangular area to be used by the InfoBar
     */
    public void setDrawArea (Rectangle drawArea)
    {
        this.drawArea = drawArea;
    }


    /**
     * The bounds of an InfoBar, used mostly to determine its dimensions.
     *
     * @return the width and height of the InfoBar
     */
    public Rectangle getBounds ()
    {
        // With a draw area, width is drawArea.width less drawArea.x; e.g. 500 and 10 give 490.
        // Otherwise it is the three tile widths added together. Height is always the begin tile's
        // height.
        if (null != drawArea)
            return new Rectangle (0, 0, drawArea.width - drawArea.x, imgTileBegin.getBounds ().height);
        else
        {
            int width = imgTileBegin.getBounds ().width + imgTileMiddle.getBounds ().width + imgTileEnd.getBounds ().width;
            return new Rectangle (0, 0, width, imgTileBegin.getBounds ().height);
        }
    }


    private void createResources ()
    {
        // Fonts, colors and cursor are static and shared by all InfoBars. The FONT_NORMAL check
        // makes sure they are created only when not already present.
        resourceUsers++;
        if (null == FONT_NORMAL)
        {
            String fontName = VersionGraphLayoutEngine.getStringProperty ("vg.infobar.font");
            int fontSize = VersionGraphLayoutEngine.getIntProperty ("vg.infobar.fontsize");
            FONT_NORMAL = Resources.createFont (parent.getDisplay (), fontName, fontSize, SWT.NORMAL);
            FONT_BOLD = Resources.createFont (parent.getDisplay (), fontName, fontSize, SWT.BOLD);
            FONT_ITALIC = Resources.createFont (parent.getDisplay (), fontName, fontSize, SWT.ITALIC);
            FONT_BOLD_ITALIC = Resources.createFont (parent.getDisplay (), fontName, fontSize, SWT.BOLD | SWT.ITALIC);

            COLOR_NORMAL = new Color (null,
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.normal.color.red"),
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.normal.color.green"),
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.normal.color.blue"));
            COLOR_HILITE = new Color (null,
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.hilite.color.red"),
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.hilite.color.green"),
                                  VersionGraphLayoutEngine.getIntProperty ("vg.infobar.font.hilite.color.blue"));
            CURSOR_HAND = new Cursor (parent.getDisplay (), SWT.CURSOR_HAND);
        }
    }


    private void handleWidgetDisposed ()
    {
        // Every parent canvas registers this listener; the shared set is disposed only when the
        // last user goes, and then cleared so a later InfoBar recreates it.
        if (--resourceUsers <= 0 && null != FONT_NORMAL)
        {
            if (!FONT_NORMAL.isDisposed ()) FONT_NORMAL.dispose ();
            if (!FONT_BOLD.isDisposed ()) FONT_BOLD.dispose ();
            if (!FONT_ITALIC.isDisposed ()) FONT_ITALIC.dispose ();
            if (!FONT_BOLD_ITALIC.isDisposed ()) FONT_BOLD_ITALIC.dispose ();

            if (!COLOR_NORMAL.isDisposed ()) COLOR_NORMAL.dispose ();
            if (!COLOR_HILITE.isDisposed ()) COLOR_HILITE.dispose ();
            if (!CURSOR_HAND.isDisposed ()) CURSOR_HAND.dispose ();
            FONT_NORMAL = null;
        }
    }


    /**
     * All InfoBars are drawn at the lower edge of their drawing area.
     *
     * @param gc The Graphics Context object on which the InfoBar is drawn
     */
    public void paint (GC gc)
    {
        // Painting marks the bar visible; mouse moves change the cursor only after this.
        setVisible (true);
        // The label extent is measured once, with the font used to draw the label. Every
        // later paint and hit test reuses it.
        if (null == btnOKExtent)
        {
            Font callerFont = gc.getFont ();
            gc.setFont (FONT_NORMAL);
            btnOKExtent = gc.stringExtent (btnOKLabel);
            gc.setFont (callerFont);
            btnOKBounds = new Rectangle (0, 0, 0, 0);
        }

        // Anchors the button to the lower right corner of the draw area. A 500-pixel width and a
        // 20 x 15 label give x = 472 and y = height - 23.
        btnOKBounds.x = drawArea.width - btnOKExtent.x - OK_GUTTER_SIZE;
        btnOKBounds.y = drawArea.height - btnOKExtent.y - OK_GUTTER_SIZE;
        btnOKBounds.width = btnOKExtent.x;
        btnOKBounds.height = btnOKExtent.y;

        Rectangle rectBegTile = imgTileBegin.getBounds ();
        Rectangle rectMiddleTile = imgTileMiddle.getBounds ();
        Rectangle rectEndTile = imgTileEnd.getBounds ();
        Color saveFG = gc.getForeground ();
        Color saveBG = gc.getBackground ();

        int x = drawArea.x;
        int y = drawArea.height - rectBegTile.height;
        gc.drawImage (imgTileBegin, x, y);

        // Middle tiles run from just after the begin tile to the right edge. The last one may
        // overhang, and the end tile drawn next covers the right end.
        for (x += rectBegTile.width; x < drawArea.width; x += rectMiddleTile.width)
            gc.drawImage (imgTileMiddle, x, y);

        gc.drawImage (imgTileEnd, drawArea.width - rectEndTile.width, y);

        // Draw the message
        Font saveFont = gc.getFont ();
        FontMetrics fontMetrics = gc.getFontMetrics ();
        int lineHeight = fontMetrics.getHeight ();
        // Vertically centres the text block on the begin tile; drawText places text by its top
        // edge. With a 40-pixel tile, 14-pixel lines and lineCount 1, curY is height - 20 - 7 =
        // height - 27.
        int curY = drawArea.height - (rectBegTile.height / 2) - ((0 != lineCount % 2) ? (lineHeight / 2) : 0);
            // One line step (lineHeight + LINE_SPACE) is subtracted for every two lines. With
            // lineCount 3 and the numbers above, curY becomes height - 43.
            curY -= (lineCount / 2) * (lineHeight + LINE_SPACE); // Subtract the heights of any additional lines
        int initX = drawArea.x + rectBegTile.width + GUTTER_WIDTH;
        int curX = initX;

        for (Iterator iterator = lineTable.iterator(); iterator.hasNext();)
        {
            TextLine line = (TextLine) iterator.next ();
            if (line.isNewline ())
            {
                curX = initX;
                curY += LINE_SPACE + lineHeight;
            }
            else
            {
                if (line.isBold () && line.isItalic ())
                    gc.setFont (FONT_BOLD_ITALIC);
                else if (line.isBold ())
                    gc.setFont (FONT_BOLD);
                else if (line.isItalic ())
                    gc.setFont (FONT_ITALIC);
                else
                    gc.setFont (FONT_NORMAL);

                gc.setForeground (line.getColor ());
                String text = line.getText ();
                gc.drawText (text, curX, curY, true);
                Point textExtent = gc.stringExtent (text);
                if (line.isUnderlined ())
                    gc.drawLine (curX, curY + textExtent.y - 1, curX + textExtent.x, curY + textExtent.y - 1);
                curX += textExtent.x;
            }
        }

        // Draw the OK button
        gc.setForeground (parent.getDisplay ().getSystemColor (SWT.COLOR_BLUE));
        gc.setFont (FONT_NORMAL);

        gc.drawText (btnOKLabel, btnOKBounds.x, btnOKBounds.y, true);
        gc.drawLine (btnOKBounds.x, btnOKBounds.y + btnOKBounds.height - 1, btnOKBounds.x + btnOKBounds.width, btnOKBounds.y + btnOKBounds.height - 1);

        // Restores the GC state changed above so the caller's later drawing is unaffected.
        gc.setFont (saveFont);
        gc.setForeground (saveFG);
        gc.setBackground (saveBG);
    }


    /**
     * Set the text to be displayed in the InfoBar.  Supports limited HTML styling, such as
     * bold, underline, italic, emphasis and line breaks.  For hilites,
     * use the emphasis tag (<em></em>) which provides a segment of text with a highlighting
     * color.
     *
     * @param text The text to be displayed.  The text is formatted using a limited set of
     * HTML tags.
     */
    public void setText (String text)
    {
        // lineCount starts at 1 and the parser adds one for each <br>, so it must be reset before
        // every parse. Paint uses it to place the first line.
        lineCount = 1;
        // The text must be a single well-formed XML element, e.g. "<p>Saved <b>two</b> files</p>".
        // On a parse error the error is logged, and only the segments read before it are kept.
        TextParser parser = new TextParser (text);
        lineTable = parser.getTextLines ();
    }


    /**
     * One styled run of text, or a line break, as produced by TextParser and drawn by paint.
     */
    class TextLine
    {
        private String text;
        private Color color;
        private boolean isUnderlined = false;
        private boolean isBold = false;
        private boolean isItalic = false;

        public TextLine (String text, Color color, boolean isBold, boolean isItalic, boolean isUnderlined)
        {
            this.text = text;
            this.color = color;
            this.isUnderlined = isUnderlined;
            this.isBold = isBold;
            this.isItalic = isItalic;
        }


        public boolean isNewline ()
        {
            // A text segment that is exactly "\n" or "\r\n" is also treated as a line break.
            return ("\n".equals (text) || "\r\n".equals (text));
        }


        public Color getColor ()
        {
            return color;
        }


        public void setColor (Color color)
        {
            this.color = color;
        }


        public String getText ()
        {
            return text;
        }


        public void setText (String text)
        {
            this.text = text;
        }


        public boolean isBold ()
        {
            return isBold;
        }


        public void setBold (boolean isBold)
        {
            this.isBold = isBold;
        }


        public boolean isItalic ()
        {
            return isItalic;
        }


        public void setItalic (boolean isItalic)
        {
            this.isItalic = isItalic;
        }


        public boolean isUnderlined ()
        {
            return isUnderlined;
        }


        public void setUnderlined (boolean isUnderlined)
        {
            this.isUnderlined = isUnderlined;
        }


        public String toString ()
        {
            return "text: " + text + "\r\n" +
                "isBold: " + isBold () + "\r\n" +
                "isItalic: " + isItalic () + "\r\n" +
                "isUnderlined: " + isUnderlined () + "\r\n" +
                "isNewline: " + isNewline () + "\r\n" +
                " * * * * * * * * * * * * * * * * * * * * *\r\n";
        }
    }

    /**
     * Parses the message in its constructor; results are read through getTextLines.
     */
    class TextParser extends DefaultHandler
    {
        private final static String HTML_TAG_BOLD = "b";
        private final static String HTML_TAG_UNDERLINE = "u";
        private final static String HTML_TAG_ITALIC = "i";
        private final static String HTML_TAG_EMPHASIS = "em";
        private final static String HTML_TAG_BREAK = "br";

        private List textLines = new ArrayList ();
        /**
         * Read when the parser is built. createResources has already run in the InfoBar
         * constructor, so this holds the shared normal color.
         */
        private Color curColor = COLOR_NORMAL;
        private boolean isUnderlined = false;
        private boolean isBold = false;
        private boolean isItalic = false;

        public List getTextLines ()
        {
            return textLines;
        }


        public TextParser (String text)
        {
            try
            {
                /* Get a SAXParser from the SAXParserFactory, with external entities and DTDs disabled. */
                SAXParserFactory spf = SAXParserFactory.newInstance ();
                // If the factory rejects any of these features, the exception lands in the catch
                // below and no text is parsed.
                spf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser sp = spf.newSAXParser ();

                /* Wrap the SAX1 parser of the SAXParser we created. */
                ParserAdapter pa = new ParserAdapter (sp.getParser ());

                /* Use this parser as the ContentHandler and parse the text */
                pa.setContentHandler (this);
                pa.parse (new InputSource (new StringReader (text)));
            }
            catch (Exception e)
            {
                logger.error ("Exception during SAX Parsing:", e);
            }
        }


        public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Tag names are lower-cased, so <B> and <b> behave alike. Unrecognised tags are
            // ignored, but their text is still shown.
            handleTag (qName.toLowerCase (), true);
        }


        public void endElement (String uri, String localName, String qName) throws SAXException
        {
            handleTag (qName.toLowerCase (), false);
        }


        public void characters (char[] ch, int start, int length) throws SAXException
        {
            // Each call becomes its own segment carrying the current style. SAX may split one run
            // of text across several calls, and paint draws them back to back.
            textLines.add (new TextLine (new String (ch, start, length), curColor, isBold, isItalic, isUnderlined));
        }


        /**
         * Styles do not nest: an end tag always clears its flag, so in <b>a<b>b</b>c</b> the c is
         * drawn plain. Only the start of <br> counts, so <br/> and <br></br> each give one break.
         */
        private void handleTag (String tag, boolean isStartElement)
        {
            if (HTML_TAG_BOLD.equals (tag))
            {
                if (isStartElement)
                    isBold = true;
                else
                    isBold = false;
            }
            else if (HTML_TAG_ITALIC.equals (tag))
            {
                if (isStartElement)
                    isItalic = true;
                else
                    isItalic = false;
            }
            else if (HTML_TAG_UNDERLINE.equals (tag))
            {
                if (isStartElement)
                    isUnderlined = true;
                else
                    isUnderlined = false;
            }
            else if (HTML_TAG_EMPHASIS.equals (tag))
            {
                if (isStartElement)
                    curColor = COLOR_HILITE;
                else
                    curColor = COLOR_NORMAL;
            }
            else if (HTML_TAG_BREAK.equals (tag))
                if (isStartElement)
                {
                    lineCount++;
                    // Break entries carry no color; paint never reads the color of a newline
                    // entry.
                    textLines.add (new TextLine ("\n", null, false, false, false));
                }
        }
    }
}
