package com.jalteza.infrastructure.ui.widget;

import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Read-only text widget whose text may contain <code>&lt;link id="..."&gt;</code>
 * elements; these are shown coloured and underlined and report clicks to the
 * selection listeners.
 */
public class StyledTextWithLink extends StyledText {
   private final static Logger logger = Logger.getLogger(StyledTextWithLink.class);
   private final static String TAG_LINK = "link";
   private final static String ATTR_ID = "id";  
   
   /**
    * Field initialisers run after the StyledText constructor, so the display is available here;
    * both cursors are disposed with the widget.
    */
   private Cursor CURSOR_HAND = new Cursor(this.getDisplay(), SWT.CURSOR_HAND);
   private Cursor CURSOR_ARROW = new Cursor(this.getDisplay(), SWT.CURSOR_ARROW);
   
   private Color linkForeground;
   private List links;
   private boolean textChanged;
   private boolean cursorIsHand;
   private ListenerList selectionListeners;
   
   public StyledTextWithLink(final Composite parent) {
      // Default style: multi-line, read-only, wrapping and not focusable.
      this(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS);
   }
   
   public StyledTextWithLink(final Composite parent, final int style) {
      super(parent, style);
      selectionListeners = new ListenerList(SelectionListener.class);
      links = new ArrayList();
      linkForeground = this.getDisplay().getSystemColor(SWT.COLOR_BLUE);
      //use the parent's background
      this.setBackground(parent.getBackground());
      
      //no caret, the text is never edited
      this.setCaret(null);
      //set default cursor (changes if hovering over a link)
      this.setCursor(CURSOR_ARROW);
      
      //should never be editable
      this.setEditable(false);
      
      this.addDisposeListener(new DisposeListener(){   
         public void widgetDisposed(final DisposeEvent e) {
            // Fields are nulled after disposal so a repeated dispose event does not dispose them
            // twice.
            if (null != CURSOR_HAND) {
               CURSOR_HAND.dispose();
               CURSOR_HAND = null;
            }
            if (null != CURSOR_ARROW) {
               CURSOR_ARROW.dispose();
               CURSOR_ARROW = null;
            }
         }
      });
      
      //draw the lines that underline the links
      this.addPaintListener(new PaintListener(){
         public void paintControl(final PaintEvent e) {
            //reapply the link styles after a text change
            if (textChanged) {
               if (null != linkForeground) {
                  setLinkStyleRanges();
               }
               textChanged = false;
            }
            
            //find height of text for underline position
            final int height = e.gc.textExtent("g").y - 1;
            //loop over links, find special locations for wrapping, then draw lines
            if (null != linkForeground) {
               e.gc.setForeground(linkForeground);
            }
            for (Iterator iter = links.iterator(); iter.hasNext();) {
               final Link link = (Link)iter.next();
               //a link with no text has nothing to underline
               if (link.getEnd() < link.getStart()) {
                  continue;
               }
               
               //check for spans that go over line endings
               Point startLinePos = getLocationAtOffset(link.getStart());
               // endLinePos trails one offset behind curPos, so when a wrap is detected it still
               // holds the last position on the line just left.
               Point endLinePos = new Point(startLinePos.x, startLinePos.y);
               //check if any characters from the start to offset are on a different line
               for (int i = link.start; i <= link.getEnd(); ++i) {
                  Point curPos = getLocationAtOffset(i);
                  // A larger y means offset i wrapped onto a later line, so the underline for the
                  // previous line is drawn before moving on.
                  if (curPos.y > startLinePos.y) {
                     //if the last position of the previous line isn't the same as the start of that line
                     //then draw a line on that segment
                     if (endLinePos.x > startLinePos.x) {
                        //we want to get rid of a "spurious" space at the end of lines
                        //that only appears under certain conditions (typically if the
                        //link is on a line that is "full" -- no whitespace at the end)
                        int spaceFixup = 0;
                        if (i-2 >= 0) {
                           spaceFixup = getCharWidth(e.gc, i-2);
                        }
                        e.gc.drawLine(startLinePos.x, startLinePos.y + height, endLinePos.x - spaceFixup, endLinePos.y + height);
                     }
                     //go to start of next line
                     startLinePos.y = curPos.y;
                     // Continuation lines of a wrapped link always start at the left edge of the
                     // widget.
                     startLinePos.x = 0;
                  }
                  endLinePos = curPos;
               }
               //last line: include the width of the link's final character
               e.gc.drawLine(startLinePos.x, startLinePos.y + height, endLinePos.x + getCharWidth(e.gc, link.getEnd()), endLinePos.y + height);
            }
         }         
      });
      
      //switch cursor and tooltip when hovering over a link
      this.addMouseMoveListener(new MouseMoveListener(){
         public void mouseMove(final MouseEvent e) {
            boolean linkContainsCursor = false;
            
            //get character that cursor is over as offset
            int charPos = 0;
            // getOffsetAtLocation throws when the point is not over a character; -1 then matches
            // no link because link offsets are never negative.
            try {
               charPos = getOffsetAtLocation(new Point(e.x, e.y));
            }
            catch (Exception f) {
               charPos = -1;
            }
            for (Iterator iter = links.iterator(); iter.hasNext();) {
               final Link link = (Link)iter.next();
               if (link.contains(charPos)) {
                  // A link without a tooltip leaves the current tooltip text in place.
                  if (null != link.getTooltip()) {
                     setToolTipText(link.getTooltip());
                  }
                  linkContainsCursor = true;
                  if (!cursorIsHand) {
                     cursorIsHand = true;
                     setCursor(CURSOR_HAND);      
                     break;
                  }
               }
            }
            // Runs once per exit: leaving every link restores the arrow and clears the tooltip.
            if (cursorIsHand && !linkContainsCursor) {
               cursorIsHand = false;
               setToolTipText("");
               setCursor(CURSOR_ARROW);            
            }
         }
      });
      
      //notify when a mouse click goes down over a hotlink
      this.addMouseListener(new MouseAdapter(){
         public void mouseDown(final MouseEvent e) {
            // Only the first mouse button notifies listeners.
            if (SWTUtils.MOUSE_LEFT_BUTTON == e.button) {

               if (cursorIsHand) {
                  //get character that cursor is over as offset
                  int charPos = 0;
                  try {
                     charPos = getOffsetAtLocation(new Point(e.x, e.y));
                  }
                  catch (Exception f) {
                     charPos = -1;
                  }
                  
                  // Every link containing the offset notifies, so overlapping ranges each fire.
                  for (Iterator iter = links.iterator(); iter.hasNext();) {
                     final Link link = (Link)iter.next();
                     if (link.contains(charPos)) {
                        //notify of press
                        notifySelectionListeners(link.getId(), link.getArgument());
                     }
                  }
               }
               else {
                  // A click outside any link still notifies, with a null id and a null argument.
                  notifySelectionListeners(null, null);
               }
            }
         }
         
         public void mouseUp(final MouseEvent e) {
            super.mouseDown(e);
         }
      });
   }
   
