/*
 * Draws a one-line text strip that can mix plain text with clickable link pieces, and reports
 * clicks on those links to registered selection listeners. Either setText method stores a plain
 * string or the pieces of a ResourceString, and builds a map of Link entries keyed by
 * generateLinkKey. The paint listener draws into an offscreen image, optionally over a tiled
 * background image, and records each link's pixel span the first time it is drawn. The mouse
 * listeners hit-test those spans to switch the cursor and tooltip and to fire events, so links
 * only respond after a paint has placed them. The font and cursors are created per instance and
 * freed when the widget is disposed.
 */
package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.ui.event.NSelectionEvent;
import com.jalteza.infrastructure.ui.util.SWTUtils;
import com.jalteza.util.ListenerList;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

//TODO: We need to do something about these resources and caching


public class VersionGraphInfoLine extends Canvas
{

  private static final Logger logger = Logger.getLogger(VersionGraphInfoLine.class);
  
  /**
   * Created in the constructor from resource keys and owned by this instance; the dispose listener
   * frees it.
   */
  private Font LINE_FONT = null;
  
  //TODO: Move these guys over to the appropriate resources file.
  private static final String TAG_LINK = "link";
  private static final String ATTR_ID = "id";

  /**
   * Per-instance cursors; the dispose listener disposes them and sets them to null.
   */
  private Cursor CURSOR_HAND = new Cursor(getDisplay(), SWT.CURSOR_HAND);
  private Cursor CURSOR_ARROW = new Cursor(getDisplay(), SWT.CURSOR_ARROW);
  
  /**
   * When set, background alignment is computed against this composite instead of the direct
   * parent.
   */
  private Composite transparencyParent;
  /**
   * Tiled horizontally behind the text; the setter does not redraw, so a change shows on the next
   * paint.
   */
  private Image transparencyBGImage;
  
  /**
   * Null means link pieces are drawn in the normal foreground colour.
   */
  private Color linkForeground;

  /**
   * Tracks whether the hand cursor is showing, so the mouse-move handler changes cursor and
   * tooltip only on entering or leaving a link.
   */
  private boolean cursorIsHand = false;
  
  /**
   * Maps generateLinkKey strings to Link entries; both setText methods replace it, so spans
   * measured for the old text are discarded.
   */
  private Map links;
  
  /**
   * Pieces of the last ResourceString, in drawing order; null while plain text is shown.
   */
  private List textPieces;
  
  /**
   * Plain text from setText(String); null while pieces are shown.
   */
  private String text;
  
  private ListenerList selectionListeners = new ListenerList(SelectionListener.class);
  
