/*
 * Drives SimulateStack over SimpleTest.onPacketWithTable one instruction at a time, then
 * simplifies the graph returned by returnTop with AfterWork. Nodes are identified by the
 * instruction index that created them. lineOf maps each field or method name to its index, and a
 * later instruction with the same name overwrites the earlier one.
 */
package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.selvinex.magellan.asm.SimpleTest;

public class AfterWorkTest {

	@Test
	public void simplifyKeepsWhatThePacketReaches() throws Exception {
		MethodNode method = SimulateStackTest.method(SimpleTest.class, "onPacketWithTable");
		List<AbstractInsnNode> insns = new PreWork().convert2List(method.instructions);
		SimulateStack ss = new SimulateStack();
		ss.setup(method);
		Map<String, Integer> lineOf = new HashMap<>();
		for (int line = 0; line < insns.size(); line++) {
			AbstractInsnNode insn = insns.get(line);
			if (insn instanceof FieldInsnNode) {
				lineOf.put(((FieldInsnNode) insn).name, line);
			} else if (insn instanceof MethodInsnNode) {
				lineOf.put(((MethodInsnNode) insn).name, line);
			}
			// The loop index is passed as the instruction number, so generateInsNum can be
			// compared with lineOf.
			ss.invokeInsn(insn, line);
		}
		DFGraph graph = ss.returnTop();
		AfterWork aw = new AfterWork();
		aw.setInsnList(insns);
		aw.simplifyGraph(graph);

		// this, the parameter and macTable, read from this, are gone
		Set<Integer> lines = new HashSet<>();
		Map<String, Integer> attributes = new HashMap<>();
		for (DFNode node : graph.outNodes.keySet()) {
			lines.add(node.generateInsNum);
			if (node.isPacketAttribute) {
				attributes.put(node.packetAttribute, node.generateInsNum);
			}
		}
		// Only the two packet field reads, the table lookup and the forward call remain.
		assertEquals(Set.of(lineOf.get("src"), lineOf.get("dst"), lineOf.get("get"), lineOf.get("forward")), lines);
		assertEquals(Map.of("src", lineOf.get("src"), "dst", lineOf.get("dst")), attributes);
	}
}
