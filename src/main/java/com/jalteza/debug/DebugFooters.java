/*
 * Fetches footer entities from a repository taken from the Context and renders them for an
 * interactive BeanShell session as short names, multi-line field dumps or a column table. The
 * repository field may be null, and every lookup checks it, returning an empty array, null or the
 * bare id instead. Lists go through sort, which orders a copy with the shared COMPARATOR. The
 * table method also stores the array in the interpreter as f, so its row tags can be typed back
 * in.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DebugFooters extends DebugCollection
{
	/**
	 * Lazily filled cache of the repository's Class, loaded by name on the first construction;
	 * loadClass rethrows ClassNotFoundException as a NoClassDefFoundError that keeps it as the
	 * cause.
	 */
	static Class footerRepositoryClass;
	
	static Class loadClass(String name)
	{
		try { return Class.forName(name); }
		catch (ClassNotFoundException exception) {throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);}
	}
	
	private final FooterEntityRepository footerRepository;
	
	
	public DebugFooters(Context context, Interpreter beanShell)
	{
		super(context, beanShell);
		
		// An IllegalArgumentException from getService counts as an absent repository: a note goes
		// to the interpreter if there is one, and the field stays null.
		FooterEntityRepository footerRepository;
		try { footerRepository = (FooterEntityRepository) context.getService(footerRepositoryClass == null ? (footerRepositoryClass = loadClass("com.jalteza.domain.footer.FooterEntityRepository")) : footerRepositoryClass); }
		catch (IllegalArgumentException exception)
		{
			if (beanShell != null) beanShell.println("Context does not contain a FooterEntityRepository; debug functionality will be impaired.");
			footerRepository = null;
		}
		this.footerRepository = footerRepository;
	}
	
	
	public static final Comparator COMPARATOR = new MyComparator();
	
	private static final FooterEntity[] EMPTY_FOOTER_ENTITY_ARRAY = new FooterEntity[0];
	
	/**
	 * Because the prototype has length zero, toArray allocates a fresh FooterEntity[]; only that
	 * copy is sorted, so the collection keeps its order, and a non-footer element makes toArray
	 * throw ArrayStoreException.
	 */
	public static FooterEntity[] sort(Collection footerCollection)
	{
		FooterEntity[] footers = (FooterEntity[]) footerCollection.toArray(EMPTY_FOOTER_ENTITY_ARRAY);
		Arrays.sort(footers, COMPARATOR);
		return footers;
	}
	
	public Object[] find()
	{
		return this.footerRepository == null ? EMPTY_FOOTER_ENTITY_ARRAY : sort(this.footerRepository.find());
	}
	
	public Object find(Identifier footerId)
	{
		return this.footerRepository == null ? null : this.footerRepository.find(footerId);
	}
	
	protected Object[] getArrayPrototype()
	{
		return EMPTY_FOOTER_ENTITY_ARRAY;
	}
	
	
	/**
	 * Falls back step by step: a null id gives "null", a missing repository or footer gives the
	 * id's toString, and otherwise the footer's label or id.
	 */
	public String toStringBrief(Identifier footerId)
	{
		String string;
		if (footerId == null)
		{
			string = "null";
		}
		else if (this.footerRepository == null)
		{
			string = footerId.toString();
		}
		else
		{
			FooterEntity footer = this.footerRepository.find(footerId);
			if (footer == null)
				string = footerId.toString();
			else
				string = toStringBrief(footer);
		}
		return string;
	}
	
	public String toStringBrief(FooterEntity footer)
	{
		String string = footer.getLabel();
		if (string == null)
			string = footer.getId().toString();
		return string;
	}
	
	public String toStringBrief(List footerList)
	{
		String string;
		if (footerList == null || footerList.isEmpty())
		{
			string = "<none>";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<footerList.size(); i++)
			{
				if (i > 0) buffer.append(", ");
				buffer.append(toStringBrief((FooterEntity) footerList.get(i)));
			}
			string = buffer.toString();
		}
		return string;
	}
	
	public String toStringRaw(FooterEntity footer)
	{
		StringBuffer buffer = new StringBuffer(200);
		buffer.append("Footer:");
		buffer.append("\n   footerId:  ").append(footer.getId());
		buffer.append("\n   category:  ").append(footer.getCategory());
		buffer.append("\n   label:     ").append(footer.getLabel());
		buffer.append("\n   timestamp: ").append(new Date(footer.getTimestamp()));
		buffer.append("\n   payload:   ").append(footer.getPayload());
		return buffer.toString();
	}
	
	public String toStringRaw(FooterEntity[] footers)
	{
		StringBuffer buffer = new StringBuffer(200);
		for (int i=0; i<footers.length; i++)
		{
			if (i > 0) buffer.append('\n');
			buffer.append(toStringRaw(footers[i]));
		}
		return buffer.toString();
	}
	
	public String toStringSynopsis(FooterEntity footer) throws EvalError
	{
		return toStringSynopsis(new FooterEntity[] {footer});
	}
	
	/**
	 * After this, f[0], f[1] and so on name these footers in BeanShell, matching the row tags
	 * printed below.
	 */
	public String toStringSynopsis(FooterEntity[] footers) throws EvalError
	{
		if (super.beanShell != null) super.beanShell.set("f", footers);
		
		StringBuffer buffer = new StringBuffer(200);
		
		buffer.append("       Footer ID              Category Label         Timestamp                    Payload\n");
		buffer.append("       ---------------------- -------- ------------- ---------------------------- --------------------------");
		
		if (footers.length == 0)
		{
			buffer.append("\n       <none>");
		}
		else
		{
			for (int i=0; i<footers.length; i++)
			{
				FooterEntity footer = footers[i];
				buffer.append('\n').append(padLeft("f[" + i + ']', 6)).append(' ');
				if (footer == null)
				{
					buffer.append("<none>");
				}
				else
				{
					buffer.append(footer.getId());
					buffer.append(' ').append(padRight(footer.getCategory(), 8));
					buffer.append(' ').append(padRight(footer.getLabel(), 13));
					// getTimestamp is read as epoch milliseconds; Date.toString with a
					// three-letter zone is 28 characters, the width of the Timestamp dashes.
					buffer.append(' ').append(new Date(footer.getTimestamp()));
					buffer.append(' ').append(padLeft(trimAll(footer.getPayload()), 26).trim());
				}
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Compares labels only when both footers are non-null; equal labels or a null on either side
	 * fall through to compareEntity.
	 */
	private static class MyComparator implements Comparator
	{
		public int compare(Object one, Object two)
		{
			FooterEntity o1 = (FooterEntity) one;
			FooterEntity o2 = (FooterEntity) two;
			int result = 0;
			if (o1 != null && o2 != null)
			{
				result = compareString(o1.getLabel(), o2.getLabel());
			}
			if (result == 0)
			{
				result = compareEntity(o1, o2);
			}
			return result;
		}
	}
}
