package org.selvinex.magellan.dataflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;

/**
 * Placeholder node: accept emits nothing, and -1 matches none of ASM's instruction type constants.
 */
public class BlackBoxInsn extends AbstractInsnNode {

	protected BlackBoxInsn(int arg0) {
		super(arg0);
	}

	Set<Integer> inputs = new HashSet<Integer>();
	Set<Integer> outputs = new HashSet<Integer>();
	
	@Override
	public void accept(MethodVisitor arg0) {
		
	}

	@Override
	public int getType() {
		return -1;
	}

	@Override
	public AbstractInsnNode clone(Map arg0) {
		return null;
	}

}