  public VersionGraphInfoLine(final Composite parent, final int style)
  {
    // NO_BACKGROUND because the paint listener fills every pixel itself from an offscreen buffer.
    super(parent, style | SWT.NO_BACKGROUND);
    //TODO: Pull this stuff from a contants file ???
    LINE_FONT = Resources.createFont(getDisplay(),
                                     "vg.status.area.font",
                                     "vg.status.area.fontheight",
                                     "vg.status.area.fontstyle");    
    setFont(LINE_FONT);
    
    // To alleviate the possibility of a memory leak we have to 
    // go to the trouble of explicitly disposing any system resources
    // that was allocated for just this instance.
    addDisposeListener(new DisposeListener() 
    {
      public void widgetDisposed(final DisposeEvent e)
      {
        if(null != CURSOR_HAND)
        {
          CURSOR_HAND.dispose();
          CURSOR_HAND = null;
        }
        if(null != CURSOR_ARROW)
        {
          CURSOR_ARROW.dispose();
          CURSOR_ARROW = null;
        }
        if(null != LINE_FONT && !LINE_FONT.isDisposed())
        {
          LINE_FONT.dispose();
        }
      }
    });
    
    addPaintListener(new PaintListener()
    {
      public void paintControl(final PaintEvent e)
      {
        GC gcBuffer = null;
        Image imgBuffer = null;
        Composite parent = VersionGraphInfoLine.this.getParent();
        if(null != transparencyParent)
        {
          parent = transparencyParent;
        }
        Rectangle bounds = VersionGraphInfoLine.this.getBounds();     
        try
        {
          int height = 0;
          //Make a buffer to paint into before we draw back into the screen buffer
          imgBuffer = new Image(getDisplay(),
                                bounds.width,
                                bounds.height);
          gcBuffer = new GC(imgBuffer);
          gcBuffer.setFont(e.gc.getFont());
          gcBuffer.setBackground(e.gc.getBackground());
          // Fill with the control's background first, so any area the background image does not
          // cover still gets the control's colour.
          gcBuffer.fillRectangle(0, 0, bounds.width, bounds.height);
          // The underline row sits two pixels above the bottom of the text extent; for example, an
          // extent height of 15 puts underlines at y=13.
          height = e.gc.textExtent("g").y - 2;
          if(null != transparencyBGImage)
          {
            // Position of this control inside the parent; only its y is used, to pick the matching
            // horizontal band of the background image so it lines up with what the parent shows.
            Point origin =
              SWTUtils.convertChildPointToParentCoordinateSystem(
                                                parent,
                                                VersionGraphInfoLine.this,
                                                new Point(0,0));
            
            Rectangle bgImgBounds = transparencyBGImage.getBounds();
          
            //Paint the display image as the background
            for(int x=0; x<bounds.width; x+=bgImgBounds.width)
            {
              gcBuffer.drawImage(transparencyBGImage,
                                 0, origin.y,
                                 bgImgBounds.width, bounds.height,
                                 x, 0,
                                 bgImgBounds.width, bounds.height);
            }
          }
      
          if(null != textPieces)
          {
            int curPos = 0;
            Iterator iterator = textPieces.iterator();
            while(iterator.hasNext())
            {
              ResourceSubstring substring = (ResourceSubstring)iterator.next();
              String text = substring.getSubstring();
              // TYPE_LINK marks a link piece
              if(substring.getType() == ResourceSubstring.TYPE_LINK && 
                 null != linkForeground)
              {
                gcBuffer.setForeground(linkForeground);
              }
              else
              {
                gcBuffer.setForeground(e.gc.getForeground());
              }
              // Transparent drawing keeps the buffer's background visible behind the glyphs;
              // curPos adds up piece widths so pieces sit end to end.
              gcBuffer.drawText(text, curPos, 0, true);
              if(ResourceSubstring.TYPE_LINK == substring.getType())
              {
                Link link = (Link)links.get(generateLinkKey(substring));
                // A start of -1 means the span is not measured yet; it is fixed on the first paint
                // after setText and reused afterwards, and the mouse handlers hit-test against it.
                // Pieces with the same key share one Link, so later ones reuse the first piece's
                // span.
                if(link.getStart() < 0)
                {
                  link.setStart(curPos);
                  link.setEnd(curPos + gcBuffer.textExtent(text).x);
                }
                gcBuffer.drawLine(link.getStart(),
                                  height,
                                  link.getEnd(),
                                  height);
              }
              curPos += gcBuffer.textExtent(text).x;
            }
          }
          else if(null != text)
          {
            gcBuffer.drawText(text, 0, 0, true);
          }
          else
          {
            gcBuffer.drawText(" ", 0, 0, true);
          }
      
          // Copy the finished buffer to the screen in one step instead of drawing each piece
          // directly.
          e.gc.drawImage(imgBuffer, 0, 0);
        }
        finally
        {
          // The buffer image and GC are created for each paint and freed here, even if drawing
          // throws.
          if(null != gcBuffer && !gcBuffer.isDisposed())
          {
            gcBuffer.dispose();
          }
          if (null != imgBuffer && !imgBuffer.isDisposed())
          {
            imgBuffer.dispose();
          }
        }
      }
    });

    addMouseMoveListener(new MouseMoveListener()
    {
      public void mouseMove(final MouseEvent e)
      {
        boolean linkContainsCursor = false;
        if(null != links)
        {
          Iterator iterator = links.values().iterator();
          while(iterator.hasNext())
          {
            Link link = (Link)iterator.next();          
            // Only the x coordinate is checked, so the full height of the control counts as part
            // of a link.
            if(link.contains(e.x))
            {
              if (link.getTooltip() != null)
              {
                setToolTipText(link.getTooltip());
              }
              linkContainsCursor = true;
              if(!cursorIsHand)
              {
                cursorIsHand = true;
                setCursor(CURSOR_HAND);
                break;
              }
            }
          }
        }
        // Restore the arrow cursor and clear the tooltip once the pointer is outside every link.
        if(cursorIsHand && !linkContainsCursor)
        {
          cursorIsHand = false;
          setToolTipText("");
          setCursor(CURSOR_ARROW);
        }
      }
    });

    addMouseListener(new MouseAdapter()
    {
      public void mouseDown(final MouseEvent e)
      {
        if(SWTUtils.MOUSE_LEFT_BUTTON == e.button)
        {
          // Every link whose span contains the x position gets its own event.
          if(cursorIsHand)
          {
            Iterator iterator = links.values().iterator();
            while(iterator.hasNext())
            {
              Link link = (Link)iterator.next();
              if(link.contains(e.x))
              {
                notifySelectionListeners(link.getId(), link.getArgument());
              }
            }
          }
          else
          {
            // A left click away from any link sends an event whose id and argument are both null.
            notifySelectionListeners(null, null);
          }
        }
      }
    });
  }
  
  /**
   * Builds one NSelectionEvent with this widget as source and passes it to each registered
   * listener's widgetSelected in turn.
   */
  private void notifySelectionListeners(final String linkId,
                                        final Object linkArgument)
  {
    NSelectionEvent selectionEvent = new NSelectionEvent(this,
                                                         linkId,
                                                         linkArgument);
    Iterator iterator = selectionListeners.iterator();
    while(iterator.hasNext())
    {
      SelectionListener listener = (SelectionListener) iterator.next();
      listener.widgetSelected(selectionEvent);
    }
  }
  