   private int getCharWidth(final GC gc, final int offset) {
      return gc.textExtent(this.getText(offset, offset)).x;      
   }
   
   /**
    * Text colour reaches links only on the next text change; underlines use it from the next
    * paint. The widget never disposes this colour.
    */
   public void setLinkForeground(final Color linkForeground) {
      this.linkForeground = linkForeground;
   }
   
   private void setLinkStyleRanges() {
      for (Iterator iter = links.iterator(); iter.hasNext();) {
         final Link link = (Link)iter.next();
         final StyleRange styleRange = new StyleRange();
         styleRange.start = link.start;
         // The link end is inclusive: a link from 4 to 7 covers four characters.
         styleRange.length = link.end - link.start + 1;
         styleRange.foreground = linkForeground;
         this.setStyleRange(styleRange);
      }      
   }
   
   public void insert(final String string) {
      // The flag is set before the super call so styles are reapplied at the next paint or
      // computeSize. Recorded link offsets are not shifted by inserted text.
      textChanged = true;
      super.insert(string);
      // While hidden no redraw is requested; styles are applied when the widget is next sized or
      // painted.
      if (this.isVisible()) {
         this.redraw();
      }
   }
   
   public void append(final String string) {
      textChanged = true;
      super.append(string);
      if (this.isVisible()) {
         this.redraw();
      }
   }
   
