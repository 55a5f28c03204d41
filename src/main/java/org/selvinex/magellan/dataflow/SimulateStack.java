/*
 * Runs a symbolic pass over one method's bytecode in which each operand-stack entry and local slot
 * holds a DFGraph of what it depends on, rather than a runtime value. invokeInsn dispatches each
 * instruction in order: loads and stores move graphs between localVariables and the stack, calls,
 * field reads, IADD and IF_ICMPLE pop their operands and push a merged graph, and constants push a
 * fresh node. Opcodes not modeled leave the stack untouched. Conditional jumps and labels maintain
 * currentGuards, the branch conditions in force, which graphs built along the way record. setup
 * must run first to seed the locals, and after the last instruction returnTop yields the method's
 * graph, which main then simplifies, partitions, tags by region and uses to rewrite the bytecode.
 */
package org.selvinex.magellan.dataflow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SimulateStack {

	/**
	 * Maps a local slot to the graph last stored there; loads push that same object, so one graph
	 * can sit in a slot and on the stack at once.
	 */
	Map<Integer, DFGraph> localVariables = new HashMap<Integer, DFGraph>();
	Stack<DFGraph> stack = new Stack<DFGraph>();
	Map<Guard, DFGraph> ggMap = new HashMap<Guard, DFGraph>(); // guard-graphNode map
	Map<String, Set<Guard>> labelGuardMap = new HashMap<String, Set<Guard>>(); // label-guards map
	/**
	 * Guards in force at the current instruction; added to graphs created by calls, field reads,
	 * constants, IADD, jumps and black boxes, and changed at IF_ICMPLE and at labels that have
	 * entries in labelGuardMap.
	 */
	Set<Guard> currentGuards = new HashSet<Guard>();

	/**
	 * Set by any GOTO and cleared only inside updateCurrentGuards, so it stays set across labels
	 * with no guard entry until the next label that has one.
	 */
	boolean foundGOTO;

	// add the local variables of functions into the localVariables list
	public void setup(MethodNode methodNode) {
		// add "this"
		localVariables.put(0, DFGraphUtil.generateThisDFGraph());

		// add the parameters's related graph
		int paraNum = DescriptorAnalyzer.getInputNum(methodNode.desc);
		// Parameters take slots 1..paraNum, one slot each, after slot 0 holding this.
		for (int i = 1; i < paraNum + 1; i++) {
			localVariables.put(i, DFGraphUtil.generateParaDFGraph());
		}
	}

	private void invokeVarInsn(int opcode, int local) {
		if (opcode == Opcodes.ALOAD || opcode == Opcodes.ILOAD) {
			System.out.println("aload or iload " + local);
			// A slot never stored or seeded gives null from the map, and null is pushed.
			DFGraph graph = localVariables.get(local);
			stack.push(graph);
		} else if (opcode == Opcodes.ASTORE || opcode == Opcodes.ISTORE) {
			System.out.println("astore or istore " + local);
			DFGraph graph = stack.pop();
			// Tags the root with the slot so getVarLoc2NodeId can map slots back to node ids;
			// other var opcodes leave the stack and locals unchanged.
			graph.getRoot().localVariableIndex = local;
			localVariables.put(local, graph);

		}
	}

	private void invokeMethodInsn(int opcode, String descriptor, String name, String owner, int lineNum) {
		boolean isCompactStat = false;
		if (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKESPECIAL
				|| opcode == Opcodes.INVOKESTATIC) {
			if (opcode == Opcodes.INVOKEVIRTUAL) {
				System.out.println("invokevirtual");
			} else if (opcode == Opcodes.INVOKEINTERFACE) {
				System.out.println("invokeinterface");
			} else if (opcode == Opcodes.INVOKESPECIAL) {
				System.out.println("invokespecial");
			} else if (opcode == Opcodes.INVOKESTATIC) {
				System.out.println("invokestatic");
			}
			// Only Map.get called with java/util/Map as the owner is flagged; the same call with a
			// concrete map class as owner is not.
			if (name.equals("get") && owner.equals("java/util/Map")) {
				isCompactStat = true;
			}
			System.out.println(descriptor);
			int inputNum = DescriptorAnalyzer.getInputNum(descriptor); // "inputNum" doesnot include the caller
			List<DFGraph> graphs = new LinkedList<DFGraph>();
			// Pops the arguments, top first, then the receiver unless the call is static; Map.get
			// with (Ljava/lang/Object;)Ljava/lang/Object; pops two graphs, key then map. A result is
			// pushed even for void descriptors.
			int receiverNum = opcode == Opcodes.INVOKESTATIC ? 0 : 1;
			for (int i = 0; i < inputNum + receiverNum; i++) {
				graphs.add(stack.pop());
				System.out.println("graphs add");
			}
			DFGraph newGraph = DFGraphUtil.merge(graphs);
			if (newGraph == null) {
				// a static call without arguments: its result depends on no value of the method
				newGraph = new DFGraph();
				newGraph.addDFNode(new DFNode(false, false, false));
			}
			newGraph.getRoot().isCompactStat = isCompactStat;
			// generateInsNum is the instruction's position as counted by the caller, not a source
			// line; main counts from 0 over the list it later rewrites.
			newGraph.getRoot().generateInsNum = lineNum;
			newGraph.addGuards(currentGuards);
			stack.push(newGraph);

		}
	}

	private void invokeLdcInsn() {
		// push a constant
		System.out.println("ldc");
		DFGraph constGraph = new DFGraph();
		constGraph.addGuards(currentGuards);
		DFNode constNode = new DFNode(true, false, false);
		constGraph.addDFNode(constNode);
		stack.push(constGraph);
	}

	/**
	 * Only GETFIELD is modeled: the owner graph is copied and extended with a node for the field,
	 * so the read depends on its owner object. PUTFIELD and static field instructions leave the
	 * stack as is.
	 */
	private void invokeFieldInsn(int opcode, int lineNum) {
		if (opcode == Opcodes.GETFIELD) {
			// pop one element
			System.out.println("getfield");
			DFGraph owner = stack.pop();
			DFNode node = new DFNode(false, false, false);
			DFGraph fieldGraph = new DFGraph();
			fieldGraph.clone(owner);
			fieldGraph.extendRoot(node); // elemid = owner.elemid + node
			fieldGraph.addGuards(currentGuards);
			fieldGraph.getRoot().generateInsNum = lineNum;
			stack.push(fieldGraph);
		}
	}

	private void invokeJumpInsn(int opcode, LabelNode label, int lineNum) {
		String labelString = label.getLabel().toString();
		// Only IF_ICMPLE and GOTO are modeled; other conditional jumps neither pop their operands
		// nor add guards.
		if (opcode == Opcodes.IF_ICMPLE) {
			// value1 is the top entry, the right-hand operand of the comparison.
			DFGraph value1 = stack.pop();
			DFGraph value2 = stack.pop();
			List<DFGraph> listGraphs = new LinkedList<DFGraph>();
			listGraphs.add(value1);
			listGraphs.add(value2);
			DFGraph newGraph = DFGraphUtil.merge(listGraphs);
			newGraph.addGuards(currentGuards);
			newGraph.getRoot().generateInsNum = lineNum;
			newGraph.getRoot().isGuard = true;
			Guard g1 = new Guard(labelString);
			Guard g2 = g1.generateCounterGuard();
			// Both guards point at the condition's graph, so either branch can be traced to the
			// values it depended on.
			ggMap.put(g1, newGraph);
			ggMap.put(g2, newGraph);

			// Code that falls through runs under g1 until the target label, where the counter
			// guards stored below are applied.
			currentGuards.add(g1);

			Set<Guard> setGuards = new HashSet<Guard>();
			setGuards.add(g2);
			setGuards.add(g1.generateCounterGuard());
			labelGuardMap.put(labelString, setGuards);

		} else if (opcode == Opcodes.GOTO) {
			foundGOTO = true;
			// A copy: the guards at the jump, not those of the code that follows it.
			Set<Guard> guards = new HashSet<Guard>(currentGuards);
			labelGuardMap.put(labelString, guards);

		}
	}

	// FIXME not all cases that there are two commands having opposite labels
	private Set<Guard> reduceGuardsToOne(Set<Guard> guards) {
		// Keeps one guard per label string, whichever the HashSet yields first; for example {g on
		// L1, h on L1, k on L2} becomes one guard for L1 plus k.
		Set<String> temp = new HashSet<String>();
		Set<Guard> result = new HashSet<Guard>();
		for (Guard g : guards) {
			String labelString = g.label;
			if (temp.contains(labelString)) {
				continue;
			} else {
				temp.add(labelString);
				result.add(g);
			}
		}
		return result;
	}

	/**
	 * Applies the guards stored for a label. With no GOTO since the last such label, the set is
	 * first thinned to one guard per label; after a GOTO all stored guards are kept. Each kept
	 * guard either cancels the current guards it matches or, if it matches none, is added.
	 * Additions wait in tempGuards until the end, so a guard added here cannot cancel another
	 * target guard of the same label.
	 */
	private void updateCurrentGuards(Set<Guard> guards) {
		Set<Guard> targetGuards;
		if (foundGOTO != true) {
			targetGuards = reduceGuardsToOne(guards);
		} else {
			targetGuards = guards;
		}

		// Cleared here so the next label is judged only by GOTOs seen after this one.
		foundGOTO = false;

		Set<Guard> tempGuards = new HashSet<Guard>();
		for (Guard g : targetGuards) {
			boolean canReduce = false;
			// Iterates a copy, as cancelled guards are removed from currentGuards.
			for (Guard cg : new HashSet<Guard>(currentGuards)) {
				if (cg.canReduce(g)) {
					canReduce = true;
					// Every current guard that cancels g is removed, as the branches rejoin here;
					// several jumps to this label, as in a compound condition, leave one each.
					currentGuards.remove(cg);
				}
			}
			if (!canReduce) {
				tempGuards.add(g);
			}
		}

		currentGuards.addAll(tempGuards);
	}

	private void invokeInsn(int opcode, int lineNum) {
		if (opcode == Opcodes.IADD) {
			System.out.println("iadd");
			int inputNum = 2;
			List<DFGraph> graphs = new LinkedList<DFGraph>();
			for (int i = 0; i < inputNum; i++) {
				graphs.add(stack.pop());
			}
			DFGraph newGraph = DFGraphUtil.merge(graphs);
			newGraph.addGuards(currentGuards);
			newGraph.getRoot().generateInsNum = lineNum;
			stack.push(newGraph);
		} else if (opcode == Opcodes.POP) {
			System.out.println("pop");
			stack.pop();
		} else if (opcode == Opcodes.ARETURN) {
			// Leaves the returned graph on the stack, which is what returnTop later pops in main.
			System.out.println("areturn");
		} else if (opcode == Opcodes.ICONST_0) {
			// ICONST_0 is modeled as a constant, like LDC; other constant-pushing opcodes are not.
			invokeLdcInsn();
		}
	}

	private void invokeTypeInsn(int opcode) {
	}

	/**
	 * Models a folded loop: the graphs of all slots read inside are merged into one, and that same
	 * graph object is written to every slot the loop stores to, while the stack is untouched.
	 * Example: inputs {1, 3} and outputs {2} put merge(graph of slot 1, graph of slot 3) into slot
	 * 2.
	 */
	private void invokeBlackBoxInsn(Set<Integer> inputs, Set<Integer> outputs, int lineNum) {
		List<DFGraph> graphs = new LinkedList<DFGraph>();
		for (int iLocalvariable : inputs) {
			DFGraph graph = localVariables.get(iLocalvariable);
			graphs.add(graph);
		}
		DFGraph newGraph = DFGraphUtil.merge(graphs);
		newGraph.addGuards(currentGuards);
		newGraph.getRoot().generateInsNum = lineNum;
		for (int oLocalVariable : outputs) {
			localVariables.put(oLocalVariable, newGraph);
		}
	}

	// if invokeInsn, only need to consider the ones affected by the data flow, do
	// not need to consider control flow related
	public void invokeInsn(AbstractInsnNode insn, int lineNum) {
		if (insn instanceof LdcInsnNode) {
			invokeLdcInsn();
		} else if (insn instanceof MethodInsnNode) {
			MethodInsnNode methodInsn = (MethodInsnNode) insn;
			System.out.println("mmmmmmmm-name: " + methodInsn.name);
			System.out.println("mmmmmmmm-owner: " + methodInsn.owner);
			System.out.println("mmmmmmmm-des: " + methodInsn.desc);

			invokeMethodInsn(methodInsn.getOpcode(), methodInsn.desc, methodInsn.name, methodInsn.owner, lineNum);
		} else if (insn instanceof VarInsnNode) {
			VarInsnNode varInsn = (VarInsnNode) insn;
			invokeVarInsn(varInsn.getOpcode(), varInsn.var);
		} else if (insn instanceof FieldInsnNode) {
			FieldInsnNode fieldInsn = (FieldInsnNode) insn;
			System.out.println("---------owner: " + fieldInsn.owner);
			System.out.println("---------name: " + fieldInsn.name);
			System.out.println("---------des: " + fieldInsn.desc);
			invokeFieldInsn(fieldInsn.getOpcode(), lineNum);
		} else if (insn instanceof JumpInsnNode) {
			JumpInsnNode jumpInsn = (JumpInsnNode) insn;
			LabelNode labelNode = jumpInsn.label;
			invokeJumpInsn(jumpInsn.getOpcode(), labelNode, lineNum);
		} else if (insn instanceof InsnNode) {
			invokeInsn(insn.getOpcode(), lineNum);
		} else if (insn instanceof LabelNode) {
			LabelNode labelNode = (LabelNode) insn;
			String labelString = labelNode.getLabel().toString();
			// Branches rejoin at labels, so only labels targeted by a modeled jump change the
			// guards.
			if (labelGuardMap.containsKey(labelString)) {
				updateCurrentGuards(labelGuardMap.get(labelString));
			}

		} else if (insn instanceof TypeInsnNode) {
			TypeInsnNode typeInsn = (TypeInsnNode) insn;
			System.out.println("tttttttttt-des: " + typeInsn.desc);
			invokeTypeInsn(typeInsn.getOpcode());
		} else if (insn instanceof BlackBoxInsn) {
			// invoke for nested loop handling
			BlackBoxInsn binsn = (BlackBoxInsn) insn;
			invokeBlackBoxInsn(binsn.inputs, binsn.outputs, lineNum);
		}
	}

	public DFGraph returnTop() {
		// java.util.Stack.pop throws EmptyStackException when the stack is empty.
		return stack.pop();
	}

	public static void main(String[] args) throws IOException {
		PreWork pw = new PreWork();
		SimulateStack ss = new SimulateStack();
		AfterWork aw = new AfterWork();

		List<AbstractInsnNode> originalInsnList = null;
		int maxLocals = 0;

		// Read bytecode of classFile
		FileInputStream input = new FileInputStream(args[1]);
		ClassNode classNode = new ClassNode();
		ClassReader cr = new ClassReader(input);
		input.close();
		cr.accept(classNode, 0);

		List<MethodNode> methods = classNode.methods;
		for (MethodNode method : methods) {
			// Only the method named onPacketWithTable is analyzed and rewritten; every other
			// method passes to the output as read.
			if (method.name.equals("onPacketWithTable")) {

				// explore each method
				maxLocals = method.maxLocals;
				// add list {this, param1, ...} into localVariables list
				ss.setup(method);
				// push the DFG into the stack and traverse the whole method
				InsnList insnList = method.instructions;
				List<AbstractInsnNode> newInsns = pw.convert2List(insnList);
				System.out.println("start new insn list without loop");
				originalInsnList = newInsns;
				int originalLineNum = 0;
				for (AbstractInsnNode node : newInsns) {
					System.out.println(originalLineNum++ + " " + node.getOpcode() + " " + node.toString());
				}
				System.out.println("end new insn list without loop");

				// Counting from 0 in the same order as the listing above makes each node's
				// generateInsNum equal its printed index.
				int line = 0;
				for (AbstractInsnNode insn : newInsns) {
					ss.invokeInsn(insn, line++);
				}
				aw.setInsnList(newInsns);

				// get a graph
				DFGraph dfGraph = ss.returnTop();
				dfGraph.display();
				aw.simplifyGraph(dfGraph);
				dfGraph.display();

				// partition
				Partitioner p = new Partitioner();
				// args[3] is parsed as the integer argument of partition; a value that is not a
				// number throws NumberFormatException.
				ArrayList<ArrayList<DFNode>> regions = p.partition(dfGraph.outNodes, Integer.parseInt(args[3]));
				// for each region, if a node does not have any out nodes, then this node is
				// "output" of the region; if the node (a->b) has a source or parent (b->c) which
				// does not belong to this region, then this node (a->b) is "input" of the
				// region.
				for (ArrayList<DFNode> region : regions) {
					System.out.println("get region");
					for (DFNode node : region) {
						System.out.println("inludes: " + node.id);
					}
				}
				RegionUtil.setRegionId(regions, dfGraph);

				Map<Integer, Integer> lineNum2RegionId = RegionUtil.getLineNum2RegionId(dfGraph);
				Map<Integer, Integer> lineNum2RegionType = RegionUtil.getLineNum2RegionType(dfGraph);
				Map<Integer, Set<Integer>> lineNum2ELVs = RegionUtil.getLineNum2ExternalLocalVariables(dfGraph);
				Map<Integer, Integer> lineNum2NodeId = RegionUtil.getLineNum2NodeId(dfGraph);
				Map<Integer, Integer> varLoc2NodeId = RegionUtil.getVarLoc2NodeId(dfGraph);

				MapExplorer me = new MapExplorer();
				me.setGraph(dfGraph);
				Set<Integer> lines = me.identifyLineNumToExplore();
				me.display();
				for (Integer lineNum : lines) {
					System.out.println("lineNum: " + lineNum);
				}

				// The line numbers in these maps index newInsns, which holds the same nodes in the
				// same order as method.instructions, so they locate instructions in the list being
				// rewritten.
				me.modifyToAddLoop(method.instructions, lines, maxLocals, lineNum2RegionId, lineNum2RegionType,
						lineNum2ELVs, lineNum2NodeId, varLoc2NodeId);

				// print the modified instruction list
				Iterator<AbstractInsnNode> ite = method.instructions.iterator();
				System.out.println("explore---------");
				while (ite.hasNext()) {
					AbstractInsnNode insn = ite.next();
					System.out.println(insn.getOpcode() + " " + insn.toString());
				}
			}
		}

		// COMPUTE_FRAMES makes ASM recompute stack map frames and the max stack and locals, which
		// the changed instruction list needs.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		classNode.accept(cw);
		byte[] bytecodes = cw.toByteArray();

		FileOutputStream output = new FileOutputStream(args[2]);
		output.write(bytecodes);
		output.flush();
		output.close();

	}

}
