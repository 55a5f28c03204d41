/*
 * Tests SimulateStack's local-variable setup, the guards created by conditional jumps and joined
 * at labels, and how calls pop and push graphs. It also tests how PreWork.deleteLoop replaces a
 * loop with one BlackBoxInsn whose outputs share a single merged graph. Instructions are fed to
 * invokeInsn by hand or taken from compiled classes.
 */
package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class SimulateStackTest {

	/**
	 * The compiled method of that name, as SimulateStack.main reads it.
	 */
	static MethodNode method(Class<?> type, String name) throws Exception {
		// Reads the class file from its own package's resources with no parsing flags set. It
		// returns the first method with the name, or throws AssertionError when none matches.
		ClassNode classNode = new ClassNode();
		new ClassReader(type.getResourceAsStream(type.getSimpleName() + ".class")).accept(classNode, 0);
		for (MethodNode method : classNode.methods) {
			if (method.name.equals(name)) {
				return method;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void setupGivesThisAndOneGraphPerParameter() {
		SimulateStack ss = new SimulateStack();
		ss.setup(new MethodNode(Opcodes.ACC_PUBLIC, "m", "(Ljava/lang/String;I)V", null, null));
		// The public method gets slot 0 for this, and the String and int take slots 1 and 2.
		assertEquals(Set.of(0, 1, 2), ss.localVariables.keySet());
		assertTrue(ss.localVariables.get(0).getRoot().isThis);
		assertTrue(ss.localVariables.get(1).getRoot().isParameter);
		assertTrue(ss.localVariables.get(2).getRoot().isParameter);
	}

	@Test
	public void compareJumpGuardsTheFallThroughUntilItsLabel() {
		SimulateStack ss = new SimulateStack();
		ss.setup(new MethodNode(Opcodes.ACC_PUBLIC, "m", "(II)V", null, null));
		LabelNode end = new LabelNode();
		compareAndJump(ss, end);
		// The IF_ICMPLE creates one guard named after its target label, and ggMap holds that
		// guard's graph with a guard node as root.
		assertEquals(1, ss.currentGuards.size());
		Guard guard = ss.currentGuards.iterator().next();
		assertEquals(end.getLabel().toString(), guard.label);
		assertTrue(ss.ggMap.get(guard).getRoot().isGuard);
		ss.invokeInsn(new LdcInsnNode("then"), 3);
		// Reaching the jump's label ends the guard.
		ss.invokeInsn(end, 4);
		assertTrue(ss.currentGuards.isEmpty());
	}

	/**
	 * IF_ICMPLE on the two int parameters
	 */
	private static void compareAndJump(SimulateStack ss, LabelNode label) {
		// Loads both int parameters and compares them; the instruction number given is 0 each
		// time.
		ss.invokeInsn(new VarInsnNode(Opcodes.ILOAD, 1), 0);
		ss.invokeInsn(new VarInsnNode(Opcodes.ILOAD, 2), 0);
		ss.invokeInsn(new JumpInsnNode(Opcodes.IF_ICMPLE, label), 0);
	}

	@Test
	public void ifElseRunsTheElseUnderTheCounterGuardAndJoinsWithout() {
		SimulateStack ss = new SimulateStack();
		ss.setup(new MethodNode(Opcodes.ACC_PUBLIC, "m", "(II)V", null, null));
		LabelNode otherwise = new LabelNode(), end = new LabelNode();
		compareAndJump(ss, otherwise);
		// The GOTO ends the then-branch. At the otherwise label the guard flips to its counter
		// branch, and at end it is cleared.
		ss.invokeInsn(new JumpInsnNode(Opcodes.GOTO, end), 0);
		ss.invokeInsn(otherwise, 0);
		assertEquals(1, ss.currentGuards.size());
		assertTrue(ss.currentGuards.iterator().next().branch);
		ss.invokeInsn(end, 0);
		assertTrue(ss.currentGuards.isEmpty());
	}

	@Test
	public void compoundConditionJoinsWithoutGuards() {
		SimulateStack ss = new SimulateStack();
		ss.setup(new MethodNode(Opcodes.ACC_PUBLIC, "m", "(II)V", null, null));
		LabelNode end = new LabelNode();
		compareAndJump(ss, end);
		// Two jumps to the same label, as a compound condition compiles, are both cleared at that
		// label.
		compareAndJump(ss, end);
		ss.invokeInsn(end, 0);
		assertTrue(ss.currentGuards.isEmpty());
	}

	/**
	 * Pushes three parameter graphs, enough for a receiver and one argument, and reports whether
	 * the call's result root is marked compact.
	 */
	private static boolean compact(int opcode, String owner, String name, String desc) {
		SimulateStack ss = new SimulateStack();
		for (int i = 0; i < 3; i++) {
			ss.stack.push(DFGraphUtil.generateParaDFGraph());
		}
		ss.invokeInsn(new MethodInsnNode(opcode, owner, name, desc), 0);
		return ss.stack.peek().getRoot().isCompactStat;
	}

	@Test
	public void onlyMapGetIsCompact() {
		String get = "(Ljava/lang/Object;)Ljava/lang/Object;";
		// Only Map.get called through INVOKEINTERFACE counts; HashMap.get called virtually and
		// Map.remove do not.
		assertTrue(compact(Opcodes.INVOKEINTERFACE, "java/util/Map", "get", get));
		assertFalse(compact(Opcodes.INVOKEVIRTUAL, "java/util/HashMap", "get", get));
		assertFalse(compact(Opcodes.INVOKEINTERFACE, "java/util/Map", "remove", get));
	}

	@Test
	public void staticCallPopsItsArgumentsOnlyAndPushesItsResult() {
		SimulateStack ss = new SimulateStack();
		// Slot 0 is this, so three values are pushed; Math.max pops only slots 1 and 2 and leaves
		// this plus the result, size 2.
		ss.setup(new MethodNode(Opcodes.ACC_PUBLIC, "m", "(II)I", null, null));
		ss.invokeInsn(new VarInsnNode(Opcodes.ILOAD, 0), 0);
		ss.invokeInsn(new VarInsnNode(Opcodes.ILOAD, 1), 1);
		ss.invokeInsn(new VarInsnNode(Opcodes.ILOAD, 2), 2);
		ss.invokeInsn(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/Math", "max", "(II)I"), 3);
		assertEquals(2, ss.stack.size());
		DFNode result = ss.stack.peek().getRoot();
		// The result node takes the instruction number passed in, 3.
		assertEquals(3, result.generateInsNum);
		assertTrue(ss.localVariables.get(1).getRoot().outNodes.contains(result));
		assertTrue(ss.localVariables.get(2).getRoot().outNodes.contains(result));
		assertFalse(ss.localVariables.get(0).getRoot().outNodes.contains(result));
		// nanoTime takes no arguments, so the stack only grows by its result, to 3.
		ss.invokeInsn(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "nanoTime", "()J"), 4);
		assertEquals(3, ss.stack.size());
		assertEquals(4, ss.stack.peek().getRoot().generateInsNum);
	}

	@Test
	public void loopWithContinueBecomesOneBlackBox() throws Exception {
		PreWork pw = new PreWork();
		// In skip, the continue also jumps back to the loop head, yet the whole loop still becomes
		// one box. Its inputs are slots 1–4 (s, n, r, i), and its only output is slot 3 (r).
		pw.deleteLoop(method(Loop.class, "skip").instructions);
		List<BlackBoxInsn> boxes = new ArrayList<>();
		for (AbstractInsnNode insn : pw.newInsnList) {
			if (insn instanceof BlackBoxInsn) {
				boxes.add((BlackBoxInsn) insn);
			}
		}
		assertEquals(1, boxes.size());
		assertEquals(Set.of(1, 2, 3, 4), boxes.get(0).inputs);
		assertEquals(Set.of(3), boxes.get(0).outputs);
	}

	@Test
	public void loopBecomesOneBlackBoxMergedIntoItsOutputSlots() throws Exception {
		MethodNode method = method(Loop.class, "repeat");
		PreWork pw = new PreWork();
		// In repeat, the box reads slots 1, 2, 3 and 5 (s, n, r, i) and writes slots 3 and 4 (r,
		// last). The concat inside the loop disappears with it.
		pw.deleteLoop(method.instructions);
		List<BlackBoxInsn> boxes = new ArrayList<>();
		int calls = 0;
		for (AbstractInsnNode insn : pw.newInsnList) {
			if (insn instanceof BlackBoxInsn) {
				boxes.add((BlackBoxInsn) insn);
			} else if (insn instanceof MethodInsnNode) {
				calls++;
			}
		}
		assertEquals(1, boxes.size());
		// only the concat after the loop is left
		assertEquals(1, calls);
		BlackBoxInsn box = boxes.get(0);
		assertEquals(Set.of(1, 2, 3, 5), box.inputs);
		assertEquals(Set.of(3, 4), box.outputs);

		SimulateStack ss = new SimulateStack();
		ss.setup(method);
		List<DFNode> inputRoots = new ArrayList<>();
		int line = 0;
		// The input roots are taken just before the box runs, since running it replaces slots 3
		// and 4.
		for (AbstractInsnNode insn : pw.newInsnList) {
			if (insn == box) {
				for (int slot : box.inputs) {
					inputRoots.add(ss.localVariables.get(slot).getRoot());
				}
			}
			// line counts every instruction, so the box's node gets its index in newInsnList.
			ss.invokeInsn(insn, line++);
		}
		DFGraph merged = ss.localVariables.get(3);
		// After the box, both output slots hold one merged graph, and each input root has an edge
		// to that graph's root.
		assertSame(merged, ss.localVariables.get(4));
		assertEquals(pw.newInsnList.indexOf(box), merged.getRoot().generateInsNum);
		for (DFNode root : inputRoots) {
			assertTrue(root.outNodes.contains(merged.getRoot()));
		}
	}
}
