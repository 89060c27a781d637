package com.jalteza.domain.document.entity;

/**
 * A value object describing whether a document is a master
 * or an alternate, and if an alternate, if there are any
 * alternates yet to see.
 * 
 * 
 */
public class DocumentFamilyStatus
{
	/**
	 * The private constructor means these three are the only instances. Their indexes 0 to 2 are
	 * used for sorting and must stay below STATUS_COUNT.
	 */
	public static final DocumentFamilyStatus MASTER = new DocumentFamilyStatus(0);
	public static final DocumentFamilyStatus ALTERNATE_DONE = new DocumentFamilyStatus(1);
	public static final DocumentFamilyStatus ALTERNATE_TODO = new DocumentFamilyStatus(2);
    public static final int STATUS_COUNT = 3;

	private int status = 0;
	
	private DocumentFamilyStatus(final int status)
	{
		this.status = status;
	}
	
	public boolean equals(final Object obj)
	{
		// Equality and hash code depend on status alone.
		if(this == obj) return true;
		if(!(obj instanceof DocumentFamilyStatus)) return false;

		final DocumentFamilyStatus ek = (DocumentFamilyStatus)obj;
		if (status != ek.status) return false;
		return true;
	}	
	
	/**
	 * Return an index for the object that can be used for sorting.
	 * 
	 * @return int The index of the object
	 */
	public int getIndex()
	{
		return status;
	}

	/**
	 * Returns the hash code, which is just the status.
	 * 
	 * @return status The hash code of the object
	 */
	public int hashCode()
	{
		return status;
	}
}
