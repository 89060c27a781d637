/*
 * Holds one footer's fields in memory. The full constructor rejects an empty category and maps
 * recognized category spellings onto the canonical HTML, RTF or TXT names; any other text is kept
 * unchanged. The setters assign values directly and do no such check or mapping.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.DataTransferObjectImpl;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

public class FooterDTOImpl extends DataTransferObjectImpl implements FooterDTO
{
    private String payload;
    private String label;
    private String category;
    private long timestamp;
    private int sequence;
    


    /**
     * Leaves every field at its default: null strings, zero sequence and zero timestamp.
     */
    public FooterDTOImpl(Identifier id)
    {
        super(id);
    }
    
    
    public FooterDTOImpl(Identifier id, int sequence, String label, long timestamp, String category, String payload)
    {
        this(id);
        
        // Category must be non-empty because the normalization below calls methods on it.
        Verify.argument(ObjectUtils.isNotEmpty(category));
        
        this.sequence = sequence;
        this.label = label;
        this.timestamp = timestamp;
        this.payload = payload;
        
        // normalize to the standard category names
        this.category = category;
        // HTML matches on an upper-cased prefix as well as exact equality, so "html" and "Html5"
        // both become "HTML"; RTF and TXT need an exact case-insensitive match, so "rtf" becomes
        // "RTF" but "rtfx" is kept as given.
        if (HTML_CATEGORY.equalsIgnoreCase(category) || category.toUpperCase().startsWith(HTML_CATEGORY.toUpperCase()))
        {
            this.category = HTML_CATEGORY;
        }
        else
        if (RTF_CATEGORY.equalsIgnoreCase(category))
        {
            this.category = RTF_CATEGORY;
        }
        else
        if (TXT_CATEGORY.equalsIgnoreCase(category))
        {
            this.category = TXT_CATEGORY;
        }
    }


    private FooterDTOImpl()
    {
        super(null);
    }


    public FooterDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] descriptors) throws IOException
    {
        this();

        throw new UnsupportedOperationException();
    }
    
    
    /**
     * Appends the label to the inherited debug text, for example "... (LABEL: main)".
     */
    public String toDebugString()
    {
        return super.toDebugString() +
            " (LABEL: " + getLabel() + ")";
    }


    public int getMarshalingType()
    {
        throw new UnsupportedOperationException();
    }
    
    
    public void marshal(Marshaler marshaler) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    
    public int getSequence()
    {
        return sequence;
    }


    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }


    public String getPayload()
    {
        return payload;
    }


    public void setPayload(String payload)
    {
        this.payload = payload;
    }
    
    
    public String getLabel()
    {
        return label;
    }


    public void setLabel(String label)
    {
        this.label = label;
    }
    
    
    public String getCategory()
    {
        return category;
    }


    /**
     * Stores the value exactly as given, without the constructor's non-empty check or
     * normalization.
     */
    public void setCategory(String category)
    {
        this.category = category;
    }


    public long getTimestamp()
    {
        return timestamp;
    }


    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }
}
