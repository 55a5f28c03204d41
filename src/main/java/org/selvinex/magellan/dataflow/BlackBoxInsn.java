/*
 * An ASM instruction node that carries sets of input and output integers instead of bytecode; it
 * emits nothing when visited, reports type -1, and its clone is null.
 */
package org.selvinex.magellan.dataflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;

public class BlackBoxInsn extends AbstractInsnNode {

	protected BlackBoxInsn(int opcode) {
		super(opcode);
	}

	Set<Integer> inputs = new HashSet<Integer>();
	Set<Integer> outputs = new HashSet<Integer>();
	
	@Override
	public void accept(MethodVisitor methodVisitor) {
		
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public AbstractInsnNode clone(Map clonedLabels) {
		return null;
	}

}
