/*
 * Rewrites a method's bytecode with ASM so that chosen instructions become loops over a map and
 * other values are printed while the method runs. identifyLineNumToExplore inverts the data-flow
 * graph passed to setGraph and follows its out-edges to collect the instruction indices of compact
 * nodes. modifyToAddLoop takes instruction indices plus region, node and live-variable maps and
 * edits the InsnList in place. Each index in its set gets a loop header from
 * addCommonExplorerStart, and other region instructions get println calls around them. At the end
 * every open loop is closed, innermost first, and the method is made to return the string "1". The
 * counters nextLocal and roundToShow are shared by these steps and only grow.
 */
package org.selvinex.magellan.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class MapExplorer {

	/**
	 * Set only through setGraph; getFirstLineNum reads its outNodes, so setGraph must run before
	 * identifyLineNumToExplore.
	 */
	DFGraph graph;
	/**
	 * Maps each node to the nodes that have an edge into it; filled by invertGraph and only added
	 * to afterwards.
	 */
	Map<DFNode, Set<DFNode>> invertedGraph = new HashMap<>();
	DFNode startNode;

	public void setGraph(DFGraph graph) {
		this.graph = graph;
		startNode = graph.getRoot();
	}

	/**
	 * Builds a key only for nodes that appear as an edge target, so nodes that no edge reaches
	 * never become keys. For example A->{B,C} and D->{B} give B->{A,D} and C->{A}.
	 */
	private void invertGraph(DFGraph graph) {
		for (Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			DFNode srcNode = entry.getKey();
			Set<DFNode> dstNodes = entry.getValue();
			for (DFNode node : dstNodes) {
				// The first time a target is seen it gets a new set; after that the source is
				// added to the existing set, and the set ignores a repeated edge.
				if (!invertedGraph.containsKey(node)) {
					Set<DFNode> valueNodes = new HashSet<>();
					valueNodes.add(srcNode);
					invertedGraph.put(node, valueNodes);
				} else {
					Set<DFNode> valueNodes = invertedGraph.get(node);
					valueNodes.add(srcNode);
				}
			}
		}
	}

	/**
	 * Debug dump: prints each target once, then each of its sources with the source's instruction
	 * index and compact flag.
	 */
	public void display() {
		System.out.println("invertedGraph:");
		for (Entry<DFNode, Set<DFNode>> entry : invertedGraph.entrySet()) {
			System.out.println("key: " + entry.getKey().id + ", type: "
					+ entry.getKey().getType());
			for (DFNode node : entry.getValue()) {
				System.out
						.println("value: " + node.id + ", type: "
								+ node.getType() + ", lineNum: "
								+ node.generateInsNum + ", isCompact: "
								+ node.isCompactStat);
			}
		}
	}

	/**
	 * Collects the members of every value set of the inverted graph whose set object is not itself
	 * a key of that map.
	 */
	private Set<DFNode> getNodeWithoutChild() {
		Set<DFNode> result = new HashSet<>();
		for (Entry<DFNode, Set<DFNode>> entry : invertedGraph.entrySet()) {
			System.out.println("I am here");
			if (!invertedGraph.containsKey(entry.getValue())) {
				result.addAll(entry.getValue());
			}
		}
		return result;
	}

	/**
	 * Depth-first walk along outgoing edges that stops at compact nodes and returns their
	 * generateInsNum. A non-compact child adds nothing itself and only passes on what its own
	 * children give. Every node reached needs an entry in outNodes for the loop to have a set to
	 * iterate.
	 */
	private Set<Integer> getFirstLineNum(DFNode node) {
		Set<Integer> result = new HashSet<>();
		for (DFNode child : graph.outNodes.get(node)) {
			if (child.isCompactStat) {
				result.add(child.generateInsNum);
			} else {
				result.addAll(getFirstLineNum(child));
			}
		}
		return result;
	}

	/**
	 * Order matters here: the inversion must exist before getNodeWithoutChild reads it. The result
	 * is the union of the instruction indices found from every node that method returns.
	 */
	public Set<Integer> identifyLineNumToExplore() {
		Set<Integer> result = new HashSet<>();
		invertGraph(graph);
		Set<DFNode> childs = getNodeWithoutChild();
		for (DFNode child : childs) {
			System.out.println("get one child");
			result.addAll(getFirstLineNum(child));
		}
		return result;
	}

	/**
	 * Reads the slot number of the local-variable instruction at the given index; the cast fails
	 * if that instruction is not a VarInsnNode.
	 */
	private int getOutputLocation(int storeInsnLineNum,
			List<AbstractInsnNode> originalInsnList) {
		VarInsnNode varInsn = (VarInsnNode) originalInsnList
				.get(storeInsnLineNum);
		return varInsn.var;
	}

	private int getOutputLocationForList(int storeInsnLineNum,
			InsnList originalInsnList) {
		VarInsnNode varInsn = (VarInsnNode) originalInsnList
				.get(storeInsnLineNum);
		return varInsn.var;
	}

	/**
	 * Next free local-variable slot for injected code. modifyToAddLoop first moves it past the
	 * method's own maxLocals, each loop header then takes three slots and each printed value one
	 * slot.
	 */
	int nextLocal = 0;
	/**
	 * Counter baked into each loop header as a constant, so the first header prints "round: 0",
	 * the second "round: 1", and so on.
	 */
	int roundToShow = 0;

	/**
	 * Emits a loop header after currentNode. The loop body is whatever instructions follow until
	 * addCommonExplorerEnd adds the back jump and the end label. The returned block keeps both
	 * labels so they can be paired up later.
	 */
	private ExplorerBlock addCommonExplorerStart(InsnList realInsnList,
			int outPutLoc, AbstractInsnNode currentNode, int regionId,
			boolean showValue, int nodeId) {
		ExplorerBlock eb = new ExplorerBlock();
		InsnList newInsnList = new InsnList();

		// Slot 0 is loaded as the receiver of the field read, so the rewritten method must be an
		// instance method of a class with a Map field named macTable.
		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, 0));
		newInsnList.add(new FieldInsnNode(Opcodes.GETFIELD,
				"org/selvinex/magellan/asm/SimpleTest", "macTable",
				"Ljava/util/Map;"));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Map", "entrySet", "()Ljava/util/Set;"));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Set", "iterator", "()Ljava/util/Iterator;"));
		// Slots used: nextLocal holds the iterator, nextLocal+1 the entry, nextLocal+2 the key.
		newInsnList.add(new VarInsnNode(Opcodes.ASTORE, nextLocal));
		LabelNode start = new LabelNode();
		newInsnList.add(start);
		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Iterator", "hasNext", "()Z"));
		LabelNode end = new LabelNode();

		// When the iterator is exhausted control jumps to the end label, which is only placed into
		// the list by addCommonExplorerEnd.
		newInsnList.add(new JumpInsnNode(Opcodes.IFEQ, end));

		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Iterator", "next", "()Ljava/lang/Object;"));
		// Map keys and values are cast to String because the code below prints them through
		// println(String).
		newInsnList.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/Map$Entry"));
		newInsnList.add(new VarInsnNode(Opcodes.ASTORE, nextLocal + 1));//entry

		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal + 1));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Map$Entry", "getKey", "()Ljava/lang/Object;"));
		newInsnList.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
		newInsnList.add(new VarInsnNode(Opcodes.ASTORE, nextLocal + 2)); //key

		/*
		 * print round
		 */

		newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
				"java/lang/System", "out", "Ljava/io/PrintStream;"));
		// The round number and region id are added as literal strings when the code is generated,
		// so every pass of this loop prints the same numbers.
		newInsnList.add(new LdcInsnNode("round: "
				+ String.valueOf(roundToShow)));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
				"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));

		newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
				"java/lang/System", "out", "Ljava/io/PrintStream;"));
		newInsnList.add(new LdcInsnNode("regionId: "
				+ String.valueOf(regionId)));
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
				"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));

		/*
		 * print key
		 */
		newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
				"java/lang/System", "out", "Ljava/io/PrintStream;"));
		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal+2)); //key
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
				"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));

		newInsnList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal + 1));//entry
		newInsnList.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
				"java/util/Map$Entry", "getValue", "()Ljava/lang/Object;"));
		newInsnList.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
		// The entry's value goes into the slot written by the store that modifyToAddLoop removes,
		// so the original code after the loop reads the map value in place of the one it computed.
		newInsnList.add(new VarInsnNode(Opcodes.ASTORE, outPutLoc));
		
		if (showValue) {
			newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
					"java/lang/System", "out", "Ljava/io/PrintStream;"));
			newInsnList.add(new LdcInsnNode("out:"));
			newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
					"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));

			/*
			 * print nodeId
			 */
			newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
					"java/lang/System", "out", "Ljava/io/PrintStream;"));
			newInsnList.add(new LdcInsnNode("nodeId: " + String.valueOf(nodeId)));
			newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
					"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));


			newInsnList.add(new FieldInsnNode(Opcodes.GETSTATIC,
					"java/lang/System", "out", "Ljava/io/PrintStream;"));
			newInsnList.add(new VarInsnNode(Opcodes.ALOAD, outPutLoc));
			newInsnList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
					"java/io/PrintStream", "println", "(Ljava/lang/String;)V"));
		}
		// Inserted after currentNode while that node is still in the list; the caller removes
		// currentNode only afterwards because it is the anchor for the insertion.
		realInsnList.insert(currentNode, newInsnList);
		eb.startNode = start;
		eb.endNode = end;
		// Reserves the three slots used above (iterator, entry, key) so that a later or nested
		// loop does not overwrite them.
		nextLocal += 3;
		roundToShow++;
		return eb;
	}

	/**
	 * Closes a loop opened by addCommonExplorerStart: jumps back to the hasNext test and places
	 * the end label that the exit jump targets. The roundToShow argument is not used.
	 */
	private void addCommonExplorerEnd(InsnList newInsnList,
			LabelNode startNode, LabelNode endNode, int roundToShow) {
		newInsnList.add(new JumpInsnNode(Opcodes.GOTO, startNode));
		newInsnList.add(endNode);
	}

	/**
	 * Removes the last three instructions of the list and throws an exception if fewer than three
	 * are left.
	 */
	private void removePreviousThreeInsns(InsnList newInsnList) {
		newInsnList.remove(newInsnList.getLast());
		newInsnList.remove(newInsnList.getLast());
		newInsnList.remove(newInsnList.getLast());
	}

	/**
	 * Copies an instruction unless it is an ARETURN or a stack-map frame.
	 */
	private void addOriginalInsn(AbstractInsnNode insnNode,
			InsnList newInsnList) {
		if (insnNode instanceof InsnNode) {
			if (insnNode.getOpcode() == Opcodes.ARETURN) {
				return;
			}
		}else if (insnNode instanceof FrameNode){
			return;
		}
		newInsnList.add(insnNode);
	}

	/**
	 * Pushes the constant string "1" and returns it, so the rewritten method must return an object
	 * reference.
	 */
	private void addReturn(InsnList newInsnList) {
		newInsnList.add(new LdcInsnNode("1"));
		newInsnList.add(new InsnNode(Opcodes.ARETURN));
	}

	public void modifyToAddLoop(InsnList originalInsnList,
			Set<Integer> lineNums, int maxLocals,
			Map<Integer, Integer> lineNum2RegionId,
			Map<Integer, Integer> lineNum2RegionType,
			Map<Integer, Set<Integer>> lineNum2ELVs,
			Map<Integer, Integer> lineNum2NodeId,
			Map<Integer, Integer> varLoc2NodeId) {
		// Moves the free-slot counter past the method's own locals, so injected variables never
		// share a slot with the original code.
		nextLocal += maxLocals;
		ExplorerBlock eb;
		Stack<ExplorerBlock> blocks = new Stack<>();
		// Takes a snapshot of the list before editing it, so index i always refers to the original
		// instruction order even as instructions are inserted and removed.
		List<AbstractInsnNode> tempList = new ArrayList<>();
		Iterator<AbstractInsnNode> ite = originalInsnList.iterator();
		int k = 0;
		while (ite.hasNext()) {
			AbstractInsnNode insn = ite.next();
			System.out.println(String.valueOf(k++) + " " + insn.toString());
			tempList.add(insn);
		}
		// The final instruction is never visited here; it is removed after the loop.
		for (int i = 0; i < tempList.size() - 1; i++) {
			if (lineNums.contains(i)) {
				int regionId = lineNum2RegionId.get(i);
				int regionType = lineNum2RegionType.get(i);
				int nodeId = lineNum2NodeId.get(i);
				boolean showValue = false;
				if (regionType == RegionUtil.isInputAndOutput) {
					showValue = true;
				}
				AbstractInsnNode insnNode = tempList.get(i);
				// The instruction two places after a chosen one must be a local-variable store;
				// its slot becomes the output slot that the loop header fills from the map.
				int storeInsnLineNum = i + 2;
				VarInsnNode varInsn = (VarInsnNode) tempList
						.get(storeInsnLineNum);
				int outPutLoc = varInsn.var;
				// drop the three instructions in front of this one
				originalInsnList.remove(tempList.get(i - 3));
				originalInsnList.remove(tempList.get(i - 2));
				originalInsnList.remove(tempList.get(i - 1));

				// For a chosen index i, say 10, instructions 7 to 9 are already removed at this
				// point. The header is inserted after instruction 10, and then 10, 11 and 12 are
				// removed.
				eb = addCommonExplorerStart(originalInsnList,outPutLoc, insnNode, regionId, showValue, nodeId);
				originalInsnList.remove(insnNode);
				originalInsnList.remove(tempList.get(i + 1));
				originalInsnList.remove(tempList.get(i + 2));
				blocks.push(eb);
				// Together with the loop's own increment this moves i to the first instruction
				// after the removed store, 13 in the example above.
				i = i + 2; //skip out of this block and go to next block
			} else {
				/*
				 * check whether add output part
				 */
				AbstractInsnNode insnNode = tempList.get(i);
				System.out.println(insnNode.getOpcode());
				// Instructions that are not chosen but belong to a region get print code around
				// them; any other instruction is left unchanged.
				if (lineNum2RegionId.containsKey(i)) {
					int regionId = lineNum2RegionId.get(i);
					int regionType = lineNum2RegionType.get(i);
					System.out.println("lineNum to show value: " + i);
					if (regionType == RegionUtil.isInputAndOutput) {
						System.out.println("we are here !!!!!!!");
						/*
						 * find the location of external live variable
						 */
						Set<Integer> getLocFromThisSet = new HashSet<>();
						// A region marked as both input and output must be at a method call, or
						// the cast fails.
						MethodInsnNode methodInsn = (MethodInsnNode) insnNode;
						int inputNum = DescriptorAnalyzer
								.getInputNum(methodInsn.desc);
						System.out.println("desc: " + methodInsn.desc);
						System.out.println("inputNum: " + inputNum);
						Set<Integer> externalLVs = lineNum2ELVs.get(i);
						// Scans the inputNum + 1 instructions just before the call (inputNum for a
						// static call, which has no receiver), each of which must be a VarInsnNode.
						// With inputNum 2 these are i-1, i-2 and i-3.
						int receiverNum = methodInsn.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1;
						for (int n = 0; n < inputNum + receiverNum; n++) {
							System.out.println("get var");
							VarInsnNode varInsn = (VarInsnNode) tempList
									.get(i - (n + 1));
							int varLoc = varInsn.var;
							// Only slots listed as external live variables for this instruction
							// are printed; other arguments are skipped, and a slot loaded twice is
							// kept once by the set.
							if (externalLVs.contains(varLoc)) {
								System.out.println("add to getLocFromThisSet");
								getLocFromThisSet.add(varLoc);
							}
						}
						/*
						 * add before line
						 */
						InsnList beforePrintList = new InsnList();
						beforePrintList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						beforePrintList.add(new LdcInsnNode("regionId: "
								+ String.valueOf(regionId)));
						beforePrintList.add(new MethodInsnNode(
								Opcodes.INVOKEVIRTUAL, "java/io/PrintStream",
								"println", "(Ljava/lang/String;)V"));
						
						for (int var : getLocFromThisSet) {
							beforePrintList.add(new FieldInsnNode(Opcodes.GETSTATIC,
									"java/lang/System", "out",
									"Ljava/io/PrintStream;"));
							// Prints the node id mapped to the slot, or "null" when varLoc2NodeId
							// has no entry for it.
							beforePrintList.add(new LdcInsnNode("nodeId: " + varLoc2NodeId.get(var)));
							beforePrintList.add(new MethodInsnNode(
									Opcodes.INVOKEVIRTUAL, "java/io/PrintStream",
									"println", "(Ljava/lang/String;)V"));
						
							
							beforePrintList.add(new FieldInsnNode(Opcodes.GETSTATIC,
									"java/lang/System", "out",
									"Ljava/io/PrintStream;"));
							beforePrintList.add(new VarInsnNode(Opcodes.ALOAD, var));
							beforePrintList.add(new MethodInsnNode(
									Opcodes.INVOKEVIRTUAL, "java/io/PrintStream",
									"println", "(Ljava/lang/String;)V"));
						}
						// Argument prints go before the call so that they run while the argument
						// loads are already on the stack; the prints leave the stack as they found
						// it.
						originalInsnList.insertBefore(insnNode, beforePrintList);
						InsnList printList = new InsnList();
						// The call's result is taken from the stack into a new slot so it can be
						// printed.
						printList.add(new VarInsnNode(Opcodes.ASTORE, nextLocal));
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new LdcInsnNode("out:"));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));
						
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new LdcInsnNode("nodeId: " + String.valueOf(lineNum2NodeId.get(i))));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));
						
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));
						originalInsnList.insert(insnNode, printList);
						
						// The new slot is used only by this instruction's prints, so the counter
						// moves on.
						nextLocal++;
					} else {
						// For other region types the value on top of the stack after this
						// instruction is saved, then printed with its region id and node id.
						// "out:" is printed first only when the region is output-only.
						InsnList printList = new InsnList();
						printList.add(new VarInsnNode(Opcodes.ASTORE, nextLocal));
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new LdcInsnNode("regionId: " + String.valueOf(regionId)));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));

						if (regionType == RegionUtil.isOnlyOutput) {
							printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
									"java/lang/System", "out",
									"Ljava/io/PrintStream;"));
							printList.add(new LdcInsnNode("out:"));
							printList.add(new MethodInsnNode(
									Opcodes.INVOKEVIRTUAL, "java/io/PrintStream",
									"println", "(Ljava/lang/String;)V"));
						}
						
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new LdcInsnNode("nodeId: " + String.valueOf(lineNum2NodeId.get(i))));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));
						
						printList.add(new FieldInsnNode(Opcodes.GETSTATIC,
								"java/lang/System", "out",
								"Ljava/io/PrintStream;"));
						printList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal));
						printList.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
								"java/io/PrintStream", "println",
								"(Ljava/lang/String;)V"));
						// the value goes back on the stack for the original code after it
						printList.add(new VarInsnNode(Opcodes.ALOAD, nextLocal));
						
						// Inserted directly after the instruction, so the saved value is the one
						// that instruction left on the stack.
						originalInsnList.insert(insnNode, printList);
						nextLocal++;
					}
				}
				if (insnNode instanceof InsnNode) {
					if (insnNode.getOpcode() == Opcodes.ARETURN) {
						System.out.println("still have return!!!!!!!!!!");
					}
				}
			}
		}

		//remove return
		originalInsnList.remove(originalInsnList.getLast());
		// Loop headers were pushed in the order they appear in the code, so popping closes the
		// most recent header first. Each back jump and end label therefore lands after the ones of
		// loops opened later, which nests the loops.
		while (!blocks.isEmpty()) {
			System.out.println("how many goto");
			eb = blocks.pop();
			addCommonExplorerEnd(originalInsnList, eb.startNode, eb.endNode,
					eb.roundToShow);
		}
		addReturn(originalInsnList);
	}

	/**
	 * Removes every stack-map frame and line-number entry from the list.
	 */
	private void removeAllFrameNode(InsnList originalInsnList) {
		Iterator<AbstractInsnNode> ite = originalInsnList.iterator();
		while (ite.hasNext()) {
			AbstractInsnNode insn = ite.next();
			if (insn instanceof FrameNode || insn instanceof LineNumberNode) {
				originalInsnList.remove(insn);
			}
		}
	}
}
