/*
 * Looks up machine entities through a repository taken from the Context and renders them for a
 * BeanShell session as labels, field dumps or a table. Each machine's owner is named through the
 * static Debug.identities renderer, which must be set before toStringRaw or toStringSynopsis runs.
 * The table method binds its array in the interpreter as m, so rows like m[0] can be reached
 * directly. Sorting goes through the shared COMPARATOR: label first, then the negated isLocal
 * comparison, then compareEntity.
 */
package com.jalteza.debug;

import bsh.EvalError;
import bsh.Interpreter;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ArrayUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class DebugMachines extends DebugCollection
{
	/**
	 * Lazily filled cache of the repository's Class, loaded by name once and reused.
	 */
	static Class machineRepositoryClass;
	
	static Class loadClass(String name)
	{
		try { return Class.forName(name); }
		catch (ClassNotFoundException exception) {throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);}
	}
	
	private final MachineEntityRepository machineRepository;
	
	
	public DebugMachines(Context context, Interpreter beanShell)
	{
		super(context, beanShell);
		// When getService returns null the repository stays null; find() then returns the empty
		// array, and a note is printed if an interpreter is present.
		this.machineRepository = (MachineEntityRepository) context.getService(machineRepositoryClass == null ? (machineRepositoryClass = loadClass("com.jalteza.domain.identity.MachineEntityRepository")) : machineRepositoryClass);
		if (this.machineRepository == null && beanShell != null) beanShell.println("Context does not contain a MachineEntityRepository; debug functionality will be impaired.");
	}
	
	
	public static final Comparator COMPARATOR = new MyComparator();
	
	private static final MachineEntity[] EMPTY_MACHINE_ENTITY_ARRAY = new MachineEntity[0];
	
	/**
	 * The zero-length prototype makes toArray allocate a new MachineEntity[], which alone is
	 * sorted and returned.
	 */
	public static MachineEntity[] sort(Collection machineCollection)
	{
		MachineEntity[] machines = (MachineEntity[]) machineCollection.toArray(EMPTY_MACHINE_ENTITY_ARRAY);
		Arrays.sort(machines, COMPARATOR);
		return machines;
	}
	
	public Object[] find()
	{
		return this.machineRepository == null ? EMPTY_MACHINE_ENTITY_ARRAY : sort(this.machineRepository.find());
	}
	
	public Object find(Identifier machineId)
	{
		return this.machineRepository.find(machineId);
	}
	
	protected Object[] getArrayPrototype()
	{
		return EMPTY_MACHINE_ENTITY_ARRAY;
	}
	
	
	public String toStringBrief(Identifier machineId)
	{
		if (machineId == null) return "null";
		
		MachineEntity machine = this.machineRepository.find(machineId);
		
		return machine == null ? machineId.toString() : toStringBrief(machine);
	}
	
	/**
	 * The machine must be non-null; a null label falls back to the id's toString.
	 */
	public String toStringBrief(MachineEntity machine)
	{
		String string = machine.getLabel();
		if (string == null) string = machine.getId().toString();
		return string;
	}
	
	public String toStringBrief(List machineList)
	{
		String string;
		if (machineList == null || machineList.isEmpty())
		{
			string = "<none>";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			for (int i=0; i<machineList.size(); i++)
			{
				if (i > 0) buffer.append(", ");
				buffer.append(toStringBrief((MachineEntity) machineList.get(i)));
			}
			string = buffer.toString();
		}
		return string;
	}
	
	public String toStringRaw(MachineEntity machine)
	{
		StringBuffer buffer = new StringBuffer(200);
		buffer.append("Machine:");
		buffer.append("\n   machineId:         ").append(machine.getId());
		buffer.append("\n   emailChallengeKey: ").append(machine.getEmailChallengeKey());
		// Resolves the owner id through Debug.identities, which shows a display name, label, email
		// or the bare id.
		buffer.append("\n   identity:          ").append(Debug.identities.toStringBrief(machine.getIdentityId()));
		buffer.append("\n   isLocal:           ").append(machine.isLocal());
		buffer.append("\n   label:             ").append(machine.getLabel());
		buffer.append("\n   publicKey:         ").append(ArrayUtils.byteArrayToHexString(machine.getPublicKey()));
		buffer.append("\n   status:            ").append(machine.getStatus());
		buffer.append("\n   versionLabel:      ").append(machine.getVersionLabel());
		return buffer.toString();
	}
	
	public String toStringRaw(MachineEntity[] machines)
	{
		StringBuffer buffer = new StringBuffer(200);
		for (int i=0; i<machines.length; i++)
		{
			if (i > 0) buffer.append('\n');
			buffer.append(toStringRaw(machines[i]));
		}
		return buffer.toString();
	}
	
	public String toStringSynopsis(MachineEntity machine) throws EvalError
	{
		return toStringSynopsis(new MachineEntity[] {machine});
	}
	
	public String toStringSynopsis(MachineEntity[] machines) throws EvalError
	{
		// After this, m[0], m[1] and so on address these machines in BeanShell, as the row tags
		// show.
		if (super.beanShell != null) super.beanShell.set("m", machines);
		
		StringBuffer buffer = new StringBuffer(200);
		
		buffer.append("       Machine ID             Label                            Identity\n");
		buffer.append("       ---------------------- -------------------------------- ---------------------------------------------");
		
		if (machines.length == 0)
		{
			buffer.append("\n       <none>");
		}
		else
		{
			for (int i=0; i<machines.length; i++)
			{
				MachineEntity machine = machines[i];
				buffer.append('\n').append(padLeft("m[" + i + ']', 6)).append(' ');
				if (machine == null)
				{
					buffer.append("<none>");
				}
				else
				{
					buffer.append(machine.getId());
					buffer.append(' ').append(padRight(machine.getLabel(), 32));
					// The owner name goes last and is trimmed, so no whitespace trails the row;
					// one repository lookup is made per row.
					buffer.append(' ').append(padRight(Debug.identities.toStringBrief(machine.getIdentityId()), 45).trim());
				}
			}
		}
		return buffer.toString();
	}
	
	
	private static class MyComparator implements Comparator
	{
		public int compare(Object one, Object two)
		{
			MachineEntity o1 = (MachineEntity) one;
			MachineEntity o2 = (MachineEntity) two;
			int result = 0;
			if (o1 != null && o2 != null)
			{
				result = compareString(o1.getLabel(), o2.getLabel());
				if (result == 0)
				{
					// The minus sign reverses whatever order compareBoolean gives for isLocal, so
					// machines with equal labels sort in the opposite order on that flag.
					result = -compareBoolean(o1.isLocal(), o2.isLocal());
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