   public void setText(final String text) {
      Verify.argument(null != text, "text cannot be null.");
      
      textChanged = true;
      // parseText adds the links it finds to this new list.
      links = new ArrayList();
      // The wrapper gives the fragment a single root so it parses as XML, so a literal '&' or '<'
      // in the text must be written as an entity. On a parse error the text read up to that point
      // is shown and the error is only logged.
      super.setText(parseText("<text>" + text + "</text>"));
   }
   
   public void setText(final ResourceString string) {
      Verify.argument(null != string, "string cannot be null.");
      
      textChanged = true;
      links = new ArrayList();
      
      super.setText("");
      // startIndex is the total length of the substrings appended so far, which keeps link offsets
      // in step with the widget text.
      int startIndex = 0;
      for (Iterator iter = string.getSubstrings().iterator(); iter.hasNext();) {
         final ResourceSubstring substring = (ResourceSubstring)iter.next();
         final int endIndex = startIndex + substring.getSubstring().length();
         //TYPE_LINK marks a link substring
         if (substring.getType() == ResourceSubstring.TYPE_LINK) {
            // endIndex - 1 makes the end inclusive: "ab" at offset 3 gives 3 to 4. An empty
            // substring gets an end below its start and never matches.
            links.add(new Link(startIndex, endIndex - 1, substring.getLinkAction(), substring.getTooltip(), substring.getLinkArg()));
            this.append(substring.getSubstring());
         }
         else {
            this.append(substring.getSubstring());
         }         
         startIndex = endIndex;
      }
   }
   
   public Point computeSize(final int wHint, final int hHint, final boolean changed) {
      //reapply the link styles after a text change
      if (textChanged) {
         if (null != linkForeground) {
            setLinkStyleRanges();
         }
         // Cleared here so the styles are applied once per text change, not on every layout.
         textChanged = false;
      }
      return super.computeSize(wHint, hHint, changed);
   }
   
