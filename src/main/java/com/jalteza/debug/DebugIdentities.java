/*
 * Looks up identity entities through a repository taken from the Context and renders them for a
 * BeanShell session as short names, field dumps or a table. Each table row lists the identity's
 * machines, sorted by DebugMachines.sort and named through the static Debug.machines renderer,
 * which must be set before those calls. The table method stores its array in the interpreter as i,
 * so row tags like i[0] can be evaluated afterwards. The shared COMPARATOR orders by display name,
 * then email, then compareEntity.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class DebugIdentities extends DebugCollection
{
	/**
	 * Lazily filled cache of the repository's Class, reused by every later construction.
	 */
	static Class identityRepositoryClass;
	
	static Class loadClass(String name)
	{
		try { return Class.forName(name); }
		catch (ClassNotFoundException exception) {throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);}
	}
	
	private final IdentityEntityRepository identityRepository;
	
	
	public DebugIdentities(Context context, Interpreter beanShell)
	{
		super(context, beanShell);
		// A null result from getService leaves the repository null and prints a note when an
		// interpreter is present; find() then returns the empty array.
		this.identityRepository = (IdentityEntityRepository) context.getService(identityRepositoryClass == null ? (identityRepositoryClass = loadClass("com.jalteza.domain.identity.IdentityEntityRepository")) : identityRepositoryClass);
		if (this.identityRepository == null && beanShell != null) beanShell.println("Context does not contain a IdentityEntityRepository; debug functionality will be impaired.");
	}
	
	
	public static final Comparator COMPARATOR = new MyComparator();
	
	private static final IdentityEntity[] EMPTY_IDENTITY_ENTITY_ARRAY = new IdentityEntity[0];
	
	/**
	 * toArray with the zero-length prototype yields a new IdentityEntity[], which is sorted in
	 * place and returned; the collection itself is not reordered.
	 */
	public static IdentityEntity[] sort(Collection identityCollection)
	{
		IdentityEntity[] identities = (IdentityEntity[]) identityCollection.toArray(EMPTY_IDENTITY_ENTITY_ARRAY);
		Arrays.sort(identities, COMPARATOR);
		return identities;
	}
	
	public Object[] find()
	{
		return this.identityRepository == null ? EMPTY_IDENTITY_ENTITY_ARRAY : sort(this.identityRepository.find());
	}
	
	public Object find(Identifier identityId)
	{
		return this.identityRepository.find(identityId);
	}
	
	protected Object[] getArrayPrototype()
	{
		return EMPTY_IDENTITY_ENTITY_ARRAY;
	}
	
	
	/**
	 * A null id gives "null"; an id with no matching identity gives the id's toString; otherwise
	 * the brief form of the found entity.
	 */
	public String toStringBrief(Identifier identityId)
	{
		if (identityId == null) return "null";
		
		IdentityEntity identity = this.identityRepository.find(identityId);
		
		return identity == null ? identityId.toString() : toStringBrief(identity);
	}
	
	/**
	 * Takes the first non-null of display name, label, email and id, so an identity with only an
	 * email set shows that email; a null entity gives "null".
	 */
	public String toStringBrief(IdentityEntity identity)
	{
		if (identity == null) return "null";
		
		String string = identity.getDisplayName();
		if (string == null) string = identity.getLabel();
		if (string == null) string = identity.getEmail();
		if (string == null) string = identity.getId().toString();
		return string;
	}
	
	public String toStringBrief(List identityList)
	{
		String string;
		if (identityList == null || identityList.isEmpty())
		{
			string = "<none>";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<identityList.size(); i++)
			{
				if (i > 0) buffer.append(", ");
				buffer.append(toStringBrief((IdentityEntity) identityList.get(i)));
			}
			string = buffer.toString();
		}
		return string;
	}
	
	/**
	 * The machines line goes through Debug.machines, so it reads the label or id of each machine
	 * rather than dumping the machine in full.
	 */
	public String toStringRaw(IdentityEntity identity)
	{
		StringBuffer buffer = new StringBuffer(200);
		buffer.append("Identity:");
		buffer.append("\n   identityId:              ").append(identity.getId());
		buffer.append("\n   displayName:             ").append(identity.getDisplayName());
		buffer.append("\n   email:                   ").append(identity.getEmail());
		buffer.append("\n   isLicenseTrial:          ").append(identity.isLicenseTrial());
		buffer.append("\n   isProposedEmailVerified: ").append(identity.isProposedEmailVerified());
		buffer.append("\n   label:                   ").append(identity.getLabel());
		buffer.append("\n   licenseDaysToExpire:     ").append(identity.getLicense().getDaysToExpire());
		buffer.append("\n   licenseExpirationDate:   ").append(identity.getLicenseExpirationDate());
		buffer.append("\n   licenseIsExpired:        ").append(identity.getLicense().isExpired());
		buffer.append("\n   licenseKey:              ").append(identity.getLicenseKey());
		buffer.append("\n   machines:                ").append(Debug.machines.toStringBrief(identity.getMachines()));
		buffer.append("\n   proposedEmail:           ").append(identity.getProposedEmail());
		buffer.append("\n   shortName:               ").append(identity.getShortName());
		buffer.append("\n   status:                  ").append(identity.getStatus());
		return buffer.toString();
	}
	
	public String toStringRaw(IdentityEntity[] identities)
	{
		StringBuffer buffer = new StringBuffer(200);
		for (int i=0; i<identities.length; i++)
		{
			if (i > 0) buffer.append('\n');
			buffer.append(toStringRaw(identities[i]));
		}
		return buffer.toString();
	}
	
	public String toStringSynopsis(IdentityEntity identity) throws EvalError
	{
		return toStringSynopsis(new IdentityEntity[] {identity});
	}
	
	/**
	 * After this, i[0], i[1] and so on refer to these identities in BeanShell, matching the row
	 * tags.
	 */
	public String toStringSynopsis(IdentityEntity[] identities) throws EvalError
	{
		if (super.beanShell != null) super.beanShell.set("i", identities);
		
		StringBuffer buffer = new StringBuffer(200);
		
		buffer.append("       Identity ID            Display Name              Email                           Machines\n");
		buffer.append("       ---------------------- ------------------------- ------------------------------- --------------------");
		
		if (identities.length == 0)
		{
			buffer.append("\n       <none>");
		}
		else
		{
			for (int i=0; i<identities.length; i++)
			{
				IdentityEntity identity = identities[i];
				buffer.append('\n').append(padLeft("i[" + i + ']', 6)).append(' ');
				if (identity == null)
				{
					buffer.append("<none>");
				}
				else
				{
					buffer.append(identity.getId());
					buffer.append(' ').append(padRight(identity.getDisplayName(), 25));
					buffer.append(' ').append(padRight(identity.getEmail(), 31));
					// The first machine follows the Email column after one space; each later
					// machine starts a new line whose spaces indent it toward the Machines column,
					// which begins 7+22+1+25+1+31+1 = 88 characters in.
					String prefix = " ";
					// An identity with no machines leaves its row ending after the email.
					MachineEntity[] machines = DebugMachines.sort(identity.getMachines());
					for (int j=0; j<machines.length; j++)
					{
						MachineEntity machine = machines[j];
						// Trimming after padding leaves no whitespace around the machine name at
						// the end of its line.
						buffer.append(prefix).append(padRight(Debug.machines.toStringBrief(machine), 20).trim());
						prefix = "\n                                                                                        ";
					}
				}
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Display names decide first and emails break ties, both only when the two entities are
	 * non-null; a null on either side, or equal names and emails, goes to compareEntity.
	 */
	private static class MyComparator implements Comparator
	{
		public int compare(Object one, Object two)
		{
			IdentityEntity o1 = (IdentityEntity) one;
			IdentityEntity o2 = (IdentityEntity) two;
			int result = 0;
			if (o1 != null && o2 != null)
			{
				result = compareString(o1.getDisplayName(), o2.getDisplayName());
				if (result == 0)
				{
					result = compareString(o1.getEmail(), o2.getEmail());
				}
			}
			if (result == 0)
			{
				result = compareEntity(o1, o2);
			}
			return result;
		}
	}
}
