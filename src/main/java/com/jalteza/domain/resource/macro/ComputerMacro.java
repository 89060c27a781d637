package com.jalteza.domain.resource.macro;

import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

/**
 * Displays the name of the current computer.
 */
public class ComputerMacro extends ResourceMacro {
	public static final String NAME = "computer";

	public ComputerMacro() {
		super(NAME);
	}
	
	/**
	 * Adds the display name of the current computer.
	 * @param evalContext Context used for evaluation
	 * @throws EvaluationException
	 */
	public void evaluate(EvaluationContext evalContext)
			throws EvaluationException {
		// The machine is looked up through the context's repository on every evaluation; nothing
		// is cached.
		final Context context = evalContext.getContext();
		final MachineEntityRepository machineRepository = (MachineEntityRepository) context.getService(MachineEntityRepository.class);
		final MachineEntity localMachine = machineRepository.findLocalMachine();
		// The label, not an identifier, is what the user sees.
		final String machineName = localMachine.getLabel();
		evalContext.addText(machineName);
	}
}