   /**
    * Strips the markup from the text and records the links found in it.
    * Text containing '<' or '>' that is meant to be displayed as such is
    * not handled correctly.
    */
   private String parseText(final String inputText) {
      final StringBuffer outBuffer = new StringBuffer();
      try {
         final SAXParserFactory spfactory = SAXParserFactory.newInstance();
         spfactory.setValidating(false);
         //never resolve external entities or DTDs
         try {
            // If a feature is not supported the failure is logged at debug level and parsing
            // continues with the factory defaults.
            spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         }
         catch (Exception e) {
            logger.debug("Couldn't disable external entities:", e);
         }
         final SAXParser saxParser = spfactory.newSAXParser();
         final XMLReader xmlReader = saxParser.getXMLReader();

         final InputSource input = new InputSource(new StringReader(inputText));
         // Elements other than link are dropped but their character data is kept; tag and
         // attribute names are compared case-insensitively.
         xmlReader.setContentHandler(new DefaultHandler(){
            Link curLink;
            StringBuffer linkBuffer = new StringBuffer();
            
            public void characters(final char[] ch, final int start, final int length) throws SAXException {
               
               final String chars = new String(ch, start, length);
               
               //if it's important to the semantics of the control (ie. a link is being found)
               //then deal with it, otherwise we can just output what we see (proper WRT whitespace)
               if (null != curLink) {
                  //if there aren't any chars in the link yet, then set the start of the link to the current position
                  if (0 == linkBuffer.length()) {
                     // Character data may arrive in several chunks; only the first chunk of a link
                     // sets its start.
                     curLink.setStart(outBuffer.length());
                  }
                  linkBuffer.append(chars);
               }
               
               outBuffer.append(chars);
            }
            
            public void endElement(final String uri, final String localName, final String qName) {
               //on end of link, finish the current Link and add to list
               if (null != curLink) {
                  // After "x " a link "ab" starts at 2 and ends at 2 + 2 - 1 = 3. A link with no
                  // text ends at start - 1 and matches no offset.
                  curLink.setEnd(curLink.getStart() + linkBuffer.length() - 1);
                  links.add(curLink);
                  
                  //ready for the next link
                  curLink = null;                  
                  linkBuffer = new StringBuffer();
               }
            }
            
            public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
               if (qName.toLowerCase().equals(TAG_LINK)) {
                  String id = null;
                  final int size = attributes.getLength();
                  for (int i=0; i < size; ++i) {
                     final String attrName = attributes.getQName(i).toLowerCase();
                     if (attrName.equals(ATTR_ID)) {
                        id = attributes.getValue(i);
                        break;
                     }
                  }
                  // A link element without an id creates no Link; its text is shown as plain text.
                  if (null != id) {
                     //start next link
                     curLink = new Link(id);
                  }
                  return;
               }
            }
         });
         xmlReader.parse(input);
      }
      catch (SAXException e) {
         logger.error("SAX Exception:", e);
      }
      catch (IOException e) {
         logger.error("IOException during SAX parsing:", e);
      }
      catch (final ParserConfigurationException e) {
         logger.error("Couldn't create SAX parser:", e);
      }
      return outBuffer.toString();
   }
   
   private void notifySelectionListeners(final String linkId, final Object linkArgument) {
      final NSelectionEvent selectionEvent = new NSelectionEvent(this, linkId, linkArgument); 
      for (Iterator iter = selectionListeners.iterator(); iter.hasNext();) {
         final SelectionListener listener = (SelectionListener)iter.next();
         listener.widgetSelected(selectionEvent);
      }     
   }
   
   public void addSelectionListener(final SelectionListener listener) {
      selectionListeners.add(listener);
   }
   
   public void removeSelectionListener(final SelectionListener listener) {
      selectionListeners.remove(listener);
   }
   
   /**
    * SWT rejects subclasses of its widgets by default; the empty override allows them.
    */
   protected void checkSubclass()
   {
      //so subclassing can occur
   }
   
   /**
    * A run of characters with both ends inclusive, plus the id and argument passed to selection
    * listeners.
    */
   private class Link {
      private int start;
      private int end;
      
      private String id;
      private String tooltip;
      private Object argument;
      
      Link(final int start, final int end, final String id, final String tooltip, final Object argument) {
         this.start = start;
         this.end = end;
         this.id = id;
         this.tooltip = tooltip;
         this.argument = argument;
      }
      
      /**
       * Offsets are filled in later by the parser as the link's text arrives.
       */
      Link(final String id) {
         this.id = id;
      }
      
      public String getTooltip() {
         return tooltip;
      }
      
      public String getId() {
         return id;
      }
            
      public void setId(final String id) {
         this.id = id;
      }
      
      public int getStart() {
         return start;
      }
      
      public void setStart(final int start) {
         this.start = start;
      }
      
      public int getEnd() {
         return end;
      }
      
      public void setEnd(final int end) {
         this.end = end;
      }
      
      public int length() {
         return end - start;
      }
      
      /**
       * Both bounds are inclusive, matching the style range length end - start + 1.
       */
      public boolean contains(final int offset) {
         if ((offset >= start) && (offset <= end)) {
            return true;
         }
         return false;
      }
      
      public Object getArgument() {
         return this.argument;
      }
   }
}