  public void addSelectionListener(final SelectionListener listener)
  {
    selectionListeners.add(listener);
  }
  
  public void removeSelectionListener(final SelectionListener listener)
  {
    selectionListeners.remove(listener);
  }

  /**
   * Shows plain text with no links; clearing textPieces makes the paint listener take its
   * plain-text branch.
   */
  public void setText(final String text)
  {
    this.text = text;
    
    links = new HashMap();    
    textPieces = null;

    redraw();
  }
  
  /**
   * Copies every piece in order and creates a fresh, unmeasured Link for each link piece; the
   * spans are filled in by the paint that redraw triggers.
   */
  public void setText(final ResourceString string)
  {
    Verify.argument(null != string,
                    "string cannot be null.");
    
    text = null;
    links = new HashMap();
    textPieces = new ArrayList();

    Iterator iterator = string.getSubstrings().iterator();
    while(iterator.hasNext())
    {
      ResourceSubstring substring = (ResourceSubstring)iterator.next();
      textPieces.add(substring);
      if(substring.getType() == ResourceSubstring.TYPE_LINK)
      {
        links.put(generateLinkKey(substring), 
                  new Link(substring.getLinkAction(), substring.getTooltip(), substring.getLinkArg()));
      }
    }
    redraw();
  }
  
  /**
   * The key joins the action with the link argument's class name and hash code; for example,
   * action open with Integer argument 7 gives open:java.lang.Integer@7. The link argument must be
   * non-null.
   */
  private String generateLinkKey(final ResourceSubstring substring)
  {
    return new StringBuffer().
      append(substring.getLinkAction()).append(":").
      append(substring.getLinkArg().getClass().getName()).append("@").
      append(substring.getLinkArg().hashCode()).toString();
  }
  
  /**
   * Takes effect on the next paint; no redraw is requested.
   */
  public void setLinkForeground(final Color linkForeground)
  {
    this.linkForeground = linkForeground;
  }
  
  public Composite getTransparencyParent()
  {
    return transparencyParent;
  }
  
  public void setTransparencyParent(final Composite transparencyParent)
  {
    this.transparencyParent = transparencyParent;
  }

  public Image getTransparencyBGImage()
  {
    return transparencyBGImage;
  }

  public void setTransparencyBGImage(final Image transparencyBGImage)
  {
    this.transparencyBGImage = transparencyBGImage;
  }

  /**
   * Ignores the hints and the changed flag and reports the measured text size from getSize, so
   * layouts size the control to its content.
   */
  public Point computeSize(final int wHint, final int hHint, final boolean changed)
  {
    return getSize();
  }
  
  // Private Classes
  private class Link
  {
    /**
     * Pixel span of the link along x; -1 until the first paint measures it.
     */
    private int start;
    private int end;
    private String id;
    private String tooltip;
    private Object argument;
    
    /**
     * Starts the span at -1 so the paint listener knows to measure it.
     */
    Link(final String id, final String tooltip, final Object argument)
    {
      this.start = -1;
      this.end = -1;
      this.id = id;
      this.tooltip = tooltip;
      this.argument = argument;
    }
    
    Link(final String id)
    {
      this.id = id;
    }

    public String getTooltip()
    {
      return tooltip;
    }

    public String getId()
    {
      return id;
    }
    
    public void setId(final String id)
    {
      this.id = id;
    }
    
    public int getStart()
    {
      return start;
    }
    
    public void setStart(final int start)
    {
      this.start = start;
    }
    
    public int getEnd()
    {
      return end;
    }
    
    public void setEnd(final int end)
    {
      this.end = end;
    }
    
    public int length()
    {
      return end - start;
    }
    
    /**
     * Inclusive at both ends: a span from 10 to 50 matches x values 10 through 50.
     */
    public boolean contains(final int offset)
    {
      if(offset >= start && offset <= end)
      {
        return true;
      }
      return false;
    }
    
    public Object getArgument()
    {
      return argument;
    }

  }
  
  /**
   * Measures with a temporary GC on this control, disposed in finally. Plain text takes priority
   * over pieces; pieces add up their widths and take the last piece's height; with neither, a
   * sample string gives a one-line height.
   */
  public Point getSize()
  {
    GC gc = new GC(this);
    try
    {
      if(null != text)
      {
        return gc.textExtent(text);
      }
      else if(null != textPieces)
      {
        int width = 0;
        int height = 0;
        Iterator iterator = textPieces.iterator();
        while(iterator.hasNext())
        {
          ResourceSubstring substring = (ResourceSubstring)iterator.next();
          Point point = gc.textExtent(substring.getSubstring());
          width += point.x;
          height = point.y;
        }
        return new Point(width, height);
      }
      else
      {
        return gc.textExtent("Wgq");
      }
    }
    finally
    {
      gc.dispose();
    }
  }

}
