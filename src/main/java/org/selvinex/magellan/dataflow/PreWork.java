/*
 * Folds loops in an ASM instruction list into single BlackBoxInsn placeholders, so later passes
 * see straight-line code. deleteLoop scans forward and remembers each label it has passed. A jump
 * to a remembered label is a backward jump, so handleTempList cuts everything from that label to
 * the current end out of the working list. It sums that stretch up as one box holding the local
 * slots read and written inside. The slot set is filled by deleteLoop as the scan goes, and the
 * finished list is appended to newInsnList.
 */
package org.selvinex.magellan.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.VarInsnNode;

public class PreWork {
    /**
     * Every local slot a var instruction has touched so far in deleteLoop; handleTempList records
     * only slots found in this set.
     */
    Set<Integer> existingLocalIndexes = new HashSet<Integer>();
    List<AbstractInsnNode> newInsnList = new LinkedList<AbstractInsnNode>(); //record the new order of insn without loop


    /**
     * Iterates a copy of the tail from startIndex, because the loop body removes each visited
     * instruction from tempList itself; on return tempList ends just before startIndex. Example:
     * with tempList [.., L0, ILOAD 1, ISTORE 2] and startIndex at L0, the box gets inputs {1} and
     * outputs {2}, and those three nodes are gone from tempList.
     */
    private BlackBoxInsn handleTempList(List<AbstractInsnNode> tempList, int startIndex) {
        BlackBoxInsn binsn = new BlackBoxInsn(-2);
        List<AbstractInsnNode> subList = new LinkedList<AbstractInsnNode>();
        subList.addAll(tempList.subList(startIndex, tempList.size()));
        Iterator<AbstractInsnNode> ite = subList.iterator();
        while (ite.hasNext()) {
            AbstractInsnNode insn = ite.next();
            if (insn instanceof VarInsnNode) {
                System.out.println("var insn in loop: " + insn.getOpcode());
                VarInsnNode varInsn = (VarInsnNode) insn;
                int index = varInsn.var;
                if (existingLocalIndexes.contains(index)) {
                    // Only int and reference loads and stores count; long, float and double loads
                    // and stores are passed over.
                    if (varInsn.getOpcode() == Opcodes.ALOAD || varInsn.getOpcode() == Opcodes.ILOAD) {
                        binsn.inputs.add(index);
                    } else if (varInsn.getOpcode() == Opcodes.ASTORE || varInsn.getOpcode() == Opcodes.ISTORE){
                        binsn.outputs.add(index);
                    }
                }
            } else if (insn instanceof BlackBoxInsn) {
                // a loop folded before, such as the first part of a loop with a continue
                binsn.inputs.addAll(((BlackBoxInsn) insn).inputs);
                binsn.outputs.addAll(((BlackBoxInsn) insn).outputs);
            }
            // Removal is by object, not by index, so positions shifting in tempList during the
            // walk do not matter.
            tempList.remove(insn);
        }
        return binsn;
    }


    /**
     * Copies the instructions into an ArrayList in order, without folding loops; main uses this,
     * so positions in the result match positions in the method's InsnList.
     */
    public List<AbstractInsnNode> convert2List(InsnList originalInsns) {
        List<AbstractInsnNode> tempList = new ArrayList<>();
        Iterator<AbstractInsnNode> ite = originalInsns.iterator();
        while (ite.hasNext()) {
            AbstractInsnNode insn = ite.next();
            tempList.add(insn);
        }
        return tempList;
    }

    /**
     * A jump counts as a loop only when its target label appeared earlier in the scan; forward
     * jumps and their labels pass through unchanged. The box is appended before the jump itself,
     * so a folded loop becomes [box, jump].
     */
    public void deleteLoop(InsnList originalInsns) {
        Map<String, AbstractInsnNode> label2InsnMap = new HashMap<>();
        Iterator<AbstractInsnNode> ite = originalInsns.iterator();
        System.out.println("start: delete loop");
        List<AbstractInsnNode> tempList = new ArrayList<>();
        while (ite.hasNext()) {
            AbstractInsnNode insn = ite.next();
            if (insn instanceof LabelNode) {
                LabelNode labelNode = (LabelNode) insn;
                String labelString = labelNode.getLabel().toString();
                label2InsnMap.put(labelString, insn);
            } else if (insn instanceof JumpInsnNode) {
                JumpInsnNode jumpInsn = (JumpInsnNode) insn;
                String labelString = jumpInsn.label.getLabel().toString();
                if (label2InsnMap.containsKey(labelString)) {
                    System.out.println("index: " + label2InsnMap.get(labelString));
                    // The list shrinks with each fold, so the position is looked up now; it finds
                    // the label or the earlier box that replaced it.
                    int startIndex = tempList.indexOf(label2InsnMap.get(labelString));
                    BlackBoxInsn binsn = handleTempList(tempList, startIndex);
                    tempList.add(binsn);
                    // The label is gone from tempList: a later jump back to it folds from this box.
                    label2InsnMap.put(labelString, binsn);
                }
            } else if (insn instanceof VarInsnNode) {
                VarInsnNode varInsn = (VarInsnNode) insn;
                int var = varInsn.var;
                // Recorded before the instruction joins tempList, so any var instruction folded
                // later already has its slot in the set.
                existingLocalIndexes.add(var);
            }
            tempList.add(insn);
            System.out.println(insn.getOpcode());
        }
        System.out.println("end: delete loop");
        newInsnList.addAll(tempList);
    }

}
