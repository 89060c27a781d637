/*
 * Defines the fixed set of reasons a document can be created for, each pairing an origin code with
 * an index used for ordering. Bit 0x1000 of the code marks a reason as acknowledged: acknowledge
 * sets it and doesRequireAcknowledgement tests it. A static map, filled once when the class loads,
 * lets getDefinedOrigin turn a stored code back into its shared constant. Equality and hashing use
 * only the code, never the index.
 */
package com.jalteza.domain.document.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The reason for the document's creation.
 * 
 * 
 */
public class DocumentOrigin
{
    /**
     * Each acknowledged constant is its plain code plus 0x1000, e.g. 0x00001 becomes 0x01001;
     * indexes run 0 to 11 in declaration order.
     */
    public static final DocumentOrigin LACK_KEYS = new DocumentOrigin(0x00001, 0);
    public static final DocumentOrigin LACK_KEYS_ACKNOWLEDGED = new DocumentOrigin(0x01001, 1);
    public static final DocumentOrigin LACK_LATEST = new DocumentOrigin(0x00002, 2);
    public static final DocumentOrigin LACK_LATEST_ACKNOWLEDGED = new DocumentOrigin(0x01002, 3);
    public static final DocumentOrigin LOST_KEYS = new DocumentOrigin(0x00003, 4);
    public static final DocumentOrigin LOST_KEYS_ACNOWLEDGED = new DocumentOrigin(0x01003, 5);
    public static final DocumentOrigin LOST_LATEST = new DocumentOrigin(0x00004, 6);
    public static final DocumentOrigin LOST_LATEST_ACNOWLEDGED = new DocumentOrigin(0x01004, 7);
    public static final DocumentOrigin UNEXPECTED = new DocumentOrigin(0x00005,8);
    public static final DocumentOrigin UNEXPECTED_ACNOWLEDGED = new DocumentOrigin(0x01005, 9);
    /**
     * DELIBERATE and UNKNOWN already carry the 0x1000 bit, so neither requires acknowledgement.
     */
    public static final DocumentOrigin DELIBERATE = new DocumentOrigin(0x01010, 10);
    public static final DocumentOrigin UNKNOWN = new DocumentOrigin(0x01011, 11);
    public static final int ORIGIN_COUNT = 12;

    // The true origin is a combination of reason and acknowledgement status.
    // The index is used for ordering.
    private static Map originMap =  new HashMap();
    /**
     * Static initialisers run in textual order, so this block must stay below the constants or it
     * would read null fields.
     */
    static
    {
        originMap.put(new Integer(LACK_KEYS.origin), LACK_KEYS);
        originMap.put(new Integer(LACK_KEYS_ACKNOWLEDGED.origin), LACK_KEYS_ACKNOWLEDGED);
        originMap.put(new Integer(LACK_LATEST.origin), LACK_LATEST);
        originMap.put(new Integer(LACK_LATEST_ACKNOWLEDGED.origin), LACK_LATEST_ACKNOWLEDGED);
        originMap.put(new Integer(LOST_KEYS.origin), LOST_KEYS);
        originMap.put(new Integer(LOST_KEYS_ACNOWLEDGED.origin), LOST_KEYS_ACNOWLEDGED);
        originMap.put(new Integer(LOST_LATEST.origin), LOST_LATEST);
        originMap.put(new Integer(LOST_LATEST_ACNOWLEDGED.origin), LOST_LATEST_ACNOWLEDGED);
        originMap.put(new Integer(UNEXPECTED.origin), UNEXPECTED);
        originMap.put(new Integer(UNEXPECTED_ACNOWLEDGED.origin), UNEXPECTED_ACNOWLEDGED);
        originMap.put(new Integer(DELIBERATE.origin), DELIBERATE);
        originMap.put(new Integer(UNKNOWN.origin), UNKNOWN);
    }
    
	private int origin;
    private int index;
	
	DocumentOrigin( int origin, final int index )
	{
		this.origin = origin;
        this.index = index;
	}

    /**
     * Returns the shared constant for a registered code and null for any other code.
     */
    public static DocumentOrigin getDefinedOrigin(final int origin )
	{
        DocumentOrigin definedOrigin = (DocumentOrigin)
				originMap.get( new Integer( origin ));
        return definedOrigin;
	}
	
	public boolean doesRequireAcknowledgement()
	{
		// Example: 0x00002 & 0x1000 is 0, so LACK_LATEST needs acknowledgement; 0x01002 gives
		// 0x1000, so it does not.
		return 0 == ( this.origin & 0x1000 );
	}


	public int getIndex()
	{
		return this.index;
	}
	
	public DocumentOrigin acknowledge()
	{
		// The index is kept, so LACK_KEYS.acknowledge() equals LACK_KEYS_ACKNOWLEDGED but getIndex
		// returns 0, not 1.
		return new DocumentOrigin( this.origin | 0x1000, this.index );
	}
	
	public boolean equals(final Object obj)
	{
		if(this == obj) return true;
		if(!(obj instanceof DocumentOrigin)) return false;

		final DocumentOrigin origin = (DocumentOrigin) obj;
		if (this.origin != origin.origin) return false;
		return true;
	}	
	
	/**
	 * Returns the hash code, which is just the origin.
	 * @return origin The hash code of the object
	 */
	public int hashCode()
	{
		return this.origin;
	}
	
	/**
	 * The document entity factory passes this raw code to the DTO factory.
	 */
	int getOriginReason()
	{
		return this.origin;
	}
}
