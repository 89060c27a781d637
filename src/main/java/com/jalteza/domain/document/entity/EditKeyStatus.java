package com.jalteza.domain.document.entity;

/**
 * A value object describing who is holding the edit key.
 * 
 * 
 */
public class EditKeyStatus
{
	/**
	 * The private constructor means these three are the only instances.
	 */
	public static final EditKeyStatus ME = new EditKeyStatus(0, "Me");
	public static final EditKeyStatus NOBODY = new EditKeyStatus(1, "Nobody");
	public static final EditKeyStatus OTHER = new EditKeyStatus(2, "Other");

	private int status = 0;
	private String text = "";
	
	private EditKeyStatus(int status, String text)
	{
		this.status = status;
		this.text = text;
	}
	
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		if(!(obj instanceof EditKeyStatus)) return false;

		EditKeyStatus ek = (EditKeyStatus)obj;
		// Equality and hash code use status only. The text is used just by toString.
		if (status != ek.status) return false;
		return true;
	}	
	
	/**
	 * Returns the hash code, which is just the status.
	 * @return status The hash code of the object
	 */
	public int hashCode()
	{
		return status;
	}
	
	public String toString()
	{
		return text;
	}
}
