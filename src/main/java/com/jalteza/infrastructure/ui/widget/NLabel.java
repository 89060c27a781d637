package com.jalteza.infrastructure.ui.widget;

import com.jalteza.util.Verify;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;

/**
 * Label whose shortenText cuts text down to a pixel width measured with a given GC.
 */
public class NLabel extends CLabel
{      
    private static final String ELLIPSES = "...";
    private static final String EMPTY_STRING = "";
    
    public NLabel(Composite parent, int style)
    {
        super(parent, style);
    }
    
    /**
     * Shortens the text as necessary given the width and appends ellipses.
     * If width is less than the width of the ellipses, the ellipses
     * will not be used.
     */
    public String shortenText(GC gc, String text, int width) {
        Verify.argument(gc != null, "gc cannot be null.");
        Verify.argument(!gc.isDisposed(), "gc is disposed.");
        Verify.argument(text != null, "text cannot be null.");
        Verify.argument(width > 0, "width must be greater than 0.");
        
        String tempText = text;
        
        if (gc.textExtent(tempText).x <= width) {
            return tempText;
        }
        
        String extensionString = ELLIPSES;
        int extensionStringLength = gc.textExtent(extensionString).x;
        
        // Example: if the ellipsis measures 12 pixels and width is 10, no ellipsis is added and
        // the text is cut with no suffix.
        if(extensionStringLength > width)        
        {   
            //Use empty string and don't use any ellipses.
            extensionString = EMPTY_STRING;    
            extensionStringLength = 0;
        }
        
        // Drops one trailing character per pass, measuring again each time, until text plus suffix
        // fits or the text is empty.
        while ( (gc.textExtent(tempText).x + extensionStringLength) > width && 
                tempText.length() > 0) {
            tempText = tempText.substring(0, tempText.length() - 1);
        }
        
        return new StringBuffer()
                        .append(tempText)
                        .append(extensionString)
                        .toString();
    }    
}
